/*
 * Exposes a Lua-callable function, loadAdmobInterstitial, that loads and shows an AdMob
 * interstitial on the Corona activity's UI thread. invoke reads the ad unit id and an optional
 * preload flag from the Lua stack. It then posts a task that does one of three things: builds a
 * fresh InterstitialAd and requests an ad, shows an ad that is already loaded, or requests another
 * ad if none is in flight. The listener reports each lifecycle step back to Lua as an
 * InterstitialEvent and clears the loading flag once a load settles; closing an ad starts the next
 * request. The interstitial and the loading flag are shared between the posted tasks and the
 * listener.
 */
package com.cydenia.buildergame;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.cydenia.utils.BL_Events;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.HashMap;
import java.util.Map;

public class AdmobInterstitialLuaFunction implements NamedJavaFunction {
  /**
   * Current interstitial, kept across calls; it is replaced when the ad unit id changes or when a
   * preload is asked for while an ad is already loaded.
   */
  private InterstitialAd interstitial;
  /**
   * True from a load request until onAdLoaded or onAdFailedToLoad; while it is set, invoke does
   * not start a second request for the same object.
   */
  private boolean loading_ad = false;

  @Override
  public String getName() {
    return "loadAdmobInterstitial";
  }

  private void requestNewInterstitial() {
    // Returns early until invoke has created an interstitial, so a call from the listener before
    // setup does nothing.
    if (interstitial == null) {
      return;
    }

    // request with the emulator and the registered test devices
    AdRequest adRequest = new AdRequest.Builder().tagForChildDirectedTreatment(true).addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("0A2B7F8B427CAD924E1FDB8E32293F61")
            .addTestDevice("44A55CF458201FA4CA6AAAF80E38E206")
            .addTestDevice("69A10ACD84E362CB5E9F4E0BCF090CAE")
            .addTestDevice("A33BDA0798ED95B01260168F31059198")
            .addTestDevice("D693940F7F02CDD54C3D471EDC99349B")
            .addTestDevice("645F35ECA9BF0FB6130676E47230C029")
            .addTestDevice("AA1FEA3FAC56CB646AA984625DA5E27E")
            .addTestDevice("E0AEC91D2CEC60E0DBF8AB7462642268")
            .addTestDevice("08A6F690B1695B011D80077C3129874E")
            .addTestDevice("E19F8019991A666957743E6B54562985")
            .addTestDevice("CDD9A5E3DFD9423111E7C5D3BBC22734")
            .addTestDevice("7E105BAB7C35BC988FE9BA25FF9EA415")

            .build();
    interstitial.loadAd(adRequest);
    // Set after loadAd is issued; only the listener's loaded or failed callbacks clear it again.
    loading_ad = true;
  }

  /**
   * Lua arguments: 1 is the ad unit id (required), 2 defaults to production, 3 defaults to no.
   * Only the exact value preload_only suppresses showing. Pushes no results, so Lua always gets 0
   * return values.
   */
  public int invoke(LuaState luaState) {
    // Locals, so that a UI task posted by an earlier call keeps its own arguments.
    final String admob_id;
    final String test_mode;
    final String preload_only;
    try {
      // A missing or non-string first argument throws here; the stack trace is printed and no UI
      // task is posted.
      admob_id = luaState.checkString(1);
      test_mode = luaState.checkString(2, "production");
      preload_only = luaState.checkString(3, "no");
    } catch (Exception ex) {
      ex.printStackTrace();
      return 0;
    }

    // Ad objects are created, loaded and shown on the UI thread; the Lua call returns before this
    // task runs.
    CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
      public void run() {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity != null) {
          boolean create = false;

          if (interstitial == null) {
            // not exist yet
            create = true;
          } else {
            // exist -> compare ids

            if (interstitial.isLoaded() && preload_only.equals("preload_only")) {
              // only preload and ads are already loaded -> create new)
              interstitial = null;
              // Example: a preload call while an ad is loaded drops that object and builds a new
              // one, so the loaded ad is not shown.
              create = true;
            } else {
              // check if id changed
              String old_id = interstitial.getAdUnitId();
              // Example: the held interstitial was built for id A and this call passes B, so it is
              // dropped and a new one is built for B.
              if (!old_id.equals(admob_id)) {
                // need to create new interstitial
                interstitial = null;
                create = true;
              }
            }
          }

          if (create) {
            // create new interstitial -> request ad
            interstitial = new InterstitialAd(activity);

            interstitial.setAdUnitId(admob_id);

            // Listener is attached before the request, so the loaded or failed callback of this
            // load reaches it.
            MyAdListener listener = new MyAdListener();
            interstitial.setAdListener(listener);

            requestNewInterstitial();
          } else {
            // Reached only when the held interstitial already matches the id. A loaded ad is shown
            // unless preload_only was given; otherwise a new load starts only if none is pending.
            if (interstitial.isLoaded() && !preload_only.equals("preload_only")) {
              interstitial.show();
            } else {
              if (!loading_ad) {
                requestNewInterstitial();
              }
            }
          }
        }
      }
    });

    return 0;
  }

  /**
   * Each callback sends a map with provider admob and one status (loaded, noads, opened, closed,
   * clicked) to Lua as InterstitialEvent.
   */
  public class MyAdListener extends AdListener {
    /**
     * Turns the SDK's load error codes into text; any code not listed yields an empty string for
     * the info field.
     */
    private String getErrorReason(int errorCode) {
      String errorReason = "";
      switch (errorCode) {
        case AdRequest.ERROR_CODE_INTERNAL_ERROR:
          errorReason = "Internal error";
          break;
        case AdRequest.ERROR_CODE_INVALID_REQUEST:
          errorReason = "Invalid request";
          break;
        case AdRequest.ERROR_CODE_NETWORK_ERROR:
          errorReason = "Network Error";
          break;
        case AdRequest.ERROR_CODE_NO_FILL:
          errorReason = "No fill";
          break;
      }
      return errorReason;
    }

    @Override
    public void onAdLoaded() {
      Map<String, String> event = new HashMap<String, String>();
      event.put("provider", "admob");
      event.put("status", "loaded");
      BL_Events.sendRuntimeEvent("InterstitialEvent", event);
      // Clearing the flag lets the next invoke request again if needed.
      loading_ad = false;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
      Map<String, String> event = new HashMap<String, String>();
      event.put("provider", "admob");
      event.put("status", "noads");
      event.put("info", getErrorReason(errorCode));
      BL_Events.sendRuntimeEvent("InterstitialEvent", event);
      loading_ad = false;
    }

    @Override
    public void onAdOpened() {
      Map<String, String> event = new HashMap<String, String>();
      event.put("provider", "admob");
      event.put("status", "opened");
      BL_Events.sendRuntimeEvent("InterstitialEvent", event);
    }

    @Override
    public void onAdClosed() {
      Map<String, String> event = new HashMap<String, String>();
      event.put("provider", "admob");
      event.put("status", "closed");
      BL_Events.sendRuntimeEvent("InterstitialEvent", event);

      // Starts loading the next ad as soon as one is dismissed, so a later invoke can show it at
      // once.
      requestNewInterstitial();
    }

    @Override
    public void onAdLeftApplication() {
      Map<String, String> event = new HashMap<String, String>();
      event.put("provider", "admob");
      event.put("status", "clicked");
      BL_Events.sendRuntimeEvent("InterstitialEvent", event);
    }
  };
}
