package plugin.cydenia.nativeutils;

import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.provider.Settings;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.cydenia.utils.BL_Events;
import com.cydenia.utils.lua_utils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Implements the Lua interface for a Corona plugin.
 */
@SuppressWarnings("WeakerAccess")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
    /**
     * Lua registry reference for a listener; -1 means no reference is held. Nothing shown assigns
     * any other value.
     */
    private int fListener;
    /**
     * Last advertising id found, shared by every instance. It stays null until a lookup succeeds.
     * Both the background task and getAdvertisingId write it.
     */
    private static String GAID;
    private static final String PLUGIN_VERSION = "plugin.cydenia.nativeutils 1.07";
    private static final String TAG = "plugin.nativeutils 1.07";
    /**
     * A static flag, so SetDebugMode affects logging for every instance and every background task.
     */
    private static boolean debug_mode = false;

    private static void print_debug(String s) {
        if(debug_mode) System.out.println(TAG+": " + s);
    }

    public LuaLoader() {
        fListener = -1;
        CoronaEnvironment.addRuntimeListener(this);
    }

    /**
     * Called when this plugin is being loaded via the Lua require() function.
     *
     * @param L Reference to the Lua state that the require() function was called from.
     * @return Returns the number of values that the require() function will return.
     * <p>
     * Expected to return 1, the library that the require() function is loading.
     */
    @Override
    public int invoke(LuaState L) {
        // Register this plugin into Lua with the following functions.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
                new SetDebugMode(),
                new getAdvertisingId(),
                new requestAdvertisingId_async(),
                new getStoredAdvertisingId(),
                new get_random_UUID(),
                new isPackageInstalled(),
                new get_android_id(),
                new get_appsetid()
        };
        // require() passes the module name as argument 1, so the library is registered under the
        // name it was required by.
        String libName = L.toString(1);
        // register leaves the library table on the Lua stack, which is the one value the return
        // below hands back.
        L.register(libName, luaFunctions);

        // Returning 1 indicates that the Lua require() function will return the above Lua library.
        return 1;
    }

    @Override
    public void onLoaded(CoronaRuntime runtime) {
        print_debug("onLoaded");
    }

    @Override
    public void onStarted(CoronaRuntime runtime) {
        print_debug("onStarted");
    }

    @Override
    public void onSuspended(CoronaRuntime runtime) {
        print_debug("onSuspended");
    }

    @Override
    public void onResumed(CoronaRuntime runtime) {
        print_debug("onResumed");
    }

    @Override
    public void onExiting(CoronaRuntime runtime) {
        print_debug("onExiting");
        // Remove the Lua listener reference.
        CoronaLua.deleteRef(runtime.getLuaState(), fListener);
        // Resetting to -1 leaves no stale registry index behind after the runtime exits.
        fListener = -1;
    }

    /**
     * Computes the MD5 hash of a string.
     *
     * @param input String to be hashed.
     * @return Returns the lowercase hexadecimal MD5 digest, or an empty string if MD5 is unavailable.
     */
    private String md5(String input) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII input hashes according to
            // that charset.
            md.update(input.getBytes());
            byte[] digest = md.digest();
            StringBuffer result = new StringBuffer();

            // Append each byte into the string buffer.
            int value = 0;
            String hex;
            for (int i = 0; i < digest.length; i++) {
                // Masking turns a signed byte into 0..255. For example, byte -1 becomes 255 and
                // prints as "ff" rather than a negative value.
                value = digest[i] & 0xFF;
                hex = Integer.toHexString(value);
                // toHexString drops leading zeros. Byte 0x0A gives "a", and padding makes it "0a",
                // so the 16 digest bytes always produce exactly 32 hex characters.
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                result.append(hex);
            }
            return result.toString();
        }
        catch (NoSuchAlgorithmException e) {
            print_debug("Can't generate md5 hash");
        }
        return "";
    }

    // [Lua] plugin.cydenia.nativeutils.SetDebugMode(mode)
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
         *
         * @param luaState Reference to the Lua state.
         *                 Needed to retrieve the Lua function's parameters and to return values back to Lua.
         * @return Returns the number of values to be returned by the Lua function.
         */
        @Override
        public int invoke(LuaState luaState) {
            // The argument is required; a missing or non-boolean value raises a Lua error instead
            // of defaulting.
            debug_mode = luaState.checkBoolean(1);
            return 0;
        }
    }

    // [Lua] plugin.cydenia.nativeutils.isPackageInstalled(package)
    private class isPackageInstalled implements NamedJavaFunction {
        /**
         * Gets the name of the Lua function as it would appear in the Lua script.
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "isPackageInstalled";
        }

        /**
         * This method is called when the Lua function is called.
         *
         * @param luaState Reference to the Lua state.
         *                 Needed to retrieve the Lua function's parameters and to return values back to Lua.
         * @return Returns the number of values to be returned by the Lua function.
         */
        @Override
        public int invoke(LuaState luaState) {
            boolean isInstalled = false;
            // A missing argument defaults to "", which skips the lookup and reports false.
            String pname = luaState.checkString(1,"");
            if(!pname.equals("")){
                CoronaActivity activity_ci = CoronaEnvironment.getCoronaActivity();
                if (activity_ci == null) {
                    print_debug("No activity");
                } else {
                    PackageManager pm = activity_ci.getPackageManager();
                    try {
                        // Only the presence of a NameNotFoundException matters; the returned info
                        // is discarded. Packages the platform's visibility rules hide from this
                        // app also throw it and read as not installed.
                        pm.getPackageInfo(pname, PackageManager.GET_META_DATA);
                        isInstalled = true;
                    } catch (PackageManager.NameNotFoundException e){
                        isInstalled = false;
                    }
                }
            }

            luaState.pushBoolean(isInstalled);
            return 1;
        }
    }

    // [Lua] plugin.cydenia.nativeutils.get_appsetid(params)
    private class get_appsetid implements NamedJavaFunction {
        /**
         * Gets the name of the Lua function as it would appear in the Lua script.
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "get_appsetid";
        }

        /**
         * This method is called when the Lua function is called.
         *
         * @param luaState Reference to the Lua state.
         *                 Needed to retrieve the Lua function's parameters and to return values back to Lua.
         * @return Returns the number of values to be returned by the Lua function.
         */
        @Override
        public int invoke(LuaState luaState) {
            // Argument 1 is a params table; its optional "listener" function is the only field
            // read.
            lua_utils.lua_params lua_params = new lua_utils.lua_params(luaState,1);
            Integer listener_ref = lua_params.get_function_ref("listener");
            // Without a listener, the App Set id is only logged and never reaches Lua.
            final lua_utils.lua_listener listener = (listener_ref != null) ? new lua_utils.lua_listener(listener_ref,"native_utils_event") : null;
            AppSet.getClient(CoronaEnvironment.getApplicationContext())
                    .getAppSetIdInfo()
                    .addOnSuccessListener(appSetIdInfo -> {
                        // Scope values other than the two known constants keep the name
                        // "SCOPE_UNKNOWN", but the raw number is still sent.
                        int scope = appSetIdInfo.getScope();
                        String scope_name = "SCOPE_UNKNOWN";
                        switch (scope) {
                            case AppSetIdInfo.SCOPE_APP:
                                scope_name = "SCOPE_APP";
                                break;
                            case AppSetIdInfo.SCOPE_DEVELOPER:
                                scope_name = "SCOPE_DEVELOPER";
                                break;
                        }
                        String appSetId = appSetIdInfo.getId();
                        print_debug("AppSetID scope: "+scope+ " ("+scope_name+")");
                        print_debug("AppSetID: "+ appSetId);
                        if(listener!=null){
                            listener.add_event_param("appset_id", appSetId);
                            listener.add_event_param("scope", scope);
                            listener.add_event_param("scope_name", scope_name);
                            // The event is named "native_utils_event". Results arrive after invoke
                            // has already returned 0 values.
                            listener.dispatch();
                        }
                    })
                    .addOnFailureListener(e -> {
                        print_debug("AppSetID error: " + e.getMessage());
                        if(listener!=null){
                            listener.add_event_param("error", String.valueOf(e.getMessage()));
                            listener.dispatch();
                        }
                    });
            // Returns nothing synchronously; the id is delivered only through the listener.
            return 0;
        }
    }

    private class get_android_id implements NamedJavaFunction {
        /**
         * Gets the name of the Lua function as it would appear in the Lua script.
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "get_android_id";
        }

        /**
         * This method is called when the Lua function is called.
         *
         * @param luaState Reference to the Lua state.
         *                 Needed to retrieve the Lua function's parameters and to return values back to Lua.
         * @return Returns the number of values to be returned by the Lua function.
         */
        @Override
        public int invoke(LuaState luaState) {
            // Argument 1 is optional and defaults to false, which returns the raw ANDROID_ID.
            boolean format_mode = luaState.checkBoolean(1, false);
            String deviceId = "";
            CoronaActivity activity_ci = CoronaEnvironment.getCoronaActivity();
            if (activity_ci == null) {
                print_debug("No activity");
            } else {
                deviceId = Settings.Secure.getString(activity_ci.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                if(format_mode){
                    // Formatted mode returns the MD5 of the id as 32 uppercase hex characters, or
                    // "" if MD5 is unavailable.
                    deviceId = md5(deviceId).toUpperCase();
                }

                print_debug("Device id: "+deviceId);
            }

            // Always pushes one string; it is "" when there is no activity.
            luaState.pushString(deviceId);
            return 1;
        }
    }

    private class get_random_UUID implements NamedJavaFunction {
        /**
         * Gets the name of the Lua function as it would appear in the Lua script.
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "get_random_UUID";
        }

        /**
         * This method is called when the Lua function is called.
         *
         * @param luaState Reference to the Lua state.
         *                 Needed to retrieve the Lua function's parameters and to return values back to Lua.
         * @return Returns the number of values to be returned by the Lua function.
         */
        @Override
        public int invoke(LuaState luaState) {
            print_debug("get_random_UUID");

            String uuid = null;
            try {
                // Produces a random 36-character UUID in 8-4-4-4-12 form.
                uuid = UUID.randomUUID().toString();
                print_debug("random UUID: "+ uuid);
            }
            catch(Exception e){
                print_debug("Exception: "+e.getLocalizedMessage());
            }

            if(uuid!=null) {
                luaState.pushString(uuid);
                return 1;
            }
            // On an exception, Lua receives no value (nil).
            return 0;
        }
    }

    /**
     * doInBackground runs off the main thread, as getAdvertisingIdInfo requires. onPostExecute
     * runs on the UI thread and sends the result to Lua.
     */
    private static class GetGAIDTask extends AsyncTask<String, Integer, String> {
        protected String doInBackground(String... a) {
            print_debug("GAID request started in background");

            String id = null;
            CoronaActivity activity_ci = CoronaEnvironment.getCoronaActivity();
            if (activity_ci == null) {
                print_debug("No activity");
                return null;
            } else {
                try {
                    // Called on the main thread, this throws the IllegalStateException caught
                    // below. Any caught failure leaves id null so the settings fallback is tried.
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity_ci);

                    // When the user limits ad tracking, no id is taken from Play Services, and the
                    // settings fallback is consulted next.
                    if (adInfo.isLimitAdTrackingEnabled()) {
                        print_debug("Advertising Id for Google Play DISABLED by USER");
                    } else {
                        id = adInfo.getId();
                        print_debug("Advertising Id for Google Play: " + id);
                    }

                } catch (IOException exception) {
                    print_debug("IOException: connection to Google Play Services failed.");
                } catch (IllegalStateException exception) {
                    print_debug("IllegalStateException: method was called on the main thread.");
                } catch (GooglePlayServicesRepairableException exception) {
                    print_debug("GooglePlayServicesRepairableException: recoverable error connecting to Google Play Services");
                } catch (GooglePlayServicesNotAvailableException exception) {
                    print_debug("GooglePlayServicesNotAvailableException: Google Play is not installed on this device.");
                } catch (NullPointerException exception) {
                    print_debug("NullPointerException: " + exception.getLocalizedMessage());
                }
            }

            //try for amazon fire os
            if(id==null) {
                try {
                    ContentResolver cr = activity_ci.getContentResolver();
                    // getInt without a default throws when the setting is absent; the catch below
                    // then leaves id null. A value of 0 means tracking is not limited.
                    boolean tracking_allowed = Settings.Secure.getInt(cr, "limit_ad_tracking") == 0;

                    if (tracking_allowed) {
                        id = Settings.Secure.getString(activity_ci.getContentResolver(), "advertising_id");
                        print_debug("Advertising Id for Amazon Fire: " + id);
                    } else {
                        print_debug("Advertising Id for Amazon Fire DISABLED by USER");
                    }

                }catch(Exception fe){
                    print_debug("Exception (fire): " + fe.getLocalizedMessage());
                }
            }


            return id;
        }

        protected void onPostExecute(String id) {

            if(id!=null){
                // The id is cached before dispatch, so a handler calling getStoredAdvertisingId
                // already sees the new value.
                LuaLoader.GAID = id;
                //dispatch to LUA
                Map<String, String> event = new HashMap<>();
                event.put( "gaid", id);
                // Success and failure share the event name "AdvertisingIdEvent"; a handler tells
                // them apart by the "gaid" or "error" field.
                BL_Events.sendRuntimeEvent("AdvertisingIdEvent", event);

            } else {
                //dispatch error to LUA
                Map<String, String> event = new HashMap<>();
                event.put( "error", "can not retrieve advertising id");
                BL_Events.sendRuntimeEvent("AdvertisingIdEvent", event);
            }

        }
    }

    private class getStoredAdvertisingId implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getStoredAdvertisingId";
        }

        /**
         * This method is called when the Lua function is called.
         *
         * @param luaState Reference to the Lua state.
         *                 Needed to retrieve the Lua function's parameters and to return values back to Lua.
         * @return Returns the number of values to be returned by the Lua function.
         */
        @Override
        public int invoke(LuaState luaState) {
            print_debug("getStoredAdvertisingId");

            // Returns nil until a lookup has succeeded; this never starts a lookup.
            if(GAID!=null) {
                luaState.pushString(GAID);
                return 1;
            }
            return 0;
        }
    }

    private class requestAdvertisingId_async implements NamedJavaFunction {
        @Override
        public String getName() {
            return "requestAdvertisingId_async";
        }

        /**
         * This method is called when the Lua function is called.
         *
         * @param luaState Reference to the Lua state.
         *                 Needed to retrieve the Lua function's parameters and to return values back to Lua.
         * @return Returns the number of values to be returned by the Lua function.
         */
        @Override
        public int invoke(LuaState luaState) {
            print_debug("requestAdvertisingId_async");

            CoronaActivity activity_ci = CoronaEnvironment.getCoronaActivity();
            if (activity_ci == null) {
                print_debug("No activity");
            } else {
                // The task is created and started on the UI thread, where AsyncTask expects
                // execute() to be called.
                activity_ci.runOnUiThread(new Runnable() {
                    public void run() {
                        new GetGAIDTask().execute();
                    }
                });
            }

            // Returns true even when there is no activity. In that case no task starts and no
            // AdvertisingIdEvent is sent.
            luaState.pushBoolean(true);
            return 1;
        }
    }

    private class getAdvertisingId implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getAdvertisingId";
        }

        /**
         * This method is called when the Lua function is called.
         *
         * @param luaState Reference to the Lua state.
         *                 Needed to retrieve the Lua function's parameters and to return values back to Lua.
         * @return Returns the number of values to be returned by the Lua function.
         */
        @Override
        public int invoke(LuaState luaState) {
            print_debug("getAdvertisingId");

            String id = null;
            CoronaActivity activity_ci = CoronaEnvironment.getCoronaActivity();
            if (activity_ci == null) {
                print_debug("No activity");
            } else {
                try {
                    // This lookup blocks the calling thread. The IllegalStateException catch
                    // covers a call made on the main thread.
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity_ci);

                    if (adInfo.isLimitAdTrackingEnabled()) {
                        print_debug("Advertising Id for Google Play DISABLED by USER");
                    } else {
                        id = adInfo.getId();
                        print_debug("Advertising Id for Google Play: " + id);
                        // Only the Play Services id is cached. An id found by the settings
                        // fallback is returned but not stored in GAID.
                        LuaLoader.GAID = id;
                    }

                } catch (IOException exception) {
                    print_debug("IOException: connection to Google Play Services failed.");
                } catch (IllegalStateException exception) {
                    print_debug("IllegalStateException: method was called on the main thread.");
                } catch (GooglePlayServicesRepairableException exception) {
                    print_debug("GooglePlayServicesRepairableException: recoverable error connecting to Google Play Services");
                } catch (GooglePlayServicesNotAvailableException exception) {
                    print_debug("GooglePlayServicesNotAvailableException: Google Play is not installed on this device.");
                } catch (NullPointerException exception) {
                    print_debug("NullPointerException: " + exception.getLocalizedMessage());
                }

                //try for amazon fire os
                if(id==null) {
                    try {
                        ContentResolver cr = activity_ci.getContentResolver();
                        // Same settings fallback as the background task. A missing setting throws,
                        // is caught, and leaves id null.
                        boolean tracking_allowed = Settings.Secure.getInt(cr, "limit_ad_tracking") == 0;

                        if (tracking_allowed) {
                            id = Settings.Secure.getString(activity_ci.getContentResolver(), "advertising_id");
                            print_debug("Advertising Id for Amazon Fire: " + id);
                        } else {
                            print_debug("Advertising Id for Amazon Fire DISABLED by USER");
                        }

                    }catch(Exception fe){
                        print_debug("Exception (fire): " + fe.getLocalizedMessage());
                    }
                }

            }

            if(id!=null) {
                luaState.pushString(id);
            } else {
                // Always returns exactly one string. This constant is returned when there is no
                // activity or both lookups find nothing.
                luaState.pushString("00000000-0000-0000-0000-000000000000");
            }
            return 1;
        }
    }

}
