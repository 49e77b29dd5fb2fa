/*
 * Stand-in for the AdMob SDK's AdRequest (an ad service that is not rebuilt here): it keeps the
 * network extras a request is built with; test devices matter only to a real ad server.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private final Map<Class<?>, Bundle> networkExtras;

    private AdRequest(Builder builder) {
        networkExtras = new HashMap<>(builder.networkExtras);
    }

    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return networkExtras.get(adapterClass);
    }

    public static final class Builder {
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        /**
         * The device id is dropped here; the SDK's builder records it so that device gets test
         * ads.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
