/*
 * Exposes a Lua function, loadAdmob, that manages one AdMob smart banner in the Corona activity's
 * overlay. The first argument is either a command (destroy, on_pause, on_resume, hide, show)
 * applied to the current banner, or an ad unit id. An id replaces any existing banner with a new
 * one pinned to the top centre and starts a load. All view work runs in a task posted to the UI
 * thread. The banner listener and a layout listener report load results, clicks and the banner's
 * pixel height back to Lua as BannerEvent. The shared visibility flag lets hide or show calls made
 * before a load finishes still take effect when the ad arrives.
 */
package com.cydenia.buildergame;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.cydenia.utils.BL_Events;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.HashMap;
import java.util.Map;

public class AdmobLuaFunction implements NamedJavaFunction {
  /**
   * Banner created by the most recent id call; null until the first one.
   */
  private AdView adView;
  /**
   * Last visibility requested from Lua, true by default; onAdLoaded reads it so a banner hidden
   * before its ad arrives stays hidden.
   */
  private boolean banner_visibility = true;

  @Override
  public String getName() {
    return "loadAdmob";
  }

  /**
   * Each callback sends a map with provider admob and a status to Lua as BannerEvent.
   */
  public class MyBannerAdListener extends AdListener {
    /**
     * Turns the SDK's load error codes into text; any code not listed yields an empty string.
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
      BL_Events.sendRuntimeEvent("BannerEvent", event);

      // Example: hide was called, then the ad loads, so the view is set GONE and left so. With the
      // flag still true it ends VISIBLE.
      if (adView != null) {
        // on ad loaded -> hide banner (first time) or check current visibilty
        adView.setVisibility(View.GONE);
        if (banner_visibility) {
          adView.setVisibility(View.VISIBLE);
        }
      }
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
      // A failed load sends noads with the reason text and leaves the view's visibility as it was.
      Map<String, String> event = new HashMap<String, String>();
      event.put("provider", "admob");
      event.put("status", "noads");
      event.put("info", getErrorReason(errorCode));
      BL_Events.sendRuntimeEvent("BannerEvent", event);
    }

    @Override
    public void onAdOpened() {
      Map<String, String> event = new HashMap<String, String>();
      event.put("provider", "admob");
      event.put("status", "opened");
      BL_Events.sendRuntimeEvent("BannerEvent", event);
    }

    @Override
    public void onAdClosed() {
      Map<String, String> event = new HashMap<String, String>();
      event.put("provider", "admob");
      event.put("status", "closed");
      BL_Events.sendRuntimeEvent("BannerEvent", event);
    }

    @Override
    public void onAdLeftApplication() {
      Map<String, String> event = new HashMap<String, String>();
      event.put("provider", "admob");
      event.put("status", "clicked");
      BL_Events.sendRuntimeEvent("BannerEvent", event);
    }
  };

  /**
   * Argument 1 is a command word or an ad unit id; argument 2 defaults to production, and only the
   * exact value test adds the test devices to the request. Pushes no results for Lua.
   */
  public int invoke(LuaState luaState) {
    // Locals, so that a UI task posted by an earlier call keeps its own arguments.
    final String admob_id;
    final String test_mode;
    try {
      admob_id = luaState.checkString(1);
      // A missing or non-string first argument throws; the trace is printed and nothing is posted.
      test_mode = luaState.checkString(2, "production");
    } catch (Exception ex) {
      ex.printStackTrace();
      return 0;
    }

    CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
      public void run() {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity != null) {

          // Commands are matched before the id branch, so an id spelled like one of these words
          // would never create a banner.
          if (admob_id.equals("destroy")) {
            if (adView != null) {
              adView.destroy();
            }

          } else if (admob_id.equals("on_pause")) {
            if (adView != null) {
              adView.pause();
            }

          } else if (admob_id.equals("on_resume")) {
            if (adView != null) {
              adView.resume();
            }

          } else if (admob_id.equals("hide")) {
            // The flag is stored even when no banner exists yet, so the next loaded ad stays
            // hidden.
            banner_visibility = false;
            if (adView != null) {
              adView.setVisibility(View.GONE);
            }

          } else if (admob_id.equals("show")) {
            // set visible and also save visibility to handle onLoaded
            banner_visibility = true;

            if (adView != null) {
              adView.setVisibility(View.VISIBLE);
            }

          } else {
            // Each non-command call replaces the banner: the previous one is destroyed and taken
            // off the overlay.
            if (adView != null) {
              // The old banner is destroyed and removed before the field is reassigned; without
              // the removal it would stay in the overlay.
              adView.destroy();
              activity.getOverlayView().removeView(adView);
            }
            adView = new AdView(activity);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(admob_id);

            FrameLayout layout = activity.getOverlayView();

            // Wrap-content size, centred horizontally at the top of the overlay.
            FrameLayout.LayoutParams adsParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            layout.addView(adView, adsParams);

            // The family flag goes to the AdMob adapter as network extras in both request
            // variants, together with child-directed tagging.
            Bundle extras = new Bundle();
            extras.putBoolean("is_designed_for_families", true);

            AdRequest adRequest;
            if (test_mode.equals("test")) {
              // request with the emulator and the registered test devices
              adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).tagForChildDirectedTreatment(true).addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("0A2B7F8B427CAD924E1FDB8E32293F61")
                      .addTestDevice("44A55CF458201FA4CA6AAAF80E38E206")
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
            } else {
              adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).tagForChildDirectedTreatment(true).build();
            }
            // Load starts before the listener below is set, both within the same UI task.
            adView.loadAd(adRequest);

            MyBannerAdListener listener = new MyBannerAdListener();
            adView.setAdListener(listener);

            // On every layout pass this reports the banner height in pixels, so Lua can leave room
            // for it. It can fire many times with the same value.
            ViewTreeObserver vto = adView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
              @Override
              public void onGlobalLayout() {
                // Reads the field, not the view it was registered on, so after a replacement this
                // listener reports the current banner's height.
                if (adView == null) {
                  return;
                }

                int height = adView.getHeight();
                // A height of 0, as before the ad has laid out, sends nothing.
                if (height > 0) {
                  Map<String, String> event = new HashMap<String, String>();
                  event.put("provider", "admob");
                  event.put("status", "banner_height");
                  event.put("height", String.valueOf(height));
                  BL_Events.sendRuntimeEvent("BannerEvent", event);
                }
              }
            });
          }

        }
      }
    });

    return 0;
  }
}
