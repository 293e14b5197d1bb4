// Stand-in for the Google Mobile Ads SDK (not served): a banner size in dp, converted to pixels from the display density.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {
    /** Width of a size that spans the whole screen width. */
    private static final int FULL_WIDTH = -1;
    /** Height of a size whose height follows the screen height. */
    private static final int AUTO_HEIGHT = -2;

    public static final AdSize BANNER = new AdSize(320, 50, "BANNER");
    public static final AdSize FULL_BANNER = new AdSize(468, 60, "FULL_BANNER");
    public static final AdSize LARGE_BANNER = new AdSize(320, 100, "LARGE_BANNER");
    public static final AdSize LEADERBOARD = new AdSize(728, 90, "LEADERBOARD");
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250, "MEDIUM_RECTANGLE");
    /** Full screen width; 32, 50 or 90 dp high for a screen up to 400, up to 720, or over 720 dp high. */
    public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, AUTO_HEIGHT, "SMART_BANNER");
    /** Laid out here like SMART_BANNER (a stand-in ad has no content to size it). */
    public static final AdSize FLUID = new AdSize(FULL_WIDTH, AUTO_HEIGHT, "FLUID");

    private final int width;
    private final int height;
    private final String name;

    /** A custom size, in dp. */
    public AdSize(int width, int height) {
        this(width, height, width + "x" + height);
    }

    private AdSize(int width, int height, String name) {
        this.width = width;
        this.height = height;
        this.name = name;
    }

    /** Width in dp, or -1 for a full-width size. */
    public int getWidth() {
        return width;
    }

    /** Height in dp, or -2 for a size whose height follows the screen. */
    public int getHeight() {
        return height;
    }

    public int getWidthInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (width == FULL_WIDTH) {
            return metrics.widthPixels;
        }
        return Math.round(width * metrics.density);
    }

    public int getHeightInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int dp = height;
        if (height == AUTO_HEIGHT) {
            float screenHeightDp = metrics.heightPixels / metrics.density;
            if (screenHeightDp <= 400) {
                dp = 32;
            } else if (screenHeightDp <= 720) {
                dp = 50;
            } else {
                dp = 90;
            }
        }
        return Math.round(dp * metrics.density);
    }

    /** The constant's name (e.g. "BANNER"), or "WxH" for a custom size. */
    @Override
    public String toString() {
        return name;
    }
}
