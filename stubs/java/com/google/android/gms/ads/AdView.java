// Stand-in for the ad SDK's banner view: a FrameLayout that can sit in an XML layout. There is no
// ad server, so every load fails with "no fill" (error 3) and the view hides itself.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A banner slot. {@link #loadAd(AdRequest)} reports its result on the main thread, after the
 * caller has returned, to the listener set at that moment.
 */
public class AdView extends FrameLayout {

    /** The ad SDK's error code for a request that no ad could fill. */
    private static final int ERROR_CODE_NO_FILL = 3;

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * Requests an ad. With no ad server the request goes unfilled: the view is hidden and the
     * listener, if any, hears onAdFailedToLoad(3).
     */
    public void loadAd(AdRequest request) {
        // Unlike the SDK, an unset ad size or ad unit ID is not checked here.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The SDK leaves the view's visibility alone on a failed load, but this stub hides
                // it.
                setVisibility(GONE);
                AdListener listener = adListener;
                if (listener != null) {
                    listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
