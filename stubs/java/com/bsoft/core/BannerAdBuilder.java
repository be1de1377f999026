// Stand-in for the cross-promotion SDK's banner builder: puts an AdView of the chosen size into a
// container. The load goes unfilled, so the container is emptied and hidden again.
package com.bsoft.core;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdSize;

/**
 * Loads one banner into a container: {@code create(context, container).setAdSize(..)
 * .setAdUnitId(..).load()}.
 */
public final class BannerAdBuilder {

    private final Context context;
    private final FrameLayout container;
    private AdSize adSize = AdSize.BANNER;

    private BannerAdBuilder(Context context, FrameLayout container) {
        this.context = context;
        this.container = container;
    }

    public static BannerAdBuilder create(Context context, FrameLayout container) {
        return new BannerAdBuilder(context, container);
    }

    public BannerAdBuilder setAdSize(AdSize adSize) {
        this.adSize = adSize;
        return this;
    }

    /** The ad unit to load from. There is one source of (no) ads here, so it is not kept. */
    public BannerAdBuilder setAdUnitId(String adUnitId) {
        return this;
    }

    /**
     * Adds an AdView sized to the ad size and loads it. When the load fails the AdView is
     * removed and the container hidden.
     */
    public void load() {
        float density = context.getResources().getDisplayMetrics().density;
        final AdView adView = new AdView(context);
        adView.setLayoutParams(new FrameLayout.LayoutParams(
                Math.round(adSize.getWidth() * density), Math.round(adSize.getHeight() * density)));
        container.addView(adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                container.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                container.removeView(adView);
                container.setVisibility(View.GONE);
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }
}
