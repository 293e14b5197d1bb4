/*
 * Exposes a Lua function, loadChartboost, that drives Chartboost interstitials at the Default
 * location. The first argument is either a command (back_button, destroy, on_pause, on_resume) or
 * the app id. An app id call initialises the SDK once with the signature, registers the delegate
 * and starts it, then shows a cached interstitial or caches one. All calls except back_button run
 * on the UI thread, and the commands do nothing before initialisation. back_button runs
 * synchronously so it can return a boolean. The delegate forwards display, cache, close, click and
 * failure callbacks to Lua as InterstitialEvent.
 */
package com.cydenia.buildergame;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.cydenia.utils.BL_Events;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.HashMap;
import java.util.Map;

public class ChartboostLuaFunction implements NamedJavaFunction {
  /**
   * Set once, on the UI thread, by the first app id call; every command checks it first.
   */
  private boolean cb_initialized = false;

  @Override
  public String getName() {
    return "loadChartboost";
  }

  /**
   * Allows every request and display; dismiss sends nothing, while close sends closed.
   */
  private ChartboostDelegate chartBoostDelegate = new ChartboostDelegate() {
    @Override
    public boolean shouldRequestInterstitial(String location) {
      return true;
    }

    @Override
    public boolean shouldDisplayInterstitial(String location) {
      return true;
    }

    @Override
    public void didDisplayInterstitial(String location) {
      Map<String, String> event = new HashMap<String, String>();
      event.put("provider", "chartboost");
      event.put("status", "opened");
      BL_Events.sendRuntimeEvent("InterstitialEvent", event);
    }

    @Override
    public void didCacheInterstitial(String location) {
      Map<String, String> event = new HashMap<String, String>();
      event.put("provider", "chartboost");
      event.put("status", "loaded");
      BL_Events.sendRuntimeEvent("InterstitialEvent", event);
    }

    @Override
    public void didDismissInterstitial(String location) {
    }

    @Override
    public void didCloseInterstitial(String location) {
      Map<String, String> event = new HashMap<String, String>();
      event.put("provider", "chartboost");
      event.put("status", "closed");
      BL_Events.sendRuntimeEvent("InterstitialEvent", event);
    }

    @Override
    public void didClickInterstitial(String location) {
      // A click sends clicked and then a closed status, so Lua sees closed after a clicked ad too.
      Map<String, String> event = new HashMap<String, String>();
      event.put("provider", "chartboost");
      event.put("status", "clicked");
      BL_Events.sendRuntimeEvent("InterstitialEvent", event);

      // also simulate closed
      Map<String, String> event1 = new HashMap<String, String>();
      event1.put("provider", "chartboost");
      event1.put("status", "closed");
      BL_Events.sendRuntimeEvent("InterstitialEvent", event1);
    }

    @Override
    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
      // Unlike the AdMob listeners, no info field is sent, and the error is not passed on.
      Map<String, String> event = new HashMap<String, String>();
      event.put("provider", "chartboost");
      event.put("status", "noads");
      BL_Events.sendRuntimeEvent("InterstitialEvent", event);
    }
  };

  /**
   * Empty body, so the messages passed to it go nowhere.
   */
  private void print_debug(String msg) {
  }

  /**
   * Arguments: 1 is a command word or the app id (required), 2 is the signature defaulting to an
   * empty string, 3 defaults to no, and only preload_only suppresses showing.
   */
  public int invoke(LuaState luaState) {
    // Locals, so that a UI task posted by an earlier call keeps its own arguments.
    final String chartboost_appid;
    final String chartboost_appsignature;
    final String preload_only;
    try {
      chartboost_appid = luaState.checkString(1);
      chartboost_appsignature = luaState.checkString(2, "");
      preload_only = luaState.checkString(3, "no");
    } catch (Exception ex) {
      ex.printStackTrace();
      return 0;
    }


    int my_return = 0;

    // Handled on the calling thread because the result must be on the Lua stack before invoke
    // returns; it yields one value once initialised, otherwise none.
    if (chartboost_appid.equals("back_button")) {
      if (cb_initialized) {
        print_debug("on_back_button");
        // Pushes the SDK's answer to the back press as a boolean.
        if (Chartboost.onBackPressed()) {
          luaState.pushBoolean(true);
        } else {
          luaState.pushBoolean(false);
        }

        my_return = 1;
      }
    } else {
      CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
        public void run() {
          CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
          if (activity != null) {
            if (chartboost_appid.equals("destroy")) {
              if (cb_initialized) {
                print_debug("destroy");
                Chartboost.onDestroy(activity);
              }

            } else if (chartboost_appid.equals("on_pause")) {
              if (cb_initialized) {
                print_debug("on_pause");
                Chartboost.onPause(activity);
              }

            } else if (chartboost_appid.equals("on_resume")) {
              if (cb_initialized) {
                print_debug("on_resume");
                Chartboost.onResume(activity);
              }

            } else {
              // Init order is start with id and signature, set the delegate, onCreate, then
              // onStart. Later id calls skip this even when they pass a different id.
              if (!cb_initialized) {
                print_debug("Init ChartBoost");
                Chartboost.startWithAppId(activity, chartboost_appid, chartboost_appsignature);
                Chartboost.setDelegate(chartBoostDelegate);
                Chartboost.onCreate(activity);
                cb_initialized = true;
                Chartboost.onStart(activity);
              }

              // Example: a first call with preload_only caches the ad; a later plain call finds it
              // cached and shows it.
              if (Chartboost.hasInterstitial("Default") && !preload_only.equals("preload_only")) {
                print_debug("show");
                Chartboost.showInterstitial("Default");
              } else {
                print_debug("cache");
                Chartboost.cacheInterstitial("Default");
              }
            }

          }
        }
      });
    }

    // 1 only for back_button after initialisation, 0 in every other case.
    return my_return;
  }
};
