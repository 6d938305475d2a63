/*
 * Stand-in for the Google Mobile Ads SDK, which no registry reachable here serves: no network, no ad
 * server. An app builds against the real SDK instead.
 */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    /** Width and height in dp. */
    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
