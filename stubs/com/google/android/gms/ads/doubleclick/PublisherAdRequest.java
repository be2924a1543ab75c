// Stand-in for Google Play services (ads): a request for an ad.
package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class PublisherAdRequest {

    /**
     * Kept but never read here, unlike the Ads SDK, which uses test devices and extras when
     * loading ads.
     */
    private final Set<String> testDevices;
    private final Map<Class<?>, Bundle> networkExtras;

    private PublisherAdRequest(Builder builder) {
        this.testDevices = new HashSet<String>(builder.testDevices);
        this.networkExtras = new HashMap<Class<?>, Bundle>(builder.networkExtras);
    }

    public static final class Builder {

        private final Set<String> testDevices = new HashSet<String>();
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<Class<?>, Bundle>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            this.networkExtras.put(adapterClass, networkExtras);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
