// Stand-in for the ad service's listener (not served here, not rebuilt): only what the screens call.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
