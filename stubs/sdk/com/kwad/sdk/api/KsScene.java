/** Stand-in for the Kuaishou ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.kwad.sdk.api;

public class KsScene {
    final long posId;

    KsScene(long posId) {
        this.posId = posId;
    }

    public void setWidth(int widthDp) {
    }

    public void setHeight(int heightDp) {
    }

    public static class Builder {
        private final long posId;

        public Builder(long posId) {
            this.posId = posId;
        }

        public KsScene build() {
            return new KsScene(posId);
        }
    }
}
