/*
 * Exposes one Lua-callable function that drives the Kidoz ad SDK. The first Lua argument names an
 * action and the next two carry its parameters. Each call reads its arguments on the calling
 * thread, then posts the work to the activity's UI thread, where the action string is matched
 * against a chain of comparisons. Banner, feed and panel views are created on the first matching
 * action and kept in instance fields, so later calls reuse them. Outcomes and SDK callbacks are
 * not returned to Lua directly; they are passed to BL_Events.sendRuntimeEvent as maps of string
 * fields.
 */
package com.cydenia.buildergame;

import android.util.Log;
import android.view.View;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.cydenia.utils.BL_Events;
import com.kidoz.sdk.api.FeedView;
import com.kidoz.sdk.api.KidozBanner;
import com.kidoz.sdk.api.KidozSDK;
import com.kidoz.sdk.api.PanelView;
import com.kidoz.sdk.api.interfaces.IOnFeedViewEventListener;
import com.kidoz.sdk.api.interfaces.IOnPanelViewEventListener;
import com.kidoz.sdk.api.ui_views.kidoz_banner.KidozBannerListener;
import com.kidoz.sdk.api.ui_views.panel_view.HANDLE_POSITION;
import com.kidoz.sdk.api.ui_views.panel_view.PANEL_TYPE;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.HashMap;
import java.util.Map;

public class KidozLuaFunction implements NamedJavaFunction {

    /**
     * Log tag used by debugLog for every message this class writes.
     */
    private static final String TAG = "[KIDOZ SDK]";

    /**
     * Set only after KidozSDK.initialize returns without an IllegalArgumentException. Once it is
     * true, a later "init" call fails the first test and matches no other branch, so it does
     * nothing. After a failed init it stays false, so "init" can be tried again.
     */
    private boolean kidoz_initialized = false;
    /**
     * Set by onPanelReady and never cleared. It gates showing, expanding, collapsing and hiding
     * the panel, and reporting its expanded state.
     */
    private boolean is_panel_ready = false;
    /**
     * Static, so the setting is shared by every instance. Its default of false silences debugLog.
     */
    public static boolean mDebugLog = false;

    /**
     * Each view starts null and is built by the first call for its action, then reused by every
     * later call on the same instance.
     */
    private PanelView mPanelView;
    private KidozBanner mKidozBanner;
    private FeedView mFeedView;

    private boolean added_panel_to_activity=false;

    /**
     * This method is used by CoronaActivity internally to get the
     * name of your function.
     */
    @Override
    public String getName() {
        return "Kidoz";
    }

    public static void debugLog(String message){
        if( mDebugLog )
            Log.d(TAG, message);
    }

    /**
     * Returns "null" for a null reference and toString() otherwise. Here it turns the panel's
     * boolean expanded state into "true" or "false".
     */
    public static String valueOf(Object obj) {
        return (obj == null) ? "null" : obj.toString();
    }

    /**
     * Builds the event map. "extras" is added only when it is non-null. For example,
     * sendToCorona("KidozEvent", "panel_ready", "true") sends status=panel_ready and extras=true.
     */
    private static void sendToCorona(String eventString, String status, String extras) {
        Map<String, String> data = new HashMap<>();
        data.put("status", status);
        if( extras!=null )
            data.put("extras", extras);
        BL_Events.sendRuntimeEvent(eventString, data);
    }

