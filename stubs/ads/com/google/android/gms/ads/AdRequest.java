// Stand-in for the ad service's request (not served here, not rebuilt): only what the screens call.
package com.google.android.gms.ads;

import android.location.Location;

public class AdRequest {

    public static class Builder {
        /**
         * Ignores the location, which the real builder keeps in the request.
         */
        public Builder setLocation(Location location) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
