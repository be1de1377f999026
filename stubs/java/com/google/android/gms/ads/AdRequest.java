// Stand-in for the ad SDK's ad request: an empty request, built only through its Builder.
package com.google.android.gms.ads;

/**
 * One request for an ad. This stand-in carries no targeting data.
 */
public final class AdRequest {

    private AdRequest() {
    }

    /**
     * Builds an {@link AdRequest}.
     */
    public static class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
