// Stand-in for the ads SDK (not rebuilt here): an ad's size in dp.
package com.google.android.gms.ads;

public class AdSize {
    /** The banner, 320 x 50 dp. */
    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
