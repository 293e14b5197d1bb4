// Stand-in for the Google Mobile Ads SDK (not served): banner and old-API interstitial events.
package com.google.android.gms.ads;

/**
 * Holds the events of both API generations. A failed load calls both onAdFailedToLoad forms, so a
 * subclass overrides whichever one it uses.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    /** Older form, with the error code only (AdRequest.ERROR_CODE_*). */
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdClicked() {
    }

    public void onAdImpression() {
    }

    /** Older API; this stand-in never leaves the application, so it is never called. */
    public void onAdLeftApplication() {
    }
}
