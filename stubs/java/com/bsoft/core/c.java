// Stand-in for the cross-promotion SDK's full-screen ad helper: wraps an InterstitialAd. The load
// goes unfilled, so the helper never has an ad to show.
package com.bsoft.core;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Full-screen ad helper: {@code c.a(context).a(adUnitId).b(reload)}, then {@link #a()} to load
 * and {@link #b()} to show.
 */
public final class c {

    private final InterstitialAd interstitialAd;
    private boolean reloadAfterShow;

    private c(Context context) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // The ad was closed: fetch the next one if asked to.
                if (reloadAfterShow) {
                    c.this.a();
                }
            }
        });
    }

    public static c a(Context context) {
        return new c(context);
    }

    /** Sets the ad unit to load from. */
    public c a(String adUnitId) {
        interstitialAd.setAdUnitId(adUnitId);
        return this;
    }

    /** Whether a new ad is loaded after a shown one is closed. */
    public c b(boolean reloadAfterShow) {
        this.reloadAfterShow = reloadAfterShow;
        return this;
    }

    /** Loads an ad. */
    public void a() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /** Shows the ad if one is loaded. */
    public void b() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
}
