/*
 * Exposes Firebase Analytics, Crashlytics, Remote Config, Installations and consent-mode calls to
 * Lua as a Corona plugin library. Lua's require() reaches invoke, which registers one
 * NamedJavaFunction inner class per Lua function; each reads its arguments from the Lua stack and
 * calls the matching Firebase API. The inner classes share the outer instance's state: the
 * analytics and remote config handles set by init and init_remote_config, the debug_mode flag that
 * gates logging and the test crash, a chained settings task, and an accumulated consent map. init
 * must run before the analytics logging functions and init_remote_config before the remote config
 * ones, and SetDebugMode must come before init_remote_config for its short fetch interval to
 * apply. Asynchronous results come back through runtime events and optional Lua callbacks.
 */
package plugin.firebaseAnalytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.cydenia.utils.BL_Events;
import com.cydenia.utils.lua_utils;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigInfo;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Lua-facing plugin object: the instance registered by require() holds all shared state, and each
 * nested NamedJavaFunction class reads and writes that state through this outer instance. It also
 * receives runtime lifecycle calls, of which only onExiting does any work.
 */
@SuppressWarnings({"unused", "UnusedParameters", "UnusedAssignment"})
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
    // Set once by init and reused afterwards; LogEvent, LogEvent_typed, LogScreen and
    // SetUserProperties call it directly, so init has to run before them.
    private FirebaseAnalytics mFirebaseAnalytics;
    // Set once by init_remote_config; every remote config function checks it for null and reports
    // that remote config is not initialised instead of calling Firebase.
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    // The last remote config settings change, so that a later one is applied after it.
    private Task<Void> remote_config_settings_task = Tasks.forResult(null);
    // Read at call time by print_debug, bundle2string, print_map, testForcedCrash and
    // init_remote_config, so SetDebugMode changes logging at once but affects remote config
    // settings only if it is called before init_remote_config.
    private boolean debug_mode = false;

    // Reported in init's debug message and folded into every debug line through TAG_VER.
    private static final String version = "1.15";
    private static final String TAG = "plugin.firebase";
    private static final String TAG_VER = "plugin.firebase " + version;

    // Consent choices kept across calls: deny_consent_mode_v2 fills all four types,
    // set_consent_mode_v2 overwrites only the ones it is given, and the whole map is sent to
    // Firebase each time. As an EnumMap it iterates in ConsentType declaration order, which is the
    // order get_consent_mode_v2 builds its table in.
    private Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentModeMap = new EnumMap<>(FirebaseAnalytics.ConsentType.class);

    /**
     * Lua registry reference to a listener, released when the runtime exits.
     */
    private int fListener;

    /**
     * Creates a new Lua interface to this plugin.
     */
    @SuppressWarnings("unused")
    public LuaLoader() {
        // Initialize member variables.
        fListener = -1;

        // Registering here is what makes the runtime call onExiting on this instance later.
        CoronaEnvironment.addRuntimeListener(this);
    }

    // Logs under TAG only while debug_mode is on, prefixing TAG_VER so each line carries the
    // plugin version, for example "plugin.firebase 1.15: fetch_remote_config".
    private void print_debug(String message) {
        if (debug_mode) {
            Log.d(TAG, TAG_VER + ": " + message);
        }
    }

    // Formats a Bundle as one "key => value" line per entry for LogEvent_typed's debug output.
    // Returns null when debug is off, so no string is built for a line that would not be written;
    // a null bundle also yields null.
    private String bundle2string(Bundle bundle) {
        if (!debug_mode) return null;

        String string = "Bundle {";
        if (bundle == null) {
            return null;
        } else {
            string += "\n";
            for (String key : bundle.keySet()) {
                string += " " + key + " => " + bundle.get(key) + ";\n";
            }
        }
        string += "}";
        return string;
    }

    // Logs each entry of a remote config defaults map on its own line while debugging; does
    // nothing when debug is off or the map is null.
    private void print_map(Map<String, Object> map) {
        if (!debug_mode) return;

        if (map == null) {
            return;
        } else {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                print_debug(entry.getKey() + ": " + entry.getValue().toString());
            }
        }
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
                new init(),
                new LogEvent(),
                new SetUserProperties(),
                new LogScreen(),
                new LogError(),
                new SetDebugMode(),
                new testForcedCrash(),
                new LogEvent_typed(),
                new SetMessage(),
                new SetKeyValue(),

                new init_remote_config(),
                new fetch_remote_config(),
                new remote_config_fetch_only(),
                new set_remote_config_cache_expiration(),
                new get_remote_config_value(),
                new get_remote_config_all_values(),
                new set_remote_config_defaults(),
                new activate_last_fetched_remote_config(),

                new get_firebase_installation_id(),
                new get_firebase_installation_auth_token(),

                new deny_consent_mode_v2(),
                new set_consent_mode_v2(),
                new get_consent_mode_v2(),
        };

        // Register the functions as a library.
        String libName = L.toString(1);
        // The library name is the first argument require() passes, and each function's Lua name
        // comes from its getName, so changing a getName string changes the Lua API.
        L.register(libName, luaFunctions);

        // Returning 1 indicates that the Lua require() function will return the above Lua library
        return 1;
    }

    /**
     * Called after the Corona runtime has been initialized and is running.
     *
     * @param runtime Reference to the CoronaRuntime object that has just been loaded/initialized.
     */
    @Override
    public void onLoaded(CoronaRuntime runtime) {
        // Nothing to do here for this plugin.
    }

    /**
     * Called just after the Corona runtime has been resumed.
     *
     * @param runtime Reference to the CoronaRuntime object that has just been resumed.
     */
    @Override
    public void onResumed(CoronaRuntime runtime) {
        // Nothing to do here for this plugin.
    }

    /**
     * Called just after the Corona runtime has been suspended.
     *
     * @param runtime Reference to the CoronaRuntime object that has just been suspended.
     */
    @Override
    public void onSuspended(CoronaRuntime runtime) {
        // Nothing to do here for this plugin.
    }

    /**
     * Called just before the Corona runtime terminates.
     *
     * @param runtime Reference to the CoronaRuntime object that is being terminated.
     */
    @Override
    public void onExiting(CoronaRuntime runtime) {
        // Remove the Lua listener reference.
        CoronaLua.deleteRef(runtime.getLuaState(), fListener);
        // Puts the field back to the no-reference marker the constructor set.
        fListener = -1;
    }

    // [Lua] init() creates the analytics handle on the first call only; later calls keep that
    // handle, log that it exists, and still return true.
    @SuppressWarnings("WeakerAccess")
    private class init implements NamedJavaFunction {

        @Override
        public String getName() {
            return "init";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("init plugin.firebaseAnalytics v: " + version);
            if (mFirebaseAnalytics == null) {
                print_debug("initialise Firebase analytics");

                // The application context is used, so the handle does not depend on whichever
                // activity is current.
                Context context = CoronaEnvironment.getApplicationContext();
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            } else {
                print_debug("Firebase analytics already initialised");
            }

            // Always true, so Lua cannot tell a first init from a repeated one.
            L.pushBoolean(true);
            return 1;
        }
    }

    // Turns a stack value into text for LogEvent keys and values. Numbers go through toNumber and
    // so print as Java doubles, e.g. a key of 1 becomes "1.0" and a value of 5 becomes "5.0"; any
    // other type goes through toString.
    private static String getStringFrom(LuaState L, int index) {
        switch (L.type(index)) {
            case NUMBER:            // lua number, convert to double
                return String.valueOf(L.toNumber(index));
            default:                // anything else, treat as string
                return L.toString(index);
        }
    }

    // [Lua] LogEvent( name, params )
    private class LogEvent implements NamedJavaFunction {
        @Override
        public String getName() {
            return "LogEvent";
        }

        @Override
        public int invoke(LuaState L) {
            // The event name comes from checkString, which reports a bad argument as an error
            // instead of returning; argument 2 is walked as the parameter table.
            String eventName = L.checkString(1);

            if (eventName != null) {
                Bundle params = new Bundle();
                // pushNil seeds the next() walk; each pass leaves the key at -2 and the value at
                // -1, and the pop(1) at the end removes only the value so the key is still there
                // for the following next().
                L.pushNil();
                while (L.next(2)) {
                    boolean is_number_value = false;
                    boolean is_boolean_value = false;
                    boolean is_string_value = false;
                    boolean boolNum = false;
                    double myNum = 0.0;
                    long intNum = 0;

                    String key = getStringFrom(L, -2);
                    String value2 = getStringFrom(L, -1);
                    boolean value = false;

                    // Booleans are tested before numbers. isNumber is also true for strings that
                    // convert to numbers, so a value such as "42" goes down the number path and is
                    // stored as the double 42.0 rather than as a string.
                    if (L.isBoolean(-1)) {
                        value = L.checkBoolean(-1);
                        is_boolean_value = true;
                    } else if (L.isNumber(-1)) {
                        // Only the level parameter of the level_up event is stored as a long:
                        // LogEvent("level_up", {level = 3}) puts 3L, while {score = 3} on any
                        // event puts 3.0 as a double.
                        if (eventName.equals(FirebaseAnalytics.Event.LEVEL_UP) && key != null && key.equals(FirebaseAnalytics.Param.LEVEL)) {
                            intNum = L.checkInteger(-1);
                            boolNum = true;
                            is_number_value = true;
                        } else {
                            myNum = L.checkNumber(-1);
                            boolNum = true;
                        }
                    } else {
                        is_string_value = true;
                    }
                    // Diagnostic only: value2 is the text form, value the boolean form, and intNum
                    // and myNum the numeric forms read for this entry.
                    print_debug("key " + key + " value1 " + value2 + " value2 " + value + " isnum " + boolNum + " myNum " + myNum + " intNum " + intNum);

                    // Exactly one put is chosen per entry: long for the level case, string for
                    // non-boolean, non-number values with text, boolean for booleans, and double
                    // for every other number. Entries with a null key, or a value whose text form
                    // is null, are left out.
                    if (key != null) {
                        if (is_number_value) {
                            print_debug(key + ": (integer)" + intNum);
                            params.putLong(key, intNum);
                        } else if (value2 != null && is_string_value && !boolNum) {
                            print_debug(key + ": (string)" + value2);
                            params.putString(key, value2);
                        } else if (is_boolean_value && !boolNum) {
                            print_debug(key + ": (boolean)" + value);
                            params.putBoolean(key, value);
                        } else if (boolNum) {
                            print_debug(key + ": (number)" + myNum);
                            params.putDouble(key, myNum);
                        }
                    }
                    L.pop(1);
                }
                // The whole table becomes one event; an empty table logs the event with no
                // parameters. Needs init to have set mFirebaseAnalytics.
                mFirebaseAnalytics.logEvent(eventName, params);
            }
            return 0;
        }
    }

    // [Lua] LogEvent_typed( name, params )
    private class LogEvent_typed implements NamedJavaFunction {
        @Override
        public String getName() {
            return "LogEvent_typed";
        }

        @Override
        public int invoke(LuaState L) {
            // Unlike LogEvent, values are typed by their own Lua type or by an explicit kind in a
            // nested table, and entries with non-string keys are skipped.
            String eventName = L.checkString(1);

            if (eventName != null) {
                try {
                    Bundle params = new Bundle();
                    // A non-table second argument makes checkType throw; the catch at the end only
                    // prints the trace, so no event is logged and Lua sees no error.
                    L.checkType(2, LuaType.TABLE);
                    L.pushNil();
                    while (L.next(2)) {
                        // Only string keys are used; any other key type is skipped with a debug
                        // note and its value popped as usual.
                        if (L.type(-2).equals(LuaType.STRING)) {
                            String string_key = L.toString(-2);
                            // Plain values map by Lua type: boolean, string, and number, which is
                            // always stored as a double (7 becomes 7.0). Other types reach default
                            // and are dropped without a message.
                            switch (L.type(-1)) {
                                case BOOLEAN:
                                    boolean bool_value = L.toBoolean(-1);
                                    params.putBoolean(string_key, bool_value);
                                    break;
                                case STRING:
                                    String string_value = L.toString(-1);
                                    params.putString(string_key, string_value);
                                    break;
                                case NUMBER:
                                    params.putDouble(string_key, L.toNumber(-1));
                                    break;
                                case TABLE:
                                    // table values should contain the actual type name and the value, i.e.
                                    // {value = "valueString", kind = "string"}
                                    String value_type = null;
                                    // Reads kind from the nested table, which is still at -1, then
                                    // pops it so the nested table is back at -1 before value is
                                    // read. A missing or non-string kind skips the entry.
                                    L.getField(-1, "kind");
                                    if (L.type(-1).equals(LuaType.STRING)) {
                                        value_type = L.toString(-1);
                                    }
                                    L.pop(1);
                                    if (value_type == null) {
                                        print_debug("parameter type not specified, skipping entry: " + string_key);
                                        break;
                                    }

                                    // value is pushed above the nested table and popped after the
                                    // switch whatever the kind, so the stack is back to key and
                                    // nested table before the outer pop.
                                    L.getField(-1, "value");
                                    LuaType lua_type = L.type(-1);
                                    if (lua_type.equals(LuaType.NIL)) {
                                        print_debug("parameter value not specified, skipping entry: " + string_key);
                                    } else {
                                        // kind must agree with the value's exact Lua type: {coins
                                        // = {kind = "integer", value = 12}} stores the long 12,
                                        // {coins = {kind = "integer", value = "12"}} is skipped as
                                        // a mismatch, and an unknown kind such as "float" is
                                        // skipped too.
                                        switch (value_type) {
                                            case "string":
                                                if (lua_type.equals(LuaType.STRING)) {
                                                    String string_entry = L.toString(-1);
                                                    params.putString(string_key, string_entry);
                                                    print_debug("log as string: " + string_key + " : " + string_entry);
                                                } else {
                                                    print_debug("actual type doesnt match specified type: " + value_type + " - skipping entry: " + string_key);
                                                }
                                                break;
                                            case "integer":
                                                if (lua_type.equals(LuaType.NUMBER)) {
                                                    long integer_entry = L.toInteger(-1);
                                                    params.putLong(string_key, integer_entry);
                                                    print_debug("log as integer: " + string_key + " : " + Long.toString(integer_entry));
                                                } else {
                                                    print_debug("actual type doesnt match specified type: " + value_type + " - skipping entry: " + string_key);
                                                }
                                                break;
                                            case "double":
                                                if (lua_type.equals(LuaType.NUMBER)) {
                                                    double double_entry = L.toNumber(-1);
                                                    params.putDouble(string_key, double_entry);
                                                    print_debug("log as double: " + string_key + " : " + Double.toString(double_entry));
                                                } else {
                                                    print_debug("actual type doesnt match specified type: " + value_type + " - skipping entry: " + string_key);
                                                }
                                                break;
                                            case "boolean":
                                                if (lua_type.equals(LuaType.BOOLEAN)) {
                                                    boolean boolean_entry = L.toBoolean(-1);
                                                    params.putBoolean(string_key, boolean_entry);
                                                    print_debug("log as boolean: " + string_key + " : " + Boolean.toString(boolean_entry));
                                                } else {
                                                    print_debug("actual type doesnt match specified type: " + value_type + " - skipping entry: " + string_key);
                                                }
                                                break;
                                            default:
                                                print_debug("bad parameter type, skipping entry (" + value_type + "): " + string_key);
                                                break;
                                        }
                                    }
                                    L.pop(1);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            print_debug("non string parameter name specified, skipping entry");
                        }
                        // Pops the value or nested table, leaving the key for the next call to
                        // next().
                        L.pop(1);
                    }
                    print_debug(bundle2string(params));
                    mFirebaseAnalytics.logEvent(eventName, params);
                } catch (Exception e) {
                    // Any exception ends the call quietly: the event is not logged and nothing is
                    // returned to Lua.
                    e.printStackTrace();
                }
            }
            return 0;
        }
    }

    // [Lua] LogScreen( screenName )
    private class LogScreen implements NamedJavaFunction {
        @Override
        public String getName() {
            return "LogScreen";
        }

        @Override
        public int invoke(LuaState L) {
            // name is captured by the Runnable below, so it has to stay effectively final.
            String name = L.checkString(1);

            if (name != null) {
                print_debug("Log screen: " + name);
                // Without a Corona activity the screen is not reported and the call returns no
                // values.
                final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
                if (activity == null)
                    return 0;

                // setCurrentScreen is given the activity and run on the UI thread, so this call
                // returns before the screen is recorded; null is passed as the screen class.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mFirebaseAnalytics.setCurrentScreen(activity, name, null);
                    }
                });
            }

            return 0;
        }
    }

    // [Lua] SetUserProperties( name, value )
    private class SetUserProperties implements NamedJavaFunction {
        @Override
        public String getName() {
            return "SetUserProperties";
        }

        @Override
        public int invoke(LuaState L) {
            // Both name and value are read with checkString; relies on init having set
            // mFirebaseAnalytics.
            mFirebaseAnalytics.setUserProperty(L.checkString(1), L.checkString(2));
            return 0;
        }
    }

    // [Lua] LogError( msg )
    private class LogError implements NamedJavaFunction {
        @Override
        public String getName() {
            return "LogError";
        }

        @Override
        public int invoke(LuaState L) {
            String msg = L.checkString(1);

            if (msg != null) {
                print_debug("Corona exception: " + msg);
                // Writes the message to the Crashlytics log and also records it as a non-fatal
                // exception. The Exception is created here, so its stack trace points at this
                // method rather than at the Lua code.
                FirebaseCrashlytics.getInstance().log(msg);
                FirebaseCrashlytics.getInstance().recordException(new Exception(msg));
            }

            return 0;
        }
    }

    // [Lua] SetDebugMode( flag )
    private class SetDebugMode implements NamedJavaFunction {
        @Override
        public String getName() {
            return "SetDebugMode";
        }

        @Override
        public int invoke(LuaState L) {
            // checkBoolean makes the flag argument required. Logging follows it at once, while the
            // five-second fetch interval depends on it only for an init_remote_config that runs
            // afterwards.
            debug_mode = L.checkBoolean(1);
            return 0;
        }
    }

    // [Lua] SetMessage( msg )
    private class SetMessage implements NamedJavaFunction {
        @Override
        public String getName() {
            return "SetMessage";
        }

        @Override
        public int invoke(LuaState L) {
            // A missing argument defaults to "", which is handled like an explicit empty string
            // and skipped.
            String msg = L.checkString(1, "");

            if (!msg.equals("")) {
                print_debug("Crashlytics SetMessage: " + msg);
                FirebaseCrashlytics.getInstance().log(msg);
            } else {
                print_debug("empty message");
            }

            return 0;
        }
    }

    // [Lua] SetKeyValue( key, value )
    private class SetKeyValue implements NamedJavaFunction {
        @Override
        public String getName() {
            return "SetKeyValue";
        }

        @Override
        public int invoke(LuaState L) {
            try {
                // An empty or missing key is skipped. Otherwise the value's Lua type picks the
                // setCustomKey overload, so any Lua number is stored as a double (5 becomes 5.0).
                String key = L.checkString(1, "");
                // Text form of the value, used only for the debug line after the switch; it stays
                // empty for unsupported types.
                String value_string = "";

                if (!key.equals("")) {
                    LuaType lua_type = L.type(2);

                    if (lua_type.equals(LuaType.NIL)) {
                        print_debug("value not specified for key: " + key);
                    } else {
                        switch (lua_type) {
                            case BOOLEAN:
                                boolean bool_value = L.toBoolean(2);
                                value_string = Boolean.valueOf(bool_value).toString();
                                FirebaseCrashlytics.getInstance().setCustomKey(key, bool_value);
                                break;
                            case STRING:
                                value_string = L.toString(2);
                                FirebaseCrashlytics.getInstance().setCustomKey(key, value_string);
                                break;
                            case NUMBER:
                                double double_value = L.toNumber(2);
                                value_string = Double.valueOf(double_value).toString();
                                FirebaseCrashlytics.getInstance().setCustomKey(key, double_value);
                                break;
                            default:
                                // Tables, functions and other types store nothing, yet the debug
                                // line below is still written with an empty value.
                                print_debug("bad value type, skipping key (" + lua_type.displayText() + "): " + key);
                                break;
                        }

                        print_debug("Crashlytics SetKeyValue: " + key + " = " + value_string);
                    }
                } else {
                    print_debug("empty key");
                }
            } catch (Exception e) {
                // Failures are printed and swallowed; Lua gets no values either way.
                e.printStackTrace();
            }
            return 0;
        }
    }

    // [Lua] testForcedCrash() throws a RuntimeException out of the Lua call to test crash
    // reporting, but only while debug mode is on; otherwise it returns no values.
    private class testForcedCrash implements NamedJavaFunction {
        @Override
        public String getName() {
            return "testForcedCrash";
        }

        @Override
        public int invoke(LuaState L) {
            if (debug_mode) {
                print_debug("Forced crash");
                throw new RuntimeException("Test Crash");
            }
            return 0;
        }
    }

    // [Lua] init_remote_config( fetch_timeout )
    @SuppressWarnings("WeakerAccess")
    private class init_remote_config implements NamedJavaFunction {

        @Override
        public String getName() {
            return "init_remote_config";
        }

        @Override
        public int invoke(LuaState L) {
            // Only the first call configures remote config; later calls ignore their argument and
            // just return true.
            if (mFirebaseRemoteConfig == null) {
                print_debug("init Firebase remote config");

                // Fetch timeout in seconds from argument 1, defaulting to 0; zero or negative
                // keeps the SDK default. A settings builder is only made when a timeout or debug
                // mode needs one.
                long fetch_timeout = L.checkInteger(1, 0);
                mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

                FirebaseRemoteConfigSettings.Builder remote_config_settings = null;
                if (fetch_timeout > 0) {
                    remote_config_settings = new FirebaseRemoteConfigSettings.Builder();
                    print_debug("Setting fetch timeout to: " + fetch_timeout + " seconds");
                    remote_config_settings.setFetchTimeoutInSeconds(fetch_timeout);
                } else {
                    print_debug("Fetch timeout not set, keeping default (60 seconds)");
                }

                // Debug mode lowers the minimum fetch interval to 5 seconds so repeated fetches
                // during testing reach the server; debug_mode must already be on when this runs.
                if (debug_mode) {
                    if (remote_config_settings == null) {
                        remote_config_settings = new FirebaseRemoteConfigSettings.Builder();
                    }
                    print_debug("Setting developer mode");
                    remote_config_settings.setMinimumFetchIntervalInSeconds(5);
                }

                if (remote_config_settings != null) {
                    print_debug("Apply config settings");
                    // The returned task is stored so set_remote_config_cache_expiration can chain
                    // its settings after these instead of applying them at the same time.
                    remote_config_settings_task = mFirebaseRemoteConfig.setConfigSettingsAsync(remote_config_settings.build());
                } else {
                    // Without a timeout or debug mode, remote_config_settings_task keeps its
                    // already completed starting value.
                    print_debug("Using default config settings");
                }
            } else {
                print_debug("Firebase remote config already initialised");
            }

            L.pushBoolean(true);
            return 1;
        }
    }

    // [Lua] set_remote_config_cache_expiration( seconds )
    private class set_remote_config_cache_expiration implements NamedJavaFunction {
        @Override
        public String getName() {
            return "set_remote_config_cache_expiration";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("set_remote_config_cache_expiration");
            if (mFirebaseRemoteConfig != null) {
                // Seconds from argument 1, default 0; captured for the continuation, which may run
                // after this call has returned.
                final long cache_expiration = L.checkInteger(1, 0);
                print_debug("Setting minimum fetch interval to: " + cache_expiration + " seconds");
                // Applied after the settings before it, keeping the fetch timeout in force.
                remote_config_settings_task = remote_config_settings_task.continueWithTask(new Continuation<Void, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Void> task) {
                        // continueWithTask runs this whether or not the earlier settings task
                        // succeeded. The timeout in force at that point is copied because a fresh
                        // builder would carry the default timeout; e.g. init_remote_config(10)
                        // then set_remote_config_cache_expiration(3600) ends with timeout 10 and
                        // interval 3600.
                        FirebaseRemoteConfigSettings.Builder remote_config_settings = new FirebaseRemoteConfigSettings.Builder();
                        remote_config_settings.setFetchTimeoutInSeconds(mFirebaseRemoteConfig.getInfo().getConfigSettings().getFetchTimeoutInSeconds());
                        remote_config_settings.setMinimumFetchIntervalInSeconds(cache_expiration);
                        return mFirebaseRemoteConfig.setConfigSettingsAsync(remote_config_settings.build());
                    }
                });
            } else {
                // Without init_remote_config nothing is queued and only a debug line is written.
                print_debug("firebase remote config not initialized");
            }
            // Returns no values; the new interval takes effect asynchronously.
            return 0;
        }
    }

    // [Lua] remote_config_fetch_only()
    private class remote_config_fetch_only implements NamedJavaFunction {
        @Override
        public String getName() {
            return "remote_config_fetch_only";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("remote_config_fetch_only");
            // The Corona activity scopes the completion listener; without one the call returns
            // false and starts no fetch.
            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null) {
                L.pushBoolean(false);
                return 1;
            }

            if (mFirebaseRemoteConfig != null) {
                // 0 is only a placeholder: the ref is used only when a dispatcher is created with
                // it.
                int fetchListener = 0;
                CoronaRuntimeTaskDispatcher dispatcher = null;
                try {
                    if (debug_mode) {
                        // Prints the last fetch time, status and settings before fetching, to show
                        // whether the settings chain has been applied.
                        FirebaseRemoteConfigInfo remote_config_info = mFirebaseRemoteConfig.getInfo();

                        print_debug("Config info:");
                        print_debug("last fetch time (ms): " + remote_config_info.getFetchTimeMillis());
                        print_debug("last fetch status:    " + remote_config_info.getLastFetchStatus());
                        print_debug("Config settings:");
                        print_debug("fetch timeout (s):    " + remote_config_info.getConfigSettings().getFetchTimeoutInSeconds());
                        print_debug("fetch interval (s):   " + remote_config_info.getConfigSettings().getMinimumFetchIntervalInSeconds());
                    }

                    // Check for Lua callback function
                    int number_of_args = L.getTop();
                    // Argument 1 is an optional callback. It is copied into the registry so it
                    // outlives this call, and a dispatcher bound to this Lua state is made to run
                    // it later; any other argument type is ignored with a debug note.
                    if (number_of_args > 0) {
                        LuaType param_type = L.type(1);
                        if (param_type.equals(LuaType.FUNCTION)) {
                            L.pushValue(1);
                            fetchListener = L.ref(LuaState.REGISTRYINDEX);
                            dispatcher = new CoronaRuntimeTaskDispatcher(L);

                        } else {
                            print_debug("no callback function provided (wrong type): " + param_type.displayText());
                        }
                    } else {
                        print_debug("no callback function provided");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // If reading the arguments throws, the call returns no values and starts no
                    // fetch.
                    return 0;
                }

                final int listenerRef = fetchListener;
                final CoronaRuntimeTaskDispatcher taskDispatcher = dispatcher;
                try {
                    // fetch() downloads values without activating them. The listener is tied to
                    // the activity, so the Tasks API runs it on the main thread and removes it
                    // when the activity stops.
                    mFirebaseRemoteConfig.fetch().addOnCompleteListener(activity, new OnCompleteListener<Void>() { //the super corona activity
                        // status is a listener field so the runtime task built inside onComplete
                        // can read it.
                        String status;

                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                print_debug("remote_config_fetch_only success");
                                status = "success";
                            } else {
                                print_debug("remote_config_fetch_only failed");
                                status = "failed";
                            }

                            Map<String, String> data = new HashMap<>();
                            data.put("service", "remote_config");
                            data.put("action", "fetch_only");
                            data.put("status", status);
                            // Every completion, success or failure, is reported as a FirebaseEvent
                            // runtime event with service, action and status fields, whether or not
                            // a callback was given.
                            BL_Events.sendRuntimeEvent("FirebaseEvent", data);

                            if (taskDispatcher != null) {
                                // The callback has to run on the Corona runtime, so the work is
                                // sent through the dispatcher rather than done on the main thread.
                                CoronaRuntimeTask runtimeTask = new CoronaRuntimeTask() {
                                    public void executeUsing(CoronaRuntime runtime) {
                                        try {
                                            LuaState L = runtime.getLuaState();

                                            // The function is pushed and its ref released straight
                                            // away, so each callback runs at most once; it is
                                            // called with one argument, "success" or "failed", and
                                            // its results are discarded.
                                            L.rawGet(LuaState.REGISTRYINDEX, listenerRef);
                                            L.unref(LuaState.REGISTRYINDEX, listenerRef);

                                            L.pushString(status);
                                            L.call(1,0);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };

                                taskDispatcher.send(runtimeTask);
                            } else {
                                print_debug("no callback function");
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // true means a fetch was started, not that it succeeded; the outcome only arrives
                // through the event and the callback.
                L.pushBoolean(true);
            } else {
                print_debug("firebase remote config not initialized");
                L.pushBoolean(false);
            }

            return 1;
        }
    }

    // [Lua] fetch_remote_config()
    private class fetch_remote_config implements NamedJavaFunction {
        @Override
        public String getName() {
            return "fetch_remote_config";
        }

        @Override
        public int invoke(LuaState L) {
            // Same flow as remote_config_fetch_only, except that fetchAndActivate makes fetched
            // values active at once and the event action is "fetch".
            print_debug("fetch_remote_config");
            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null) {
                L.pushBoolean(false);
                return 1;
            }

            if (mFirebaseRemoteConfig != null) {
                int fetchListener = 0;
                CoronaRuntimeTaskDispatcher dispatcher = null;
                try {
                    if (debug_mode) {
                        FirebaseRemoteConfigInfo remote_config_info = mFirebaseRemoteConfig.getInfo();

                        print_debug("Config info:");
                        print_debug("last fetch time (ms): " + remote_config_info.getFetchTimeMillis());
                        print_debug("last fetch status:    " + remote_config_info.getLastFetchStatus());
                        print_debug("Config settings:");
                        print_debug("fetch timeout (s):    " + remote_config_info.getConfigSettings().getFetchTimeoutInSeconds());
                        print_debug("fetch interval (s):   " + remote_config_info.getConfigSettings().getMinimumFetchIntervalInSeconds());
                    }

                    // Check for Lua callback function
                    int number_of_args = L.getTop();
                    // The callback is again optional and taken only from argument 1; a function
                    // there is stored in the registry for the completion handler.
                    if (number_of_args > 0) {
                        LuaType param_type = L.type(1);
                        if (param_type.equals(LuaType.FUNCTION)) {
                            L.pushValue(1);
                            fetchListener = L.ref(LuaState.REGISTRYINDEX);
                            dispatcher = new CoronaRuntimeTaskDispatcher(L);

                        } else {
                            print_debug("no callback function provided (wrong type): " + param_type.displayText());
                        }
                    } else {
                        print_debug("no callback function provided");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0;
                }

                final int listenerRef = fetchListener;
                final CoronaRuntimeTaskDispatcher taskDispatcher = dispatcher;
                try {
                    // Listener bound to the activity as in the fetch-only path; the callback later
                    // receives only the status string.
                    mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(activity, new OnCompleteListener<Boolean>() { //the super corona activity
                        String status;

                        @Override
                        public void onComplete(Task<Boolean> task) {
                            if (task.isSuccessful()) {
                                print_debug("get_remote_config success");
                                // The Boolean result says whether the active values changed; it is
                                // only logged, and both cases report "success".
                                boolean updated = task.getResult();
                                print_debug("Config params updated: " + updated);
                                status = "success";
                            } else {
                                print_debug("get_remote_config failed");
                                status = "failed";
                            }

                            Map<String, String> data = new HashMap<>();
                            data.put("service", "remote_config");
                            // action separates this completion from the fetch_only and activate
                            // events, which share the service "remote_config".
                            data.put("action", "fetch");
                            data.put("status", status);
                            BL_Events.sendRuntimeEvent("FirebaseEvent", data);

                            if (taskDispatcher != null) {
                                CoronaRuntimeTask runtimeTask = new CoronaRuntimeTask() {
                                    public void executeUsing(CoronaRuntime runtime) {
                                        try {
                                            LuaState L = runtime.getLuaState();

                                            // Ref is released as soon as the function is on the
                                            // stack, so a second completion could not call it
                                            // again.
                                            L.rawGet(LuaState.REGISTRYINDEX, listenerRef);
                                            L.unref(LuaState.REGISTRYINDEX, listenerRef);

                                            L.pushString(status);
                                            L.call(1,0);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };

                                taskDispatcher.send(runtimeTask);
                            } else {
                                print_debug("no callback function");
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // As in the fetch-only variant, true only confirms the request was issued.
                L.pushBoolean(true);
            } else {
                print_debug("firebase remote config not initialized");
                L.pushBoolean(false);
            }

            return 1;
        }
    }

    // [Lua] activate_last_fetched_remote_config()
    private class activate_last_fetched_remote_config implements NamedJavaFunction {
        @Override
        public String getName() {
            return "activate_last_fetched_remote_config";
        }

        @Override
        public int invoke(LuaState L) {
            // Activates values from an earlier fetch, for example one made by
            // remote_config_fetch_only, without a new download; callback and event follow the same
            // pattern with action "activate".
            print_debug("activate_last_fetched_remote_config");
            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null) {
                L.pushBoolean(false);
                return 1;
            }

            if (mFirebaseRemoteConfig != null) {
                int fetchListener = 0;
                CoronaRuntimeTaskDispatcher dispatcher = null;
                try {
                    // Check for Lua callback function
                    int number_of_args = L.getTop();
                    // With no arguments or a non-function first argument, only the runtime event
                    // reports the result.
                    if (number_of_args > 0) {
                        LuaType param_type = L.type(1);
                        if (param_type.equals(LuaType.FUNCTION)) {
                            L.pushValue(1);
                            fetchListener = L.ref(LuaState.REGISTRYINDEX);
                            dispatcher = new CoronaRuntimeTaskDispatcher(L);

                        } else {
                            print_debug("no callback function provided (wrong type): " + param_type.displayText());
                        }
                    } else {
                        print_debug("no callback function provided");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0;
                }

                final int listenerRef = fetchListener;
                final CoronaRuntimeTaskDispatcher taskDispatcher = dispatcher;
                try {
                    mFirebaseRemoteConfig.activate().addOnCompleteListener(activity, new OnCompleteListener<Boolean>() {
                        String status;

                        @Override
                        public void onComplete(Task<Boolean> task) {
                            if (task.isSuccessful()) {
                                print_debug("activate_last_fetched_remote_config success");
                                // false means this call changed nothing because the fetched values
                                // were already active; it is still reported as "success".
                                boolean activated = task.getResult();
                                if (activated) {
                                    print_debug("Config params activated");
                                } else {
                                    print_debug("Config params already activated");
                                }
                                status = "success";
                            } else {
                                print_debug("activate_last_fetched_remote_config failed");
                                status = "failed";
                            }

                            Map<String, String> data = new HashMap<>();
                            data.put("service", "remote_config");
                            data.put("action", "activate");
                            data.put("status", status);
                            BL_Events.sendRuntimeEvent("FirebaseEvent", data);

                            if (taskDispatcher != null) {
                                CoronaRuntimeTask runtimeTask = new CoronaRuntimeTask() {
                                    public void executeUsing(CoronaRuntime runtime) {
                                        try {
                                            LuaState L = runtime.getLuaState();

                                            // Fetched from the registry and unreferenced before
                                            // the call, as in the other two remote config
                                            // callbacks.
                                            L.rawGet(LuaState.REGISTRYINDEX, listenerRef);
                                            L.unref(LuaState.REGISTRYINDEX, listenerRef);

                                            L.pushString(status);
                                            L.call(1,0);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };

                                taskDispatcher.send(runtimeTask);
                            } else {
                                print_debug("no callback function");
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }

                L.pushBoolean(true);
            } else {
                print_debug("firebase remote config not initialized");
                L.pushBoolean(false);
            }

            return 1;
        }
    }

    // [Lua] get_remote_config_value( name, type )
    private class get_remote_config_value implements NamedJavaFunction {
        @Override
        public String getName() {
            return "get_remote_config_value";
        }

        @Override
        public int invoke(LuaState L) {
            if (mFirebaseRemoteConfig != null) {
                try {
                    // A missing key defaults to "", which returns nothing; a missing type defaults
                    // to "string".
                    String config_key = L.checkString(1, "");
                    String config_value_type = L.checkString(2, "string");

                    if (config_key.equals("")) {
                        print_debug("missing config_key");
                    } else {
                        String config_value;

                        print_debug("Get remote config for: " + config_key);

                        // The type picks the getter: a key holding "42" read as "integer" goes
                        // through getLong and reaches Lua as the number 42, while read with no
                        // type it comes back as the string "42". Any unknown type name falls back
                        // to the string getter.
                        switch (config_value_type) {
                            case "integer":
                                long long_config_value = mFirebaseRemoteConfig.getLong(config_key);
                                config_value = Long.toString(long_config_value);
                                // Lua receives the long as a number, so very large values lose
                                // precision in the double conversion.
                                L.pushNumber(long_config_value);
                                break;

                            case "double":
                                double double_config_value = mFirebaseRemoteConfig.getDouble(config_key);
                                config_value = Double.toString(double_config_value);
                                L.pushNumber(double_config_value);
                                break;

                            case "boolean":
                                boolean bool_config_value = mFirebaseRemoteConfig.getBoolean(config_key);
                                config_value = Boolean.toString(bool_config_value);
                                L.pushBoolean(bool_config_value);
                                break;

                            default:
                                config_value = mFirebaseRemoteConfig.getString(config_key);
                                L.pushString(config_value);
                                break;
                        }

                        print_debug("remote config for: " + config_key + " = " + config_value);
                        // One value on success; every other path, including a caught exception,
                        // returns none, which Lua sees as nil.
                        return 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                print_debug("firebase remote config not initialized");
            }

            return 0;
        }
    }

    // [Lua] get_remote_config_all_values()
    private class get_remote_config_all_values implements NamedJavaFunction {
        @Override
        public String getName() {
            return "get_remote_config_all_values";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("get_remote_config_all_values:");
            if (mFirebaseRemoteConfig != null) {
                try {
                    // Builds one Lua table keyed by config key with each value in its string form,
                    // whatever its real type; e.g. a boolean true arrives as "true".
                    Map<String, FirebaseRemoteConfigValue> allofthem = mFirebaseRemoteConfig.getAll();

                    // Sized from the map; tableIndex stays valid because each pushed string is
                    // consumed by the setField right after it.
                    L.newTable(0, allofthem.size());
                    int tableIndex = L.getTop();

                    for (Map.Entry<String, FirebaseRemoteConfigValue> entry : allofthem.entrySet()) {
                        if (debug_mode) {
                            String source;
                            // Source labels are computed only for debug output; anything neither
                            // remote nor default is labelled static.
                            if (entry.getValue().getSource() == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE) {
                                source = "(remote):  ";
                            } else if (entry.getValue().getSource() == FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT) {
                                source = "(default): ";
                            } else {
                                source = "(static):  ";
                            }
                            print_debug(source + entry.getKey() + ": " + entry.getValue().asString());
                        }
                        L.pushString(entry.getValue().asString());
                        L.setField(tableIndex, entry.getKey());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // On exception no values are returned to Lua.
                    return 0;
                }

                return 1;
            } else {
                print_debug("firebase remote config not initialized");
                return 0;
            }
        }
    }

    // [Lua] set_remote_config_defaults( table {key, value() } )
    private class set_remote_config_defaults implements NamedJavaFunction {
        @Override
        public String getName() {
            return "set_remote_config_defaults";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("set_default_remote_config");
            if (mFirebaseRemoteConfig != null) {
                // Raises a Lua error for a non-table argument.
                L.checkType(1, LuaType.TABLE);
                try {
                    // Collects string-keyed boolean, number and string entries; numbers are boxed
                    // as Double, and nested tables and other types are skipped without a message.
                    Map<String, Object> defaultRemoteConfig = new HashMap<>();
                    print_debug("default_remote_config:");
                    String string_key;
                    L.pushNil();
                    while (L.next(1)) {
                        // Non-string keys, such as array positions, are skipped with a debug note.
                        if (L.type(-2).equals(LuaType.STRING)) {
                            string_key = L.toString(-2);

                            switch (L.type(-1)) {
                                case BOOLEAN:
                                    defaultRemoteConfig.put(string_key, L.toBoolean(-1));
                                    break;
                                case NUMBER:
                                    defaultRemoteConfig.put(string_key, L.toNumber(-1));
                                    break;
                                case STRING:
                                    defaultRemoteConfig.put(string_key, L.toString(-1));
                                    break;
                                case TABLE:
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            print_debug("non string parameter name specified, skipping entry");
                        }
                        // Pops the value, keeping the key for next().
                        L.pop(1);
                    }
                    print_map(defaultRemoteConfig);
                    // setDefaultsAsync is not awaited, so the defaults may not be in place yet
                    // when this call returns.
                    mFirebaseRemoteConfig.setDefaultsAsync(defaultRemoteConfig);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Returns true whenever remote config is initialised and the argument is a table.
                L.pushBoolean(true);
            } else {
                print_debug("firebase remote config not initialized");
                L.pushBoolean(false);
            }

            return 1;
        }
    }

    // [Lua] get_firebase_installation_id()
    private class get_firebase_installation_id implements NamedJavaFunction {
        @Override
        public String getName() {
            return "get_firebase_installation_id";
        }

        @Override
        public int invoke(LuaState L) {
            // Argument 1 is read through lua_params; its listener entry, when get_function_ref
            // finds one, becomes an fb_installation_event listener.
            lua_utils.lua_params params = new lua_utils.lua_params(L, 1);

            Integer listener_ref = params.get_function_ref("listener");
            final lua_utils.lua_listener event_listener = listener_ref != null ? new lua_utils.lua_listener(listener_ref, "fb_installation_event") : null;

            // The ID arrives asynchronously and the call itself returns no values, so without a
            // listener the result is only seen in debug logs.
            FirebaseInstallations.getInstance().getId().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    String result = task.getResult();
                    print_debug("Firebase installation ID: " + result);

                    // Success adds installation_id and success = true to the event before
                    // dispatching it.
                    if (event_listener != null) {
                        event_listener.add_event_param("installation_id", result);
                        event_listener.add_event_param("success", true);
                        event_listener.dispatch();
                    }
                } else {
                    print_debug("Unable to get Firebase installation ID");

                    // Failure sends only success = false, with no ID field.
                    if (event_listener != null) {
                        event_listener.add_event_param("success", false);
                        event_listener.dispatch();
                    }
                }
            });

            return 0;
        }
    }

    // [Lua] get_firebase_installation_auth_token()
    private class get_firebase_installation_auth_token implements NamedJavaFunction {
        @Override
        public String getName() {
            return "get_firebase_installation_auth_token";
        }

        @Override
        public int invoke(LuaState L) {
            lua_utils.lua_params params = new lua_utils.lua_params(L, 1);

            Integer listener_ref = params.get_function_ref("listener");
            final lua_utils.lua_listener event_listener = listener_ref != null ? new lua_utils.lua_listener(listener_ref, "fb_installation_event") : null;

            // getToken(true) forces a fresh token rather than a cached one; a successful task with
            // a null result is treated as failure.
            FirebaseInstallations.getInstance().getToken(true).addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null) {
                    String result = task.getResult().getToken();
                    print_debug("Firebase installation auth token: " + result);

                    if (event_listener != null) {
                        // Same event name as the ID call, so a listener tells them apart by
                        // installation_auth_token rather than installation_id.
                        event_listener.add_event_param("installation_auth_token", result);
                        event_listener.add_event_param("success", true);
                        event_listener.dispatch();
                    }
                } else {
                    print_debug("Unable to get Firebase installation auth token");

                    if (event_listener != null) {
                        event_listener.add_event_param("success", false);
                        event_listener.dispatch();
                    }
                }
            });

            return 0;
        }
    }

    // [Lua] deny_consent_mode_v2() sets all four consent types to DENIED and sends the map,
    // overwriting any earlier set_consent_mode_v2 choices.
    private class deny_consent_mode_v2 implements NamedJavaFunction {
        @Override
        public String getName() {
            return "deny_consent_mode_v2";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("deny_consent_mode_v2");
            consentModeMap.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
            consentModeMap.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.DENIED);
            consentModeMap.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.DENIED);
            consentModeMap.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
            // Uses FirebaseAnalytics.getInstance directly instead of mFirebaseAnalytics, so it
            // does not depend on init having run.
            FirebaseAnalytics.getInstance(CoronaEnvironment.getApplicationContext()).setConsent(consentModeMap);

            print_debug("all consent mode v2 statuses set to DENIED:");
            print_debug(consentModeMap.toString());

            return 0;
        }
    }

    private class set_consent_mode_v2 implements NamedJavaFunction {
        @Override
        public String getName() {
            return "set_consent_mode_v2";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("set_consent_mode_v2");
            // Argument 1 must be a table; checkType reports an error otherwise, before any consent
            // change.
            L.checkType(1, LuaType.TABLE);

            // The two arrays are parallel, so strings[i] is the Lua key for types[i]. They must
            // stay in the same order and length.
            String strings[] = {"ad_storage", "ad_user_data", "ad_personalization", "analytics_storage"};
            FirebaseAnalytics.ConsentType types[] = {FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE};

            for (int i = 0; i < strings.length; ++i) {
                L.getField(1, strings[i]);
                // A missing or nil key leaves that type as it was; any other value follows Lua
                // truthiness, so false denies and true or any non-false value grants. E.g.
                // {ad_storage = false, analytics_storage = true} sets those two and keeps the
                // other two from before.
                if (!L.isNil(-1)) {
                    boolean mystate = L.toBoolean(-1);
                    consentModeMap.put(types[i], mystate ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
                }
                L.pop(1);
            }

            // The whole accumulated map is sent, so types set by earlier calls are sent again with
            // their stored status.
            FirebaseAnalytics.getInstance(CoronaEnvironment.getApplicationContext()).setConsent(consentModeMap);

            print_debug("consent mode v2 set:");
            print_debug(consentModeMap.toString());

            return 0;
        }
    }

    private class get_consent_mode_v2 implements NamedJavaFunction {
        @Override
        public String getName() {
            return "get_consent_mode_v2";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("get_consent_mode_v2");

            // Nothing is returned, which Lua sees as nil, until deny or set has stored at least
            // one type.
            if (consentModeMap.isEmpty()) {
                print_debug("consent mode v2 not set yet");
                return 0;
            }

            print_debug(consentModeMap.toString());

            // The table uses the enum names, not the lowercase keys set_consent_mode_v2 accepts,
            // e.g. {AD_STORAGE = "DENIED", ANALYTICS_STORAGE = "GRANTED"}. It reflects what this
            // plugin last sent, not a value read back from Firebase.
            L.newTable(0, consentModeMap.size());
            int tableIndex = L.getTop();

            for (Map.Entry<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> entry : consentModeMap.entrySet()) {
                L.pushString(entry.getValue().name());
                L.setField(tableIndex, entry.getKey().name());
            }

            return 1;
        }
    }
}
