// Stand-in for the Google Mobile Ads SDK (not served): what is known about the response that filled an ad.
package com.google.android.gms.ads;

import com.google.ads.mediation.admob.AdMobAdapter;

public final class ResponseInfo {
    private final String mediationAdapterClassName;

    /** A response served by the AdMob network itself. */
    public ResponseInfo() {
        this.mediationAdapterClassName = AdMobAdapter.class.getName();
    }

    public String getMediationAdapterClassName() {
        return mediationAdapterClassName;
    }
}
