package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's AdRequest: a plain request object, since no ad is ever loaded.
 */
public class AdRequest {

    public static class Builder {

        /**
         * Ignores the device id in this stub; the real Builder records it as a test device for the
         * request.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
