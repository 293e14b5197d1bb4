package plugin.cydenia.lib_ads.admob;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.cydenia.utils.BL_Events;
import com.cydenia.utils.lua_utils;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdInspectorError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnAdInspectorClosedListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the Lua interface for a Corona plugin.
 */
@SuppressWarnings("WeakerAccess")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{
	/**
	 * Lua registry ID of a listener; -1 when none is set.
	 */
	private int fListener;

	private static final String TAG = "plugin.admob 1.20";
	private static final String PLUGIN_VERSION = "plugin.cydenia.lib_ads.admob 1.20";
	private AdView adView;

	private InterstitialAd interstitial;
	private RewardedAd rewarded_video;

	public boolean debug_mode = false;
	public boolean test_mode = false;

	/**
	 * Maps a label from Lua to a test device id. Only the ids are passed to the SDK.
	 */
	private HashMap<String,String> test_devices = new HashMap<String,String>();

	/**
	 * Set when the user earns a reward. The dismissal callback reads it and then clears it.
	 */
	private boolean give_reward = false;
	/**
	 * Desired banner visibility. The banner and the sticker both follow it, even across a load.
	 */
	private boolean banner_visibility = true;

	private boolean gdpr_request = false;
	private boolean gdpr_consent = false;

	private boolean auto_banner_sticker = false;
	private int banner_sticker_image = 2;

	// mediation
	public boolean mediation_enabled = false;

	/**
	 * Output appears only while debug mode is on.
	 */
	private void print_debug( String text )
	{
		if (debug_mode)
			System.out.println( TAG + ": " + text);
	}

	/**
	 * Creates a new Lua interface to this plugin.
	 */
	@SuppressWarnings("unused")
	public LuaLoader()
	{
		// -1 marks "no listener". onExiting resets it to this value.
		fListener = -1;

		// Set up this plugin to listen for Corona runtime events to be received by methods
		// onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
		CoronaEnvironment.addRuntimeListener( this );
	}

	/**
	 * Called when this plugin is being loaded via the Lua require() function.
	 * <p>
	 * Warning! This method is not called on the main UI thread.
	 * @param L Reference to the Lua state that the require() function was called from.
	 * @return Returns the number of values that the require() function will return.
	 * <p>
	 * Expected to return 1, the library that the require() function is loading.
	 */
	@Override
	public int invoke( LuaState L )
	{
		// Register this plugin into Lua with the following functions.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
			new  init(),
			new  show_interstitial(),
			new  load_interstitial(),
			new  is_interstitial_loaded(),
			new  load_banner(),
			new  show_banner(),
			new  hide_banner(),
			new  destroy_banner(),
			new  get_banner_info(),
			new  load_video(),
			new  show_video(),
			new  is_video_loaded(),
			new  SetDebugMode(),
			new  set_test_devices(),
			new  set_test_mode(),
			new  list_test_devices(),
			new  open_ad_inspector(),
			new  show_banner_sticker(),
			new  set_auto_banner_sticker(),
			new  get_auto_banner_sticker()
		};
		// The library name comes from the require() argument. Registering leaves the library table
		// on the stack, and returning 1 hands that table back to require().
		String libName = L.toString( 1 );
		L.register(libName, luaFunctions);

		// Returns 1 on the L (Lua) stack which is loaded via the require() function in Lua.
		return 1;
	}

	// mediation hooks, empty by default

	public AdRequest.Builder mediation_addExtras(AdRequest.Builder builder) {return builder;}
	/**
	 * The mediation hooks are empty here. The stage argument is either "onBeforeInit" or
	 * "onAfterInit".
	 */
	public void mediation_setChildDirected(Activity activity, String stage) { }
	public void mediation_passGdpr(Activity activity, boolean gdpr_request, boolean gdpr_consent, String stage) { }

	public void mediation_onResume(Activity activity) {}
	public void mediation_onPause(Activity activity) {}


	@Override
	/**
	 * Called after the Corona runtime has been created and just before executing the "main.lua" file.
	 * <p>
	 * Warning! This method is not called on the main thread.
	 * @param runtime Reference to the CoronaRuntime object that has just been loaded/initialized.
	 * Provides a pointer to the Lua state that you can use to access the Corona runtime.
	 */
	public void onLoaded(CoronaRuntime runtime)
	{
		print_debug("onLoaded");
	}

	@Override
	/**
	 * Called just after the Corona runtime has executed the "main.lua" file.
	 * <p>
	 * Warning! This method is not called on the main thread.
	 * @param runtime Reference to the CoronaRuntime object that has just been started.
	 */
	public void onStarted(CoronaRuntime runtime)
	{
		print_debug("onStarted");
	}

	@Override
	/**
	 * Called just after the Corona runtime has been suspended which pauses all rendering, audio, timers,
	 * and other Corona related operations. This can happen when another Android activity (ie: window) has
	 * been displayed, when the screen has been powered off, or when the screen lock is shown.
	 * <p>
	 * Warning! This method is not called on the main thread.
	 * @param runtime Reference to the CoronaRuntime object that has just been suspended.
	 */
	public void onSuspended(CoronaRuntime runtime)
	{
		print_debug("onSuspended");

		// run on ui thread
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) {
			print_debug("No activity");
		}
		else {
			// AdView is a view, so it is paused on the UI thread. The mediation hook below runs on
			// the calling thread instead.
			activity.runOnUiThread( new Runnable() {
				@Override
				public void run() {
					if (adView != null)
						adView.pause();
				}
			});
			mediation_onPause(activity);
		}
	}

	@Override
	/**
	 * Called just after the Corona runtime has been resumed after a suspend.
	 * <p>
	 * Warning! This method is not called on the main thread.
	 * @param runtime Reference to the CoronaRuntime object that has just been resumed.
	 */
	public void onResumed(CoronaRuntime runtime)
	{
		print_debug("onResumed");

		// run on ui thread
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) {
			print_debug("No activity");
		}
		else {
			activity.runOnUiThread( new Runnable() {
				@Override
				public void run() { if (adView != null)	adView.resume(); }
			});
			mediation_onResume(activity);
		}
	}

	@Override
	/**
	 * Called just before the Corona runtime terminates.
	 * <p>
	 * This happens when the Corona activity is being destroyed which happens when the user presses the Back button
	 * on the activity, when the native.requestExit() method is called in Lua, or when the activity's finish()
	 * method is called. This does not mean that the application is exiting.
	 * <p>
	 * Warning! This method is not called on the main thread.
	 * @param runtime Reference to the CoronaRuntime object that is being terminated.
	 */
	public void onExiting(CoronaRuntime runtime)
	{
		print_debug("onExiting");

		// run on ui thread
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) {
			print_debug("No activity");
		}
		else {

			activity.runOnUiThread( new Runnable() {
				@Override
				public void run() { if (adView != null) {
					adView.pause();
					adView.destroy();
					adView = null;
				}}
			});

		}

		// The listener reference is released even when there is no activity, and -1 marks it as
		// unset again.
		CoronaLua.deleteRef( runtime.getLuaState(), fListener );
		fListener = -1;
	}

	/**
	 * Return a new AdRequest Builder for constructing new ad requests.
	 */
	private AdRequest.Builder newRequest()
	{

		AdRequest.Builder builder = new AdRequest.Builder();

		Bundle extras = new Bundle();

		// npa=1 (non-personalized ads) is added only when GDPR applies and consent is false.
		// Otherwise the bundle stays empty but is still attached.
		if (gdpr_request)
		{
			print_debug("gdpr_consent: " + gdpr_consent);

			if (!gdpr_consent) {
				print_debug("Extras: set only non-personalized ads: npa = 1");
				extras.putString("npa", "1");
			}
		}

		print_debug("add request extras");
		builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);

		// Runs after the AdMob extras, so the hook can add extras of its own. The default returns
		// the builder unchanged.
		builder = mediation_addExtras(builder);

		if (debug_mode)
		{
			RequestConfiguration requestConfiguration = MobileAds.getRequestConfiguration();
			print_debug("RequestConfiguration.getMaxAdContentRating: "   + requestConfiguration.getMaxAdContentRating());
			print_debug("RequestConfiguration.getTagForChildDirectedTreatment: "   + requestConfiguration.getTagForChildDirectedTreatment());
			print_debug("RequestConfiguration.getTestDeviceIds: "   + requestConfiguration.getTestDeviceIds().toString());
		}

		return builder;
	}

	/**
	 * Must run on the UI thread. The sticker goes first because its position depends on the
	 * banner. The banner is then removed from its parent before pause and destroy, and the field
	 * is nulled so load_banner builds a new one.
	 */
	private void destroy_banner_view() {

		// destroy sticker
		destroy_banner_sticker();

		if (adView != null) {

			ViewGroup adViewParent = (ViewGroup) adView.getParent();
			adViewParent.removeView(adView);
			adViewParent.invalidate();

			adView.pause();
			adView.destroy();
			adView = null;

		}
	}

	private void set_banner_visibility(boolean visibility) {

		// Stored even when there is no banner, so a banner that finishes loading later and a
		// sticker created later both follow it.
		banner_visibility = visibility;

		int view_visibility = View.GONE;
		if (banner_visibility)
			view_visibility = View.VISIBLE;

		if (adView != null) {
			adView.setVisibility(view_visibility);
		}

		if (adView_sticker != null) {
			adView_sticker.setVisibility(view_visibility);
		}
	}

	ImageView adView_sticker;
	/**
	 * Only detaches the sticker from its parent and drops the reference. Calling it with no
	 * sticker does nothing.
	 */
	private void destroy_banner_sticker() {

		print_debug("destroy_banner_sticker");

		if (adView_sticker != null) {

			ViewGroup adViewParent = (ViewGroup) adView_sticker.getParent();
			adViewParent.removeView(adView_sticker);
			adViewParent.invalidate();

			adView_sticker = null;
		}
		else {
			print_debug("no sticker");
		}

	}

	private void create_banner_sticker() {

		// Recreating replaces any earlier sticker, so at most one exists.
		if (adView_sticker != null)
			destroy_banner_sticker();

		print_debug("create_banner_sticker");

		// Get a reference to the current Corona activity.
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		// The sticker needs an activity, a banner and a known ad size. If any is missing, no
		// sticker is created and adView_sticker stays null.
		if (activity == null) {
			print_debug("no activity");
			return;
		}

		if (adView == null) {
			print_debug("no adview");
			return;
		}

		AdSize ad_size = adView.getAdSize();
		if (ad_size == null) {
			print_debug("no ad_size");
			return;
		}

		// get banner position
		int[] pos = new int[2];
		// Window coordinates, used as margins in the overlay. get_banner_info reports screen
		// coordinates instead.
		adView.getLocationInWindow(pos);
		int mx = pos[0];
		int my = pos[1];

		print_debug("adView position: " + mx + ", " + my);

		adView_sticker = new ImageView(activity);

		int drawable_id;

		// Value 2 selects the rounded low sticker and 3 the plain low one. 1, and any value
		// outside 1 to 3, selects the default sticker. The field starts at 2, but
		// set_auto_banner_sticker falls back to 1 when its second argument is omitted.
		switch(banner_sticker_image) {
			case 2:
				drawable_id = R.drawable.ad_sticker_low_round;
				break;
			case 3:
				drawable_id = R.drawable.ad_sticker_low;
				break;
			case 1:
			default:
				drawable_id = R.drawable.ad_sticker;
		}

		adView_sticker.setImageResource(drawable_id);

		// place just below the banner, aligned with its left edge
		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layout.leftMargin = mx;
		// The sticker's top equals the banner's top plus the banner height in pixels. For example,
		// y = 96 with a 50 dp banner at density 3.0 gives 96 + 150 = 246.
		layout.topMargin = my + ad_size.getHeightInPixels(activity);

		adView_sticker.setLayoutParams(layout);
		activity.getOverlayView().addView(adView_sticker);

		// A hidden banner gets a hidden sticker. set_banner_visibility later toggles both
		// together.
		if (!banner_visibility)
			adView_sticker.setVisibility(View.GONE);
	}

	// -------------------------------------------------------
	// Lua interface
	// -------------------------------------------------------

	// [Lua] set_auto_banner_sticker(enabled, image_mode)
	private class set_auto_banner_sticker implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "set_auto_banner_sticker";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state. Needed to retieve the Lua function's parameters.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {

			// Only stored. It takes effect at the next banner load, when onAdLoaded checks it.
			auto_banner_sticker = L.checkBoolean(1, false);
			banner_sticker_image = L.checkInteger(2, 1);

			print_debug("set_auto_banner_sticker to: " + auto_banner_sticker);
			print_debug("set banner_sticker_image to: " + banner_sticker_image);

			return 0;
		}
	}

	// [Lua] get_auto_banner_sticker()
	private class get_auto_banner_sticker implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "get_auto_banner_sticker";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state. Needed to retieve the Lua function's parameters.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {

			print_debug("auto_banner_sticker: " + auto_banner_sticker);
			L.pushBoolean(auto_banner_sticker);
			return 1;
		}
	}

	// [Lua] show_banner_sticker(enable)
	private class show_banner_sticker implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "show_banner_sticker";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state. Needed to retieve the Lua function's parameters.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {

			// Called with no argument, it creates the sticker.
			final boolean mode = L.checkBoolean(1, true);
			print_debug("show_banner_sticker: " + mode);

			// Get a reference to the current Corona activity.
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				print_debug("no activity");
				return 0;
			}

			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					if (mode)
						create_banner_sticker();
					else
						destroy_banner_sticker();

				}});

			return 0;
		}
	}

	// [Lua] get_banner_info{ listener = function}
	private class get_banner_info implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName()
		{
			return "get_banner_info";
		}

		@Override
		public int invoke(LuaState L)
		{

			print_debug("get_banner_info");

			lua_utils.lua_listener listener = null;
			lua_utils.lua_params params = new lua_utils.lua_params(L, 1);
			Integer listener_ref = params.get_function_ref("listener");
			if (listener_ref != null)
				listener = new lua_utils.lua_listener(listener_ref, "banner_event");

			// Without a listener function in the table, nothing is queued and nothing is
			// dispatched.
			if (listener!= null) {
				CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
				if (activity != null)
				{
					final lua_utils.lua_listener _listener = listener;

					activity.runOnUiThread( new Runnable() {
						@Override
						public void run() {

							if (adView != null) {

								int[] pos = new int[2];
								// Screen coordinates, so they include any area outside the app
								// window. All values are passed as strings.
								adView.getLocationOnScreen(pos);
								int mx = pos[0];
								int my = pos[1];

								_listener.add_event_param("x", String.valueOf(mx));
								_listener.add_event_param("y", String.valueOf(my));

								AdSize ad_size = adView.getAdSize();

								if (ad_size != null)
								{
									_listener.add_event_param("size", ad_size.toString());
									_listener.add_event_param("width", String.valueOf(ad_size.getWidth()));
									_listener.add_event_param("height", String.valueOf(ad_size.getHeight()));
									_listener.add_event_param("pixel_width", String.valueOf(ad_size.getWidthInPixels(activity)));
									_listener.add_event_param("pixel_height", String.valueOf(ad_size.getHeightInPixels(activity)));
								}


							}
							else {
								// With no banner, the event carries only this info field.
								_listener.add_event_param("info", "no adview");
							}

							_listener.dispatch();

						}});
				} else
				{
					print_debug("no activity");
				}

			}

			return 0;
		}
	}

	// BannerListener
	private class BannerListener extends AdListener {


		@Override
		public void onAdLoaded() {

			Map<String,String> events =  new HashMap<String,String>();
			events.put("provider","admob");
			events.put("type","banner");
			events.put("status","loaded");

			if (adView != null) {

				// The net visibility follows banner_visibility. A hide_banner issued while the ad
				// was loading therefore still holds once it has loaded.
				adView.setVisibility(View.GONE);
				if (banner_visibility)
					adView.setVisibility(View.VISIBLE);
			}

			if (adView != null) {
				AdSize ad_size = adView.getAdSize();
				if (ad_size != null)
				{
					events.put("size", ad_size.toString());
					events.put("width", String.valueOf(ad_size.getWidth()));
					events.put("height", String.valueOf(ad_size.getHeight()));

					// Get a reference to the current Corona activity.
					CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
					// Without an activity the loaded event is still sent, but without pixel sizes,
					// and no auto sticker is created.
					if (activity != null) {

						events.put("pixel_width", String.valueOf(ad_size.getWidthInPixels(activity)));
						events.put("pixel_height", String.valueOf(ad_size.getHeightInPixels(activity)));

						// Deferred through post, so the sticker is created later on the UI thread,
						// after this callback returns, and reads the banner's position then.
						if (auto_banner_sticker) {
							adView.post (() -> {
								create_banner_sticker();
							});

						}
					}

				}
				// The mediation adapter class is reported only in debug mode.
				if (debug_mode) {
					ResponseInfo responseInfo = adView.getResponseInfo();
					if (responseInfo != null)
						 events.put("adapter", responseInfo.getMediationAdapterClassName());
				}
			}

			BL_Events.sendRuntimeEvent("AdmobEvent",events);
		}

		@Override
		public void onAdFailedToLoad(LoadAdError error) {

			Map<String,String> events =  new HashMap<String,String>();
			events.put("provider","admob");
			events.put("type","banner");
			events.put("status","noads");
			// The SDK error message is passed on under info.
			events.put("info", error.getMessage());

			BL_Events.sendRuntimeEvent("AdmobEvent",events);
		}

		/**
		 * Impressions are not reported to Lua.
		 */
		@Override
		public void onAdImpression() {

		}

		@Override
		public void onAdOpened() {

			Map<String,String> events =  new HashMap<String,String>();
			events.put("provider","admob");
			events.put("type","banner");
			events.put("status","opened");
			BL_Events.sendRuntimeEvent("AdmobEvent",events);
		}

		@Override
		public void onAdClosed() {

			Map<String,String> events =  new HashMap<String,String>();
			events.put("provider","admob");
			events.put("type","banner");
			events.put("status","closed");
			BL_Events.sendRuntimeEvent("AdmobEvent",events);
		}

		@Override
		public void onAdClicked() {

			Map<String,String> events =  new HashMap<String,String>();
			events.put("provider","admob");
			events.put("type","banner");
			events.put("status","clicked");
			BL_Events.sendRuntimeEvent("AdmobEvent",events);
		}

	}

	private class destroy_banner implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "destroy_banner";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state. Needed to retieve the Lua function's parameters.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {

			print_debug("destroy_banner");

			// Get a reference to the current Corona activity.
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				print_debug("No activity");
				L.pushBoolean(false);
				return 1;
			}

			// destroy banner
			activity.runOnUiThread( new Runnable() {
				@Override
				public void run() { destroy_banner_view(); }
			});

			L.pushBoolean(true);

			return 1;
		}
	}

	private class hide_banner implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "hide_banner";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state. Needed to retieve the Lua function's parameters.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {

			print_debug("hide_banner");

			// Get a reference to the current Corona activity.
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				print_debug("No activity");
				L.pushBoolean(false);
				return 1;
			}

			// hide banner
			activity.runOnUiThread( new Runnable() {
				@Override
				public void run() { set_banner_visibility(false); }
			});

			L.pushBoolean(true);

			return 1;
		}
	}

	private class show_banner implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "show_banner";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state. Needed to retieve the Lua function's parameters.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {

			print_debug("show_banner");

			// Get a reference to the current Corona activity.
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				print_debug("No activity");
				L.pushBoolean(false);
				return 1;
			}

			// show banner
			activity.runOnUiThread( new Runnable() {
				@Override
				public void run() { set_banner_visibility(true); }
			});

			L.pushBoolean(true);

			return 1;
		}
	}

	// [Lua] load_banner(admob_id, always_use_default_margin, use_safe_area, use_gdpr, banner_position, banner_rotation, banner_size, width, height, margin_top, force_reload)
	private class load_banner implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "load_banner";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state. Needed to retieve the Lua function's parameters.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L)
		{
			print_debug( "load_banner" );

			// Arguments are read by position. Positions 2, 3, 4 and 6 are type-checked but their
			// values are not used.
			final String 	admob_id 					= L.checkString(1, "");
			L.checkBoolean(2, false);	// always_use_default_margin, unused
			L.checkBoolean(3, false);	// use_safe_area, unused
			L.checkBoolean(4, false);	// use_gdpr, unused
			String 			banner_position 			= L.checkString(5, "top");
			L.checkString(6, "portrait");	// banner_rotation, unused
			String 			banner_size 					= L.checkString(7, "BANNER");
			final int 		banner_width 		= L.checkInteger(8, 320);
			final int 		banner_height 		= L.checkInteger(9, 50);
			final int		margin_top			= L.checkInteger(10, 0);
			final boolean 	force_reload 		= L.checkBoolean(11, false);
			// note for custom and calculated sizes, banner_width and banner_height are in density independent pixels

			print_debug("banner_size: " + banner_size);
			if (banner_size.equals("CUSTOM") || banner_size.equals("CALCULATED"))
			{
				print_debug( "banner_width:  " + banner_width);
				print_debug( "banner_height: " + banner_height);
			}

			// Get a reference to the current Corona activity.
			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			// False is returned only when there is no activity. True means the load was queued,
			// not that an ad arrived.
			if (activity == null) {
				print_debug("No activity");
				L.pushBoolean(false);
				return 1;
			}

			// add ad view
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					// Reset before loading so an earlier hide_banner does not leave the new banner
					// invisible. onAdLoaded and create_banner_sticker both read this flag.
					banner_visibility = true; // if banner_visibility = false -> load banner invisible!

					// Only a forced reload builds a fresh view. Without it, an existing banner is
					// just made visible again and the id, size and position arguments of this call
					// are ignored.
					if (force_reload)
						destroy_banner_view();

					if (adView == null) {

						// create new ad view
						adView = new AdView(activity);

						// allow scrolling ui view
						adView.setDescendantFocusability(AdView.FOCUS_BLOCK_DESCENDANTS);

						AdSize adsize;
						switch (banner_size)
						{
							case "BANNER":
								adsize = AdSize.BANNER;
								break;
							case "LARGE_BANNER":
								adsize = AdSize.LARGE_BANNER;
								break;
							case "MEDIUM_RECTANGLE":
								adsize = AdSize.MEDIUM_RECTANGLE;
								break;
							case "FULL_BANNER":
								adsize = AdSize.FULL_BANNER;
								break;
							case "LEADERBOARD":
								adsize = AdSize.LEADERBOARD;
								break;
							case "SMART_BANNER":
								adsize = AdSize.SMART_BANNER;
								break;
							case "CUSTOM":
								// For CUSTOM sizes, width and height are in dp.
								adsize = new AdSize(banner_width,banner_height);
								break;
							case "CALCULATED":
								{
									int calc_width = banner_width;
									int calc_height = banner_height;

									DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();

									float dpWidth = displayMetrics.widthPixels / displayMetrics.density;

									// w ends up equal to dpWidth, give or take float rounding.
									// Only the height really depends on banner_height.
									float ratio = dpWidth / (float) calc_width;

									// Scales the requested aspect ratio up to the full screen
									// width in dp. For example, a 1080 px wide display at density
									// 3.0 gives dpWidth 360. With 320 x 50 the ratio is 1.125, so
									// w = 360 and h = floor(56.25) = 56.
									int w = (int) Math.floor(calc_width * ratio);
									int h = (int) Math.floor(calc_height * ratio);

									print_debug("calculated size: " + w + " x " + h + " ratio = " + ratio);
									adsize = new AdSize(w, h);
								}
									break;
							case "FLUID":
								adsize = AdSize.FLUID;
								break;
							// Unknown size names fall back to a standard banner.
							default:
								adsize = AdSize.BANNER;
								break;
						}

						// set ad size
						adView.setAdSize( adsize );

						// set ad id
						adView.setAdUnitId(admob_id);

						FrameLayout.LayoutParams layout;

						// Any position other than "bottom", including unknown values, places the
						// banner at the top.
						if (banner_position.equals("bottom")) {
							layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
						}
						else {
							layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);

							print_debug("banner margin top: " + margin_top);

							// get top safe area inset
							if (margin_top != 0)
								layout.topMargin = margin_top;
							else
							{
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
								{
									DisplayCutout displayCutout = activity.getDisplayCutout();
									if (displayCutout != null) {
										int inset_top = displayCutout.getSafeInsetTop();
										// A zero inset leaves topMargin at its default of 0.
										if (inset_top != 0)
											layout.topMargin = inset_top;
										print_debug("TOP INSET: " + inset_top);
									} else {
										print_debug("No cutout");
									}
								}
							}
						}

						// Add the ad view onto the Android overlay view placed on top of Corona.
						activity.getOverlayView().addView( adView, layout );

						AdRequest.Builder builder = newRequest();
						adView.loadAd( builder.build() );

						// Set after loadAd but within the same UI-thread runnable. Load callbacks
						// are delivered on the UI thread, so none can run before this runnable
						// returns.
						BannerListener listener = new BannerListener();
						adView.setAdListener(listener);

					}
					else {
						set_banner_visibility(true);
					}
				}
			});

			L.pushBoolean(true);

			return 1;
		}
	}

	// InterstitialListener
	private class InterstitialShowListener extends FullScreenContentCallback
	{
		@Override
		public void onAdDismissedFullScreenContent() {

			print_debug("interstitial onAdDismissedFullScreenContent");
			Map<String,String> events =  new HashMap<String,String>();
			events.put("provider","admob");
			events.put("type","interstitial");
			events.put("status","closed");
			BL_Events.sendRuntimeEvent("AdmobEvent",events);
			// An interstitial is shown only once. Clearing it on dismissal, or on a failed show,
			// lets the next load_interstitial fetch a fresh one.
			interstitial = null;
		}

		@Override
		public void onAdFailedToShowFullScreenContent(AdError adError) {

			String error = adError.getMessage();
			print_debug("interstitial onAdFailedToShowFullScreenContent: " + error);

			Map<String,String> events =  new HashMap<String,String>();
			events.put("provider","admob");
			events.put("type","interstitial");
			events.put("status","show_error");
			events.put("info", error);
			BL_Events.sendRuntimeEvent("AdmobEvent",events);

			interstitial = null;
		}

		@Override
		public void onAdShowedFullScreenContent() {

			print_debug("interstitial onAdShowedFullScreenContent");
			Map<String,String> events =  new HashMap<String,String>();
			events.put("provider","admob");
			events.put("type","interstitial");
			events.put("status","opened");
			BL_Events.sendRuntimeEvent("AdmobEvent",events);
		}

		@Override
		public void onAdClicked() {

			print_debug("interstitial onAdClicked");

			Map<String,String> events =  new HashMap<String,String>();
			events.put("provider","admob");
			events.put("type","interstitial");
			events.put("status","clicked");
			BL_Events.sendRuntimeEvent("AdmobEvent",events);
		}
	}

	// [Lua] is_interstitial_loaded()
	private class is_interstitial_loaded implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "is_interstitial_loaded";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state. Needed to retieve the Lua function's parameters.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {

			boolean loaded = false;
			if (interstitial != null) {
				loaded = true;
			}

			print_debug("is_interstitial_loaded: " + loaded);
			L.pushBoolean(loaded);

			return 1;
		}
	}

	// [Lua] show_interstitial()
	private class show_interstitial implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "show_interstitial";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state. Needed to retieve the Lua function's parameters.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {

			print_debug("show_interstitial");

			// Get a reference to the current Corona activity.
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {

				print_debug("No activity");
				L.pushBoolean(false);
				return 1;
			}

			// show on ui thread
			activity.runOnUiThread(new Runnable() {
				public void run() {

					if (interstitial != null) {

						// A new callback is attached for each show.
						interstitial.setFullScreenContentCallback(new InterstitialShowListener());
						interstitial.show(activity);

					} else {
						print_debug("interstitial not ready");
					}
				}
			});

			// True only means the show was queued. If no interstitial is held, only a debug line
			// is printed and no event is sent.
			L.pushBoolean(true);

			return 1;
		}
	}

	// [Lua] load_interstitial(admob_id)
	private class load_interstitial implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "load_interstitial";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state. Needed to retieve the Lua function's parameters.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {

			print_debug("load_interstitial");

			final String 	admob_id 	= L.checkString(1, "");

			// Get a reference to the current Corona activity.
			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				print_debug("No activity");
				L.pushBoolean(false);
				return 1;
			}

			// An ad is already held, so no new load starts and the already_loaded event is sent
			// from the Lua thread. The id reported is the one passed in, which need not be the id
			// the held ad was loaded with.
			if (interstitial != null) {

				Map<String,String> events =  new HashMap<String,String>();
				events.put("provider","admob");
				events.put("type","interstitial");
				events.put("status","loaded");
				events.put("info", "already_loaded");
				events.put("id", admob_id);
				BL_Events.sendRuntimeEvent("AdmobEvent",events);
			}
			else {

				// load interstitial
				activity.runOnUiThread(new Runnable() {
					public void run() {

						AdRequest.Builder builder = newRequest();

						InterstitialAd.load( activity, admob_id, builder.build(), new InterstitialAdLoadCallback()
						{
							@Override
							public void onAdLoaded(InterstitialAd ad) {

								print_debug("interstitial onAdLoaded");
								// Set from the load callback. is_interstitial_loaded reads the
								// field from the Lua thread.
								interstitial = ad;
								Map<String,String> events =  new HashMap<String,String>();
								events.put("provider","admob");
								events.put("type","interstitial");
								events.put("status","loaded");
								// The mediation adapter class is added only in debug mode.
								if (debug_mode)
									events.put("adapter", ad.getResponseInfo().getMediationAdapterClassName());
								BL_Events.sendRuntimeEvent("AdmobEvent",events);
							}

							@Override
							public void onAdFailedToLoad(LoadAdError error) {

								String errormsg = error.getMessage();
								print_debug("interstitial onAdFailedToLoad: " + errormsg);

								interstitial = null;
								Map<String,String> events =  new HashMap<String,String>();
								events.put("provider","admob");
								events.put("type","interstitial");
								events.put("status","noads");
								events.put("info",errormsg);
								BL_Events.sendRuntimeEvent("AdmobEvent",events);
							}
						});

					}
				});
			}

			L.pushBoolean(true);

			return 1;
		}
	}

	// [Lua] init(app_id, gdpr_consent, gdpr_request, mediation_enabled)
	private class init implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "init";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state. Needed to retieve the Lua function's parameters.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {

			print_debug("init: " + PLUGIN_VERSION);

			final String app_id = L.checkString(1, "");
			// Stored even when there is no activity or app_id. newRequest reads these flags for
			// every later ad request.
			gdpr_consent = L.checkBoolean(2, false);
			gdpr_request = L.checkBoolean(3, false);
			mediation_enabled = L.checkBoolean(4, false);

			print_debug("AdMob SDK version:      " + MobileAds.getVersion());
			print_debug("initialize with app_id: " + app_id);
			print_debug("gdpr_request:           " + gdpr_request);
			print_debug("gdpr_consent:           " + gdpr_consent);
			print_debug("mediation_enabled:      " + mediation_enabled);

			// Get a reference to the current Corona activity.
			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

			if (activity == null) {
				print_debug("No activity");
				L.pushBoolean(false);
				return 1;
			}

			activity.runOnUiThread(new Runnable() {
				public void run() {

					// An empty app_id skips all initialization, yet Lua still receives true.
					if (!app_id.equals("")) {

						// Consent and child-directed settings reach mediation both before and
						// after initialize. The stage string tells the hook which call it is.
						mediation_passGdpr(activity, gdpr_request, gdpr_consent, "onBeforeInit");
						mediation_setChildDirected(activity, "onBeforeInit");

						// set RequestConfiguration -> global settings
						RequestConfiguration.Builder builder = MobileAds.getRequestConfiguration().toBuilder();
						builder.setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G);
						builder.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE);
						MobileAds.setRequestConfiguration(builder.build());

						MobileAds.initialize( activity, new OnInitializationCompleteListener() {
							@Override
							public void onInitializationComplete(InitializationStatus initializationStatus) {

								print_debug("AdMob init complete: " + initializationStatus.toString());

								mediation_passGdpr(activity, gdpr_request, gdpr_consent, "onAfterInit");
								mediation_setChildDirected(activity, "onAfterInit");

								if (debug_mode)
								{
									RequestConfiguration requestConfiguration = MobileAds.getRequestConfiguration();
									print_debug("RequestConfiguration.getMaxAdContentRating: "   + requestConfiguration.getMaxAdContentRating());
									print_debug("RequestConfiguration.getTagForChildDirectedTreatment: "   + requestConfiguration.getTagForChildDirectedTreatment());

									print_debug("******** Adapters status:");
									Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
									// Lists each mediation adapter with its description and
									// latency, in debug mode only.
									for (String adapterClass : statusMap.keySet()) {
										AdapterStatus status = statusMap.get(adapterClass);
										print_debug(
												String.format(
														"******** Adapter name: %s, Description: %s, Latency: %d",
														adapterClass, status.getDescription(), status.getLatency()));
									}

								}

							}
						});

					} else {
						print_debug("No app_id passed to init");
					}
				}
			});

			L.pushBoolean(true);

			return 1;

		}
	}

	// [Lua] SetDebugMode(mode)
	private class SetDebugMode implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "SetDebugMode";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state. Needed to retieve the Lua function's parameters.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {

			// No default is given, so a boolean argument is required.
			debug_mode = L.checkBoolean(1);

			return 0;
		}
	}

	// [Lua] set_test_mode(mode)
	private class set_test_mode implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "set_test_mode";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state. Needed to retieve the Lua function's parameters.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {

			test_mode = L.checkBoolean(1);
			print_debug("set test mode: " + test_mode);

			return 0;
		}
	}

	// [Lua] set_test_devices(devices)
	private class set_test_devices implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "set_test_devices";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state. Needed to retieve the Lua function's parameters.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {

			String 	key;

			// devices table is the first argument; any other raises a Lua error and changes nothing
			L.checkType(1, LuaType.TABLE);

			try
			{
				print_debug("set_test_devices");
				test_devices.clear();

				L.pushNil();
				// Standard table walk. Pushing nil starts the iteration, next replaces the key
				// with the next key/value pair, and popping only the value leaves the key for the
				// following call.
				while (L.next(1))
				{
					key = null;
					switch (L.type(-2)) {
						case STRING:
							key = L.toString(-2);
							break;
						case NUMBER:
							// Numeric keys are truncated to integers, so 1.5 becomes "1". The key
							// 1 and the key "1" map to the same entry, and whichever is visited
							// last wins.
							key = Integer.toString(L.toInteger(-2));
							break;
					}

					if (key != null) // ignore anything but string or numeric keys
					{
						String value;
						// Only string values are kept. Other types and empty strings are skipped.
						// The keys are only labels: the values are what reach the SDK.
						switch (L.type(-1)) {
							case STRING:
								value = L.toString(-1);
								break;
							default:
								value = "";
						}

						if (value == null)
							value = "";

						if (!value.equals("")) {
							print_debug("add_test_device [" + key + "] = " + value);
							test_devices.put(key, value);
						}
					}

					L.pop(1);
				}

				// set in MobileAds.setRequestConfiguration
				RequestConfiguration.Builder builder = MobileAds.getRequestConfiguration().toBuilder();
				// An empty map clears the test device ids in the SDK configuration instead of
				// keeping the previous ones.
				if (!test_devices.isEmpty())
					builder.setTestDeviceIds(new ArrayList<String>(test_devices.values()));
				else
					builder.setTestDeviceIds(null);
				MobileAds.setRequestConfiguration(builder.build());
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}

			return 0;
		}
	}

	// [Lua] list_test_devices()
	private class list_test_devices implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName()
		{
			return "list_test_devices";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state. Needed to retieve the Lua function's parameters.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {

			// Printed whether or not debug mode is on.
			System.out.println( TAG + ">>> TEST DEVICES >>>");

			if (test_devices != null) {

				for (Map.Entry<String, String> device : test_devices.entrySet()) {
					System.out.println(TAG + ": test_device [" + device.getKey() + "] = " + device.getValue());
				}
			}
			System.out.println( TAG + "<<< TEST DEVICES <<<");

			return 0;
		}
	}

	// [Lua] open_ad_inspector
	private class open_ad_inspector implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "open_ad_inspector";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state. Needed to retieve the Lua function's parameters.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {
			// Printed whether or not debug mode is on.
			System.out.println( TAG + " open_ad_inspector"); // always print this

			// Get a reference to the current Corona activity.
			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				print_debug( "No activity" );
			}
			else {
				activity.runOnUiThread(new Runnable() {
					public void run() {

						MobileAds.openAdInspector(activity, new OnAdInspectorClosedListener() {
							@Override
							public void onAdInspectorClosed(AdInspectorError error) {
								// Error will be non-null if ad inspector closed due to an error.
								if (error != null)
									print_debug("onAdInspectorClosed AdInspectorError: " + error.getMessage() );
							}
						});
					}
				});
			}

			return 0;
		}
	}

	// video listener
	private class RewardedVideoShowListener extends FullScreenContentCallback {

		@Override
		public void onAdDismissedFullScreenContent() {

			print_debug("rewarded_video onAdDismissedFullScreenContent");

			// give_reward is set only by onUserEarnedReward. A dismissal without a reward first
			// reports show_video_aborted. A reward reported after this callback has run does not
			// suppress it.
			if (!give_reward)
			{
				Map<String,String> events =  new HashMap<String,String>();
				events.put("provider","admob");
				events.put("type","rewardedVideo");
				events.put("status","show_video_aborted");
				BL_Events.sendRuntimeEvent("AdmobEvent",events);
			}
			// Cleared so the next video starts without a reward.
			give_reward = false;

			rewarded_video = null;
		}

		@Override
		public void onAdFailedToShowFullScreenContent(AdError adError) {

			String error = adError.getMessage();
			print_debug("rewarded_video onAdFailedToShowFullScreenContent: " + error);

			Map<String,String> events =  new HashMap<String,String>();
			events.put("provider","admob");
			events.put("type","rewardedVideo");
			events.put("status","show_error");
			events.put("info", error);
			BL_Events.sendRuntimeEvent("AdmobEvent",events);

			rewarded_video = null;
		}

		@Override
		public void onAdShowedFullScreenContent() {

			print_debug("rewarded_video onAdShowedFullScreenContent");

			Map<String,String> events =  new HashMap<String,String>();
			events.put("provider","admob");
			events.put("type","rewardedVideo");
			events.put("status","show_video_started");
			BL_Events.sendRuntimeEvent("AdmobEvent",events);
		}

		@Override
		public void onAdClicked() {

			print_debug("rewarded_video onAdClicked");

			Map<String,String> events =  new HashMap<String,String>();
			events.put("provider","admob");
			events.put("type","rewardedVideo");
			events.put("status","clicked");
			BL_Events.sendRuntimeEvent("AdmobEvent",events);
		}
	}

	// [Lua] is_video_loaded()
	private class is_video_loaded implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "is_video_loaded";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state. Needed to retieve the Lua function's parameters.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {

			boolean loaded = false;
			if (rewarded_video != null) {
				loaded = true;
			}

			print_debug("is_video_loaded: " + loaded);
			L.pushBoolean(loaded);

			return 1;
		}
	}

	// [Lua] show_video()
	private class show_video implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "show_video";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state. Needed to retieve the Lua function's parameters.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {

			print_debug("show_video");

			// Get a reference to the current Corona activity.
			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null)
			{
				print_debug( "No activity" );
				L.pushBoolean(false);
				return 1;
			}

			// show on ui thread
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (rewarded_video != null) {

						rewarded_video.setFullScreenContentCallback(new RewardedVideoShowListener());
						rewarded_video.show(activity, new OnUserEarnedRewardListener() {
							@Override
							public void onUserEarnedReward(RewardItem rewardItem) {

								print_debug("rewarded_video onUserEarnedReward");

								// Must be set before the ad is dismissed for the aborted event to
								// be skipped.
								give_reward = true;

								Map<String,String> events =  new HashMap<String,String>();
								events.put("provider","admob");
								events.put("type","rewardedVideo");
								events.put("status","show_video_finished");
								BL_Events.sendRuntimeEvent("AdmobEvent",events);

								// A rewarded ad is shown once. Clearing it lets is_video_loaded
								// report false and load_video fetch a new one.
								rewarded_video = null;
							}
						});

					} else {
						print_debug("rewarded_video not ready");
					}
				}
			});

			// True only means the show was queued. A missing video produces no event.
			L.pushBoolean(true);

			return 1;
		}
	}

	// [Lua] load_video(admob_id)
	private class load_video implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "load_video";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state. Needed to retieve the Lua function's parameters.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {

			print_debug("load_video");

			final String 	admob_id 	= L.checkString(1, "");

			// Get a reference to the current Corona activity.
			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null)
			{
				print_debug( "No activity" );
				L.pushBoolean(false);
				return 1;
			}

			// Same rule as for interstitials: a held video is reported as already_loaded and is
			// not reloaded.
			if ( rewarded_video != null ) {
				Map<String,String> events =  new HashMap<String,String>();
				events.put("provider","admob");
				events.put("type","rewardedVideo");
				events.put("status","loaded");
				events.put("info", "already_loaded");
				events.put("id", admob_id);
				BL_Events.sendRuntimeEvent("AdmobEvent",events);
			}
			else {

				// load on ui thread
				activity.runOnUiThread(new Runnable() {
					public void run() {

						AdRequest.Builder builder = newRequest();

						RewardedAd.load( activity, admob_id, builder.build(), new RewardedAdLoadCallback()
						{
							@Override
							public void onAdLoaded(RewardedAd ad) {

								print_debug("rewarded_video onAdLoaded");

								// Set from the load callback and cleared on reward, dismissal or a
								// failed show.
								rewarded_video = ad;
								Map<String,String> events =  new HashMap<String,String>();
								events.put("provider","admob");
								events.put("type","rewardedVideo");
								events.put("status","loaded");
								// The mediation adapter class is added only in debug mode.
								if (debug_mode)
									events.put("adapter", ad.getResponseInfo().getMediationAdapterClassName());
								BL_Events.sendRuntimeEvent("AdmobEvent",events);
							}

							@Override
							public void onAdFailedToLoad(LoadAdError error) {

								String errormsg = error.getMessage();
								print_debug("rewarded_video onAdFailedToLoad: " + errormsg);

								rewarded_video = null;
								Map<String,String> events =  new HashMap<String,String>();
								events.put("provider","admob");
								events.put("type","rewardedVideo");
								events.put("status","noads");
								events.put("info",errormsg);
								BL_Events.sendRuntimeEvent("AdmobEvent",events);

							}
						});

					}
				});
			}

			L.pushBoolean(true);

			return 1;
		}
	}
}
