/*
 * Stand-in for the Google Mobile Ads SDK, which no registry reachable here serves: no network, no ad
 * server. An app builds against the real SDK instead.
 */
package com.google.android.gms.ads.doubleclick;

import android.location.Location;

import com.google.android.gms.ads.mediation.NetworkExtras;

import java.util.ArrayList;
import java.util.List;

public class PublisherAdRequest {
    private final Location location;
    private final String publisherProvidedId;
    private final List<NetworkExtras> networkExtras;

    private PublisherAdRequest(Builder builder) {
        this.location = builder.location;
        this.publisherProvidedId = builder.publisherProvidedId;
        this.networkExtras = builder.networkExtras;
    }

    public Location getLocation() {
        return location;
    }

    public String getPublisherProvidedId() {
        return publisherProvidedId;
    }

    public <T extends NetworkExtras> T getNetworkExtras(Class<T> extrasClass) {
        for (NetworkExtras extras : networkExtras) {
            if (extrasClass.isInstance(extras)) {
                return extrasClass.cast(extras);
            }
        }
        return null;
    }

    public static class Builder {
        private Location location;
        private String publisherProvidedId;
        private final List<NetworkExtras> networkExtras = new ArrayList<>();

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public Builder setPublisherProvidedId(String publisherProvidedId) {
            this.publisherProvidedId = publisherProvidedId;
            return this;
        }

        public Builder addNetworkExtras(NetworkExtras extras) {
            networkExtras.add(extras);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
