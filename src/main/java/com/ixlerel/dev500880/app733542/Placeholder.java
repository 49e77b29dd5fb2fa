/*
 * Empty final class with no fields, constructors or methods.
 */
package com.ixlerel.dev500880.app733542;

public final class Placeholder {
}
