/*
 * A private constructor and a nested holder class create exactly one instance when the holder
 * class is first loaded.
 */
package com.ixlerel.dev500880.app733542;

public final class Singleton {

    private Singleton() {}

    private static final class InstanceHolder {
        public static final Singleton instance = new Singleton();
    }

}
