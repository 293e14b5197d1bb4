// Stand-in for the Google Mobile Ads SDK (not served): the OLDER interstitial API (an object that loads, then shows once).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A load posts its result to the main thread: loaded for a non-empty ad unit id, an invalid
 * request error otherwise. show() opens and then closes a loaded ad (both posted) and uses it up.
 */
public final class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        final boolean valid = adUnitId != null && !adUnitId.isEmpty();
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = valid;
            if (adListener == null) {
                return;
            }
            if (valid) {
                adListener.onAdLoaded();
            } else {
                LoadAdError error = LoadAdError.invalidRequest();
                adListener.onAdFailedToLoad(error);
                adListener.onAdFailedToLoad(error.getCode());
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Does nothing unless an ad is loaded. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (adListener != null) {
                adListener.onAdOpened();
            }
        });
        handler.post(() -> {
            if (adListener != null) {
                adListener.onAdClosed();
            }
        });
    }
}
