// Stand-in for the ad SDK's ad-event listener: the app subclasses it to hear when an ad loaded,
// closed or failed. The default callbacks do nothing.
package com.google.android.gms.ads;

/**
 * Receives the outcome of an ad load. Subclasses override the callbacks they care about.
 */
public class AdListener {

    /**
     * Called when an ad has loaded.
     */
    public void onAdLoaded() {
    }

    /**
     * Called when a shown ad has been closed.
     */
    public void onAdClosed() {
    }

    /**
     * Called when an ad could not be loaded.
     *
     * @param errorCode why the load failed; 3 means there was no ad to fill the slot
     */
    public void onAdFailedToLoad(int errorCode) {
    }
}
