/*
 * Exposes a Lua library to a Corona app for cross-promotion between apps that declare a shared
 * custom intent action. The runtime calls invoke with the library name, which registers seven
 * named functions. The installed check and the app list resolve that action through the package
 * manager. open_app launches a partner app or falls back to a store page, and inline_install
 * builds a Play Store deep link. get_install_referrer reports install attribution to a Lua
 * listener asynchronously, and the debug_mode flag, set from Lua, gates all logging.
 */
package plugin.cydenia.crosspromo;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.cydenia.utils.lua_utils;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.List;

/** Implements the Lua interface for the plugin.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
	private static final String TAG = "plugin.crosspromo";
	private static final String TAG_VER = TAG + " 1.04";
	/**
	 * Partner apps must declare this action with the default category to be detected, listed or
	 * opened by the functions below.
	 */
	private static final String intent_action = "com.cydenia.crosspromo.action.OPEN";
	private int fListener;
	/**
	 * Shared by every registered function through the outer instance; it stays false until Lua
	 * calls set_debug_mode(true).
	 */
	public boolean debug_mode = false;

	private void print_debug(String msg) {
		if (debug_mode)
			Log.d(TAG, TAG_VER + ": " + msg);
	}

	/**
	 * Constructor
	 */
	public LuaLoader() {
		fListener = -1;
		// Registering here ties the lifecycle callbacks below to this instance, so onExiting runs
		// when the runtime shuts down.
		CoronaEnvironment.addRuntimeListener(this);

	}

	@Override
	public int invoke(LuaState L) {
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
				new init(),
				new is_app_installed(),
				new get_installed_apps(),
				new open_app(),
				new inline_install(),
				new get_install_referrer(),
				new set_debug_mode(),
		};

		// Corona passes the requested library name as argument 1, and the functions are registered
		// into a table of that name, which is the one value returned.
		String libName = L.toString( 1 );
		L.register(libName, luaFunctions);
		return 1;
	}

	@Override
	public void onLoaded(CoronaRuntime runtime) {
		print_debug(  "onLoaded" );
	}

	@Override
	public void onStarted(CoronaRuntime runtime) {
		print_debug(  "onStarted" );
	}

	@Override
	public void onSuspended(CoronaRuntime runtime) {
		print_debug( "onSuspended" );
	}

	@Override
	public void onResumed(CoronaRuntime runtime) {
		print_debug(  "onResumed" );
	}

	@Override
	public void onExiting(CoronaRuntime runtime) {
		print_debug(  "onExiting" );
		CoronaLua.deleteRef(runtime.getLuaState(), fListener);
		fListener = -1;
	}

	/**
	 * Returns non-null only when the given package has an activity for the cross-promo action.
	 * MATCH_DEFAULT_ONLY only accepts activities in the default category, which is why that
	 * category is added to the intent.
	 */
	private ResolveInfo get_resolve_info(Context context, String _package) {
		print_debug(  "get_resolve_info for: " + _package );

		Intent marketIntent = new Intent(intent_action);
		marketIntent.addCategory(Intent.CATEGORY_DEFAULT);
		marketIntent.setPackage(_package);

		PackageManager packageManager = context.getPackageManager();

		ResolveInfo resolveInfo;

		resolveInfo = packageManager.resolveActivity(marketIntent, PackageManager.MATCH_DEFAULT_ONLY);

		return resolveInfo;
	}

	private void openAppOrPlayStore(Context context, String _package, String store_url) {
		print_debug(  "openAppOrPlayStore: " + _package );

		Intent marketIntent = new Intent(intent_action);
		marketIntent.addCategory(Intent.CATEGORY_DEFAULT);
		marketIntent.setPackage(_package);
		marketIntent.putExtra("is_crosspromo", true);
		marketIntent.putExtra("source_app", context.getPackageName());

		PackageManager packageManager = context.getPackageManager();

		ResolveInfo resolveInfo;

		resolveInfo = packageManager.resolveActivity(marketIntent, PackageManager.MATCH_DEFAULT_ONLY);

		if (resolveInfo != null) {
			// App is installed, resolveInfo contains data about it
			context.startActivity(marketIntent);

		} else {
			try {
				Intent playIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + _package));

				context.startActivity(playIntent);
			} catch (ActivityNotFoundException anfe) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(store_url));

				// An exception thrown here, for example when nothing handles store_url, is not
				// caught and reaches the Lua caller.
				context.startActivity(browserIntent);
			}
		}
	}

	private class set_debug_mode implements NamedJavaFunction {

		@Override
		public String getName() {
			return "set_debug_mode";
		}

		@Override
		public int invoke(LuaState L) {
			// A missing or nil argument defaults to false, so set_debug_mode() with no argument
			// turns logging off.
			debug_mode = L.checkBoolean(1, false);
			return 0;
		}
	}

	private class open_app implements NamedJavaFunction {

		@Override
		public String getName() {
			return "open_app";
		}

		@Override
		public int invoke(LuaState L) {
			print_debug(  "open_app" );

			// Arguments arrive as a single table at stack index 1 and are read by key.
			lua_utils.lua_params lp = new lua_utils.lua_params(L, 1);
			String _package = lp.get_string("package");
			String store_url = lp.get_string("store_url");

			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

			// Nothing is launched without an activity, and in either case no value is returned to
			// Lua.
			if (activity == null) {
				print_debug(  "No activity" );
				return 0;
			}

			openAppOrPlayStore(activity, _package, store_url);
			return 0;
		}
	}

	private class is_app_installed implements NamedJavaFunction {

		@Override
		public String getName() {
			return "is_app_installed";
		}

		@Override
		public int invoke(LuaState L) {

			lua_utils.lua_params lp = new lua_utils.lua_params(L, 1);
			String _package = lp.get_string("package");

			boolean isInstalled = false;

			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

			if (activity == null) {
				print_debug(  "No activity" );
			} else {
				// Installed here means the package exposes the cross-promo action, not merely that
				// it is present on the device.
				isInstalled = get_resolve_info(activity, _package) != null;
			}

			print_debug(  "is_app_installed: " + isInstalled );

			L.pushBoolean(isInstalled);

			return 1;
		}
	}

	private class inline_install implements NamedJavaFunction {

		@Override
		public String getName() {
			return "inline_install";
		}

		@Override
		public int invoke(LuaState L) {

			lua_utils.lua_params lp = new lua_utils.lua_params(L, 1);
			String _package = lp.get_string("package");
			String referrer = lp.get_string("referrer");
			String mode = lp.get_string("mode");
			// Any mode other than exactly "store", including no mode at all, requests the overlay;
			// for example mode="store" gives overlay=false and mode="x" gives true.
			boolean isOverlay = !"store".equals(mode);

			print_debug( "inline_install: " + _package + (referrer != null ? " referrer: " + referrer : "") + (mode != null ? " mode: " + mode : ""));

			boolean started = false;

			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

			if (activity == null) {
				print_debug(  "No activity" );
			} else if (_package != null) {

				String callerId = activity.getPackageName();
				String deeplink = "https://play.google.com/d?id=" + _package;

				if (referrer != null && !referrer.isEmpty()) {
					try {
						// URLEncoder leaves dots unescaped, so they are replaced afterwards; for
						// example "utm_source=a.b" becomes "utm_source%3Da%2Eb". If encoding
						// throws, the assignment never happens and the link is used without a
						// referrer.
						deeplink += "&referrer=" + URLEncoder.encode(referrer, "UTF-8").replace(".", "%2E");
					} catch (Exception e) {
						print_debug( "inline_install: referrer encode failed " + e.getMessage() );
					}
				}

				print_debug( "inline_install: deeplink " + deeplink );

				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				// Pinning the store package keeps any other handler from taking the link; overlay
				// and callerId ride along as extras.
				marketIntent.setPackage("com.android.vending");
				marketIntent.setData(Uri.parse(deeplink));
				marketIntent.putExtra("overlay", isOverlay);
				marketIntent.putExtra("callerId", callerId);

				PackageManager packageManager = activity.getPackageManager();

				// Checking resolution first avoids an ActivityNotFoundException when the store app
				// is absent or disabled, and started then stays false.
				if (marketIntent.resolveActivity(packageManager) != null) {
					try {
						print_debug( "inline_install: data string: " + marketIntent.getDataString() );
						activity.startActivityForResult(marketIntent, 0);
						started = true;
					} catch (Exception e) {
						print_debug( "inline_install: launch failed " + e.getMessage() );
					}

				} else {
					print_debug( "inline_install attempt failed" );
				}
			}
			// A true result means only that the store activity was started, not that anything was
			// installed.
			L.pushBoolean(started);
			return 1;
		}

	}

	private class init implements NamedJavaFunction {

		@Override
		public String getName() {
			return "init";
		}

		@Override
		public int invoke(LuaState L) {
			print_debug(  "init" );
			// Always returns true and performs no setup.
			L.pushBoolean(true);
			return 1;
		}
	}

	private class get_installed_apps implements NamedJavaFunction {

		@Override
		public String getName() {
			return "get_installed_apps";
		}

		@Override
		public int invoke(LuaState L) {
			Hashtable<Object, Object> _map = new Hashtable<>();

			// No package is set, so every app declaring the action matches, including this app if
			// it declares it.
			Intent marketIntent = new Intent(intent_action);
			marketIntent.addCategory(Intent.CATEGORY_DEFAULT);

			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

			if (activity == null) {
				print_debug(  "No activity" );
			} else {

				PackageManager packageManager = activity.getPackageManager();

				List<ResolveInfo> appList = packageManager.queryIntentActivities(marketIntent, PackageManager.MATCH_DEFAULT_ONLY);

				for (ResolveInfo resolveInfo : appList) {
					String packageName = resolveInfo.activityInfo.packageName;
					CharSequence appName = resolveInfo.loadLabel(packageManager);
					print_debug(  "Found app: " + appName + " (" + packageName + ")" );
					// Keys 1, 2, 3 and so on turn the Hashtable into a Lua array once it is
					// pushed; for example two matches give {[1]=pkgA,[2]=pkgB} in query order.
					// With no activity, an empty table is returned.
					_map.put(_map.size() + 1, packageName);
				}
			}

			CoronaLua.pushHashtable(L, _map);

			return 1;
		}
	}

	private class get_install_referrer implements NamedJavaFunction {

		@Override
		public String getName() {
			return "get_install_referrer";
		}

		@Override
		public int invoke(LuaState L) {
			print_debug(  "get_install_referrer" );

			lua_utils.lua_params lp = new lua_utils.lua_params(L, 1);

			// The listener is optional; without one, the referrer is still fetched but only
			// logged.
			Integer listener = lp.get_function_ref("listener");

			lua_utils.lua_listener ll = null;

			if (listener != null) {
				ll = new lua_utils.lua_listener(listener, "crosspromo_event");
				ll.add_event_param("action", "get_install_referrer");
			}

			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

			if (activity == null) {
				print_debug(  "No activity" );
			} else {

				InstallReferrerClient referrerClient;

				// An effectively final copy, so the anonymous callback can capture it.
				lua_utils.lua_listener finalLl = ll;
				referrerClient = InstallReferrerClient.newBuilder(activity).build();
				// The connection completes asynchronously. The Lua call returns nothing at once,
				// and the results arrive through the listener when setup finishes.
				referrerClient.startConnection(new InstallReferrerStateListener() {
					@Override
					public void onInstallReferrerSetupFinished(int responseCode) {
						// Response codes not listed here add no error parameter, so the listener
						// still gets an event carrying only the action.
						switch (responseCode) {
							case InstallReferrerClient.InstallReferrerResponse.OK:
								print_debug(  "InstallReferrerResponse: OK" );
								ReferrerDetails response = null;
								try {
									response = referrerClient.getInstallReferrer();

									String referrerUrl = response.getInstallReferrer();
									String appInstallVersion = response.getInstallVersion();
									long referrerClickTime = response.getReferrerClickTimestampSeconds();

									long appInstallTime = response.getInstallBeginTimestampSeconds();
									long serverClickTime = response.getReferrerClickTimestampServerSeconds();
									long serverInstallTime = response.getInstallBeginTimestampServerSeconds();

									print_debug(  "getInstallReferrer: ");
									print_debug(  "  referrerUrl: " + referrerUrl );
									print_debug(  "  appInstallVersion: " + appInstallVersion );
									print_debug(  "  referrerClickTime: " + referrerClickTime );
									print_debug(  "  appInstallTime: " + appInstallTime );
									print_debug(  "  serverClickTime: " + serverClickTime );
									print_debug(  "  serverInstallTime: " + serverInstallTime );

									if (finalLl != null) {
										// Null strings are sent as the text "null", while the
										// timestamps go through as plain numbers.
										finalLl.add_event_param("referrerUrl", referrerUrl == null ? "null" : referrerUrl);
										finalLl.add_event_param("appInstallVersion", appInstallVersion == null ? "null" : appInstallVersion);
										finalLl.add_event_param("referrerClickTime", referrerClickTime);
										finalLl.add_event_param("appInstallTime", appInstallTime);
										finalLl.add_event_param("serverClickTime", serverClickTime);
										finalLl.add_event_param("serverInstallTime", serverInstallTime);
									}
								} catch (RemoteException e) {
									print_debug(  "Error getting install referrer: " + e.getMessage() );
									e.printStackTrace();
									if (finalLl != null) {
										finalLl.add_event_param("error", "RESPONSE_EXCEPTION");
										finalLl.add_event_param("info", e.getMessage());
									}
								}

								break;
							case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
								print_debug(  "InstallReferrerResponse: FEATURE_NOT_SUPPORTED" );
								if (finalLl != null)
									finalLl.add_event_param("error", "FEATURE_NOT_SUPPORTED");
								break;
							case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
								print_debug(  "InstallReferrerResponse: SERVICE_UNAVAILABLE" );
								if (finalLl != null)
									finalLl.add_event_param("error", "SERVICE_UNAVAILABLE");
								break;
						}

						// The event is dispatched once per setup callback whatever the outcome,
						// and the connection is then closed because only a single read is needed.
						if (finalLl != null)
							finalLl.dispatch();
						referrerClient.endConnection();
					}

					@Override
					public void onInstallReferrerServiceDisconnected() {
						// No event is dispatched here, so a disconnect alone never reaches the Lua
						// listener.
						print_debug(  "onInstallReferrerServiceDisconnected" );
					}
				});
			}
			return 0;
		}
	}
}
