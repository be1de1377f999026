// Stand-in for the cross-promotion SDK's exit dialog, which shows a native ad when the user
// leaves. There is never an ad here, so showing it hands straight back to the listener.
package com.bsoft.core;

import android.app.Activity;

/**
 * Exit ad: built with {@link a}, shown with {@link #a()}.
 */
public final class f {

    /**
     * Builds an {@link f}: {@code new a(activity, adUnitId, listener).a(cancelable).a()}.
     */
    public static class a {

        private final n listener;

        /**
         * @param activity the screen the dialog would sit on
         * @param adUnitId the ad unit to load from; no ad is requested here, so it is not kept
         * @param listener told when the user may leave
         */
        public a(Activity activity, String adUnitId, n listener) {
            this.listener = listener;
        }

        /**
         * Whether the exit dialog may be dismissed with Back. No dialog is ever shown here, so the
         * flag is not kept.
         */
        public a a(boolean cancelable) {
            return this;
        }

        public f a() {
            return new f(listener);
        }
    }

    private final n listener;

    private f(n listener) {
        this.listener = listener;
    }

    /**
     * Shows the exit ad. With no ad to show, the listener is told at once that the user may go.
     */
    public void a() {
        if (listener != null) {
            listener.a();
        }
    }
}
