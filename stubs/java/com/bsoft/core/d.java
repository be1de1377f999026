// Stand-in for the cross-promotion SDK's native ad: asks an AdView for an ad and, on success,
// would inflate the given layout into the container. The load goes unfilled, so the listener
// hears a(3) and the container is left empty.
package com.bsoft.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * A native ad shown in a container: built with {@link a}, listened to with {@link #a(b)},
 * loaded with {@link #a()}.
 */
public final class d {

    /**
     * Hears the outcome of a load.
     */
    public abstract static class b {

        /** The ad loaded and is shown in the container. */
        public abstract void a();

        /** The ad could not be loaded; 3 means there was no ad to fill the slot. */
        public abstract void a(int errorCode);
    }

    /**
     * Builds a {@link d}: {@code new a(context).a(container).a(layoutRes).a(adUnitId).a()}.
     */
    public static class a {

        private final Context context;
        private FrameLayout container;
        private int layoutRes;

        public a(Context context) {
            this.context = context;
        }

        /** The view group the ad goes into. */
        public a a(FrameLayout container) {
            this.container = container;
            return this;
        }

        /** The layout the ad is shown with. */
        public a a(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        /** The ad unit to load from. There is one source of (no) ads here, so it is not kept. */
        public a a(String adUnitId) {
            return this;
        }

        public d a() {
            return new d(context, container, layoutRes);
        }
    }

    private final Context context;
    private final FrameLayout container;
    private final int layoutRes;
    private b listener;

    private d(Context context, FrameLayout container, int layoutRes) {
        this.context = context;
        this.container = container;
        this.layoutRes = layoutRes;
    }

    /** Sets the listener that hears the outcome of {@link #a()}. */
    public void a(b listener) {
        this.listener = listener;
    }

    /**
     * Loads the ad. The outcome reaches the listener later, on the main thread.
     */
    public void a() {
        AdView adView = new AdView(context);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                container.removeAllViews();
                LayoutInflater.from(context).inflate(layoutRes, container, true);
                if (listener != null) {
                    listener.a();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (listener != null) {
                    listener.a(errorCode);
                }
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }
}