    // this method is called by CoronaActivity when your Lua Function is executed
    @Override
    public int invoke(LuaState luaState) {

        try {
            // checkString with a default yields "" when an argument is absent, so none of the
            // three strings is null and the equals() calls below cannot fail. They are final so
            // the Runnable can capture them.
            final String kidoz_action = luaState.checkString(1, "");
            final String kidoz_param_1 = luaState.checkString(2, "");
            final String kidoz_param_2 = luaState.checkString(3, "");

            CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

            // The Runnable runs later on the UI thread, after invoke has already returned. Lua
            // therefore learns the outcome only through the runtime events sent from inside it.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    CoronaActivity thisActivity;
                    // The activity is read again at run time, and the work is dropped if it is
                    // gone by then.
                    thisActivity = CoronaEnvironment.getCoronaActivity();
                    if (thisActivity == null) {
                        return;
                    }
                    // Runs on every call of every action, whatever mDebugLog is set to.
                    KidozSDK.setLoggingEnabled(true);

                    if( kidoz_action.equals("init") && kidoz_initialized == false ) {

                        try {

                            debugLog("Kidoz init");
                            // The second and third Lua arguments are passed straight through as
                            // the SDK's two initialization strings.
                            KidozSDK.initialize(thisActivity, kidoz_param_1, kidoz_param_2);
                            kidoz_initialized = true;
                            Map<String,String> eventData = new HashMap<String,String>();
                            eventData.put("provider", "kidoz");
                            eventData.put("status", "loaded");
                            // Success is reported as an InterstitialEvent with provider "kidoz"
                            // and status "loaded". The failure path sends the same event with
                            // status "noads".
                            BL_Events.sendRuntimeEvent("InterstitialEvent", eventData);

                        }catch (IllegalArgumentException e) {
                            debugLog("Kidoz init error!");
                            Map<String,String> eventData = new HashMap<String,String>();
                            eventData.put("provider", "kidoz");
                            eventData.put("status", "noads");
                            BL_Events.sendRuntimeEvent("InterstitialEvent", eventData);
                        }

                    }else if( kidoz_action.equals("show_banner") ) {

                        // The first show_banner creates a smart banner, attaches it to the overlay
                        // and shows it only once onBannerReady fires. Later calls call showBanner
                        // at once.
                        if( mKidozBanner == null ) {

                            debugLog("Kidoz show_banner, creating...");
                            mKidozBanner = new KidozBanner(thisActivity);
                            mKidozBanner.setIsSmartBanner(true);
                            thisActivity.getOverlayView().addView(mKidozBanner);
                            mKidozBanner.setKidozBannerListener(new KidozBannerListener() {
                                @Override
                                public void onBannerReady() {
                                    super.onBannerReady();
                                    mKidozBanner.showBanner();
                                    debugLog("Kidoz onBannerReady");
                                }

                                @Override
                                public void onBannerShow() {
                                    super.onBannerShow();
                                    debugLog("Kidoz onBannerShow");
                                }

                                @Override
                                public void onBannerHide() {
                                    super.onBannerHide();
                                    debugLog("Kidoz onBannerHide");
                                }

                                @Override
                                public void onBannerContentLoaded() {
                                    super.onBannerContentLoaded();
                                    debugLog("Kidoz onBannerContentLoaded");
                                }

                                @Override
                                public void onBannerContentLoadFailed() {
                                    super.onBannerContentLoadFailed();
                                    debugLog("Kidoz onBannerContentLoadFailed");
                                }

                            });

                        }else {

                            if( mKidozBanner != null )
                                mKidozBanner.showBanner();

                            debugLog("Kidoz show_banner, showing...");

                        }

                    }else if( kidoz_action.equals("hide_banner") ) {

                        debugLog("Kidoz hide_banner");
                        if( mKidozBanner != null )
                            mKidozBanner.hideBanner();

                    }else if( kidoz_action.equals("show_feed") ) {

                        debugLog("Kidoz show_feed, creating...");
                        // The first show_feed builds the feed and shows it from onViewReady. Later
                        // calls show the existing feed immediately.
                        if( mFeedView == null ) {

                            FeedView.Builder builder = new FeedView.Builder(thisActivity);
                            mFeedView = builder.build();

                            mFeedView.setOnFeedViewEventListener(new IOnFeedViewEventListener() {
                                @Override
                                public void onDismissView() {
                                    debugLog("Kidoz feed onDismissView");
                                }

                                @Override
                                public void onReadyToShow() {
                                    debugLog("Kidoz feed onReadyToShow");
                                }

                                @Override
                                public void onViewReady() {
                                    debugLog("Kidoz feed onViewReady");
                                    // mFeedView is assigned before the listener is registered, so
                                    // this reference is set by the time the callback runs.
                                    mFeedView.showView();
                                }
                            });

                        }else {

                            debugLog("Kidoz show_feed, showing...");
                            mFeedView.showView();

                        }

                    }else if( kidoz_action.equals("create_panel") ) {

                        // The first create_panel attaches a bottom panel with no handle.
                        // kidoz_param_1 is only logged on this call; the handle position is
                        // applied only on later calls.
                        if( mPanelView == null ) {

                            debugLog("Kidoz create_panel, creating...");
                            mPanelView = new PanelView(thisActivity);
                            thisActivity.getOverlayView().addView(mPanelView);

                            debugLog("Kidoz show_panel, param1 " + kidoz_param_1);

                            mPanelView.setPanelConfiguration(PANEL_TYPE.BOTTOM, HANDLE_POSITION.NONE);

                            mPanelView.setOnPanelViewEventListener(new IOnPanelViewEventListener() {
                                @Override
                                public void onPanelViewCollapsed() {
                                    debugLog("Kidoz onPanelViewCollapsed");
                                    // Collapse and expand are both sent as status
                                    // "expanded_panel", with extras "false" or "true".
                                    sendToCorona("KidozEvent", "expanded_panel", "false");
                                }

                                @Override
                                public void onPanelViewExpanded() {
                                    debugLog("Kidoz onPanelViewExpanded");
                                    sendToCorona("KidozEvent", "expanded_panel", "true");
                                }

                                @Override
                                public void onPanelReady() {
                                    debugLog("Kidoz onPanelReady...");
                                    // The flag is set before the event is sent, so any action Lua
                                    // issues in response to panel_ready already passes the
                                    // readiness checks.
                                    is_panel_ready = true;
                                    sendToCorona("KidozEvent", "panel_ready", "true");
                                }
                            });

                        }else {

                            debugLog("Kidoz create_panel, showing...");

                            // Before the panel is ready, a repeat create_panel does nothing. Once
                            // it is ready, param1 "right" maps to END, "center" to CENTER and
                            // "left" to START. Any other value keeps the current configuration. In
                            // every case the panel is then made visible.
                            if( is_panel_ready ) {

                                debugLog("Kidoz create_panel, is_panel_ready = true ...");

                                if( kidoz_param_1.equals("right") ) {
                                    debugLog("Kidoz show_panel, setting to right ...");
                                    mPanelView.setPanelConfiguration(PANEL_TYPE.BOTTOM, HANDLE_POSITION.END);
                                }else if( kidoz_param_1.equals("center") ){
                                    debugLog("Kidoz show_panel, setting to center...");
                                    mPanelView.setPanelConfiguration(PANEL_TYPE.BOTTOM, HANDLE_POSITION.CENTER);
                                }else if( kidoz_param_1.equals("left") ){
                                    debugLog("Kidoz show_panel, setting to left...");
                                    mPanelView.setPanelConfiguration(PANEL_TYPE.BOTTOM, HANDLE_POSITION.START);
                                }

                                mPanelView.setVisibility(View.VISIBLE);

                            }

                        }

                    }else if( kidoz_action.equals("expand_panel") ) {

                        debugLog("Kidoz expand_panel");
                        if( mPanelView != null ) {
                            // Expand and collapse are silently ignored until the panel exists and
                            // is ready.
                            if( is_panel_ready )
                                mPanelView.expandPanelView();
                        }

                    }else if( kidoz_action.equals("collapse_panel") ) {

                        debugLog("Kidoz collapse_panel");
                        if( mPanelView != null ) {
                            if( is_panel_ready) {
                                mPanelView.collapsePanelView();
                            }
                        }

                    }else if( kidoz_action.equals("hide_panel") ) {

                        debugLog("Kidoz hide_panel");
                        if( mPanelView != null ) {
                            // GONE removes the panel from layout. A later create_panel, once the
                            // panel is ready, makes it VISIBLE again.
                            if( is_panel_ready )
                                mPanelView.setVisibility(View.GONE);

                        }

                    }
                    else if( kidoz_action.equals("check_is_panel_expanded") ) {

                        debugLog("Kidoz check_is_panel_expanded");
                        // Lua gets a reply in every case: a panel that is missing or not ready
                        // reports "false".
                        if( mPanelView != null && is_panel_ready ) {
                            sendToCorona("KidozEvent", "check_is_panel_expanded", valueOf(mPanelView.getIsPanelViewExpanded()));
                        }else{
                            sendToCorona("KidozEvent", "check_is_panel_expanded", "false");
                        }

                    }


                }
            });

        } catch(Exception ex) {
            // This catches failures in reading the arguments or posting the Runnable. Exceptions
            // thrown inside run() happen later on the UI thread, so they are not caught here.
            ex.printStackTrace();
        }

        // No values are pushed onto the Lua stack.
        return 0;
    }

}
