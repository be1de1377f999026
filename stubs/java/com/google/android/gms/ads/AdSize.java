// Stand-in for the ad SDK's ad-size holder: the sizes a banner can ask for, in dp.
package com.google.android.gms.ads;

/**
 * The size of a banner ad, in density-independent pixels.
 */
public final class AdSize {

    /** The standard banner, 320 x 50 dp. */
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    /**
     * Private here, unlike the SDK's AdSize, which has a public AdSize(width, height) constructor.
     */
    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Width in dp. */
    public int getWidth() {
        return width;
    }

    /** Height in dp. */
    public int getHeight() {
        return height;
    }
}
