// Stand-in for the ad SDK's full-screen (interstitial) ad. There is no ad server, so every load
// fails with "no fill" (error 3) and there is never an ad to show.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A full-screen ad. The result of {@link #loadAd(AdRequest)} is delivered later on the main
 * thread, to the listener set by then, so a listener set right after loadAd still hears it.
 */
public final class InterstitialAd {

    /** The ad SDK's error code for a request that no ad could fill. */
    private static final int ERROR_CODE_NO_FILL = 3;

    private AdListener adListener;
    private boolean loaded;

    /**
     * @param context the screen the ad would cover; nothing is drawn, so it is not kept
     */
    public InterstitialAd(Context context) {
    }

    /** The ad unit to load from. There is one source of (no) ads here, so it is not kept. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * Requests an ad. The request goes unfilled, so the ad stays not loaded and the listener
     * hears onAdFailedToLoad(3).
     */
    public void loadAd(AdRequest request) {
        // Unlike the SDK, which throws IllegalStateException when no ad unit ID is set, this
        // loadAd never checks.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = false;
                AdListener listener = adListener;
                if (listener != null) {
                    listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /**
     * Whether an ad is loaded and ready to show.
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Shows the loaded ad, which closes at once, and tells the listener it closed. Does nothing
     * when no ad is loaded.
     */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        if (adListener != null) {
            // The SDK calls onAdClosed only once the user dismisses the ad, not inside show.
            adListener.onAdClosed();
        }
    }
}
