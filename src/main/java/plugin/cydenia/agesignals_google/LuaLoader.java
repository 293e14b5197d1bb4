/*
 * Exposes a Corona Lua library that asks Google Play's Age Signals API for the user's
 * age-verification data and hands the outcome to a Lua listener as an event. invoke registers
 * three Lua functions under the library name given by Lua. get_age_data reads an options table,
 * builds one completion callback, then sends the request either to the live manager or to a fake
 * manager configured from the same table; the callback fills in the event and dispatches it. The
 * static debug_mode flag, set from Lua through set_debug_mode, controls whether print_debug writes
 * anything. Status and error codes are turned into names either by fixed tables or by reflection
 * over the library's constant classes.
 */
package plugin.cydenia.agesignals_google;

import android.content.Context;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.cydenia.utils.lua_utils.lua_listener;
import com.cydenia.utils.lua_utils.lua_params;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.model.AgeSignalsErrorCode;
import com.google.android.play.agesignals.model.AgeSignalsVerificationStatus;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings({"FieldCanBeLocal", "UnnecessaryLocalVariable"})
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {

    private static final String TAG = "plugin.agesignals_google";
    private static final String version = "1.01";
    private static final String TAG_VER  = TAG + " " + version;
    // Static and shared by every instance; set_debug_mode is the only code shown that writes it,
    // so logging is off until Lua turns it on.
    public  static boolean debug_mode  = false;
    // Lua registry reference slot, REFNIL meaning empty; onExiting releases it and resets it.
    private       int fListener = CoronaLua.REFNIL;



    // Writes to logcat only when debug_mode is true, prefixing each message with the tag and
    // version so plugin lines can be filtered.
    private static void print_debug (String s) {
        if( debug_mode ) Log.d( TAG, TAG_VER + ": " + s );
    }



    // Registering here is what makes the runtime call the lifecycle methods below, including the
    // cleanup in onExiting.
    public LuaLoader() {
        CoronaEnvironment.addRuntimeListener(this);
    }



    // Lua passes the library name as argument 1. Returning 1 makes the function table that
    // register leaves on the stack the value Lua receives.
    @Override
    public int invoke(LuaState L) {

        // Register this plugin into Lua with the following functions.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
            new init(),
            new get_age_data(),
            new set_debug_mode(),
        };
        String libName = L.toString( 1 );
        L.register(libName, luaFunctions);

        return 1;
    }



    @Override
    public void onLoaded(final CoronaRuntime runtime) {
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

    // The registry reference is deleted before the Lua state goes away, then reset to REFNIL so a
    // later call holds no stale reference.
    @Override
    public void onExiting(CoronaRuntime runtime) {
        print_debug("onExiting");
        CoronaLua.deleteRef( runtime.getLuaState(), fListener );
        fListener = CoronaLua.REFNIL;
    }



    // Fixed table for the six codes the plugin knows; null or any other code gives "BLANK", so 2
    // gives "PENDING" and 7 gives "BLANK". The six names match the ones accepted by
    // get_status_code_by_name.
    private static String get_status_name(Integer status) {

        if(status != null)
            switch (status) {
                case 0:  return "VERIFIED";
                case 1:  return "SUPERVISED";
                case 2:  return "PENDING";
                case 3:  return "DENIED";
                case 4:  return "UNKNOWN";
                case 5:  return "DECLARED";
            }
        return "BLANK";
    }



    // Unlike get_status_name, this asks the library itself: it scans the public fields of
    // AgeSignalsVerificationStatus and returns the name of the first int field whose value equals
    // code. Without a match it returns "UNKNOWN_STATUS_CODE".
    private static String getStatusConstantName(int code) {
        Field[] fields = AgeSignalsVerificationStatus.class.getFields();
        for (Field field : fields) {
            try {
                // Проверяем, является ли поле int-константой
                if (field.getType() == int.class &&
                    field.getInt(null) == code) {
                    return field.getName();
                }
            } catch (IllegalAccessException e) {
                // Игнорируем
            }
        }
        return "UNKNOWN_STATUS_CODE";
    }



    // The six fixed names give 0 to 5. Any other name is looked up as a public static field of
    // AgeSignalsVerificationStatus. A lookup failure is logged and gives null, as does a null
    // name.
    private static Integer get_status_code_by_name(String name) {

        if(name != null)
            switch (name) {
                case "VERIFIED":   return 0;
                case "SUPERVISED": return 1;
                case "PENDING":    return 2;
                case "DENIED":     return 3;
                case "UNKNOWN":    return 4;
                case "DECLARED":   return 5;

                default:
                    try {
                        return AgeSignalsVerificationStatus.class.getField(name).getInt(null);
                    }
                    catch (Exception e) {
                        print_debug(e.getMessage());
                    }
            }
        return null;
    }



    // Uses getDeclaredFields, so non-public fields are also scanned; those that cannot be read
    // throw IllegalAccessException and are skipped. Returns the first int field equal to code, or
    // "UNKNOWN_ERROR_CODE".
    private static String get_error_name(int code) {

        Field[] fields = AgeSignalsErrorCode.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                // Проверяем, что поле является константой int
                if (field.getType() == int.class && field.getInt(null) == code) {
                    return field.getName();
                }
            } catch (IllegalAccessException e) {
                // игнорируем
            }
        }
        return "UNKNOWN_ERROR_CODE";
    }



    // A name that is not a readable declared field of AgeSignalsErrorCode yields Integer.MIN_VALUE
    // as a sentinel. The only caller passes a non-null name.
    private static int get_error_code_by_name(String name) {

        try {
            return AgeSignalsErrorCode.class.getDeclaredField(name).getInt(null);
        }
        catch (NoSuchFieldException | IllegalAccessException e) {
            return Integer.MIN_VALUE;
        }
    }



    private class set_debug_mode implements NamedJavaFunction {

        @Override
        public String getName() {
            return "set_debug_mode";
        }

        @Override
        public int invoke(LuaState L) {
            // Argument 1 is read as a boolean, defaulting to false when omitted, so calling with
            // no argument turns debugging off. Nothing is returned to Lua.
            debug_mode = L.checkBoolean(1, false);
            return 0;
        }

    } // class set_debug_mode implements NamedJavaFunction



    private class init implements NamedJavaFunction {

        @Override
        public String getName() {
            return "init";
        }

        /**
         * Does no setup and only reports true; get_age_data does not depend on it having been
         * called.
         */
        @Override
        public int invoke(LuaState L) {
            print_debug("init");
            L.pushBoolean(true);
            return 1;
        }

    } // class init implements NamedJavaFunction



    private class get_age_data implements NamedJavaFunction {

        @Override
        public String getName() {
            return "get_age_data";
        }

        /**
         * Takes an options table at argument 1 and returns nothing to Lua. The result arrives
         * later through the listener, or at once if there is no activity or context.
         */
        @Override
        public int invoke(LuaState L) {
            print_debug("get_age_data()");

            lua_params      lpars = new lua_params(L, 1);
            // The listener is optional; without it the request still runs, but its outcome is only
            // visible in debug logs.
            Integer         func_listener = lpars.get_function_ref("listener");
            lua_listener    llistener = null;
            String          info = null;

            if(func_listener != null) {
                // action and store are added before any outcome is known, so every dispatched
                // event carries them whichever path ends the call.
                llistener = new lua_listener(func_listener, "age_data_event");
                llistener.add_event_param("action", "get_age_data");
                llistener.add_event_param("store", "play");
            }

            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

            if(activity == null) {
                info = "No activity";
            }
            else {
                final Context context = activity.getApplicationContext();

                if(context != null) {
                    // An effectively-final copy is needed because the lambda captures it and
                    // llistener is reassigned above.
                    final lua_listener finalLlistener = llistener;

                    // Exactly one of three branches runs (success, canceled, failure); each adds a
                    // status and details, and the event is dispatched once at the end.
                    OnCompleteListener<AgeSignalsResult> compl_listener = task -> {
                        print_debug("AgeSignalsRequest completed!");

                        if (task.isSuccessful()) {
                            AgeSignalsResult result = task.getResult();
                            print_debug("COMPLETE LISTENER: success, result = " + result);

                            // If reading the result throws, the event reports "failed" with the
                            // exception message instead of partial data.
                            try {
                                Integer verificationStatus = result.userStatus();
                                String  verificationStatus_str = get_status_name(verificationStatus);
                                Integer ageLower = result.ageLower();
                                Integer ageUpper = result.ageUpper();
                                Date    mostRecentApprovalDate = result.mostRecentApprovalDate();
                                String  installId = result.installId();
                                Hashtable<Object,Object> hashtable = new Hashtable<>();

                                // Only non-null values are put into the table, so keys the API
                                // left unset are simply absent on the Lua side.
                                if(verificationStatus != null) hashtable.put("user_code", verificationStatus);
                                if(verificationStatus_str != null) hashtable.put("user_status", verificationStatus_str);
                                if(ageLower != null) hashtable.put("age_lower", ageLower);
                                if(ageUpper != null) hashtable.put("age_upper", ageUpper);
                                if(installId != null) hashtable.put("install_id", installId);
                                if(verificationStatus != null) hashtable.put("user_code_name", getStatusConstantName(verificationStatus));
                                if(mostRecentApprovalDate != null) {
                                    // The date is formatted as year-month-day in UTC so the day
                                    // does not shift with the device time zone. The same pattern
                                    // and zone are used for parsing in test mode, so a date given
                                    // there comes back unchanged.
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    String dateStr = sdf.format(mostRecentApprovalDate);
                                    hashtable.put("most_recent_date", dateStr);
                                }

                                if(finalLlistener != null) {
                                    finalLlistener.add_event_param("status", "success");
                                    finalLlistener.add_event_param("data", hashtable);
                                }
                            }
                            catch (Exception e) {
                                print_debug("Error getting age data: " + e.getMessage());
                                e.printStackTrace();
                                if(finalLlistener != null) {
                                    finalLlistener.add_event_param("status", "failed");
                                    finalLlistener.add_event_param("info", e.getMessage());
                                }
                            }

                        }
                        else if (task.isCanceled()) {
                            print_debug("COMPLETE LISTENER: canceled");
                            if(finalLlistener != null) {
                                finalLlistener.add_event_param("status", "failed");
                                finalLlistener.add_event_param("info", "request canceled");
                            }
                        }
                        else {
                            // The exception may be null, in which case "unknown exception" is
                            // reported. An AgeSignalsException also adds its numeric code and a
                            // reflected constant name.
                            Exception e = task.getException();
                            String ermsg = (e != null ? e.getMessage() : "unknown exception");

                            print_debug("COMPLETE LISTENER: failure = " + ermsg);
                            if(finalLlistener != null) {
                                finalLlistener.add_event_param("status", "failed");
                                finalLlistener.add_event_param("info", ermsg);
                                if (e instanceof AgeSignalsException) {
                                    AgeSignalsException ex = (AgeSignalsException) e;
                                    int ecode = ex.getErrorCode();
                                    finalLlistener.add_event_param("error_code", ecode);
                                    finalLlistener.add_event_param("error_name", get_error_name(ecode));
                                }
                            }
                        }
                        // Dispatch happens once, after all branches have added their parameters.
                        if(finalLlistener != null) finalLlistener.dispatch();
                    }; // OnCompleteListener = listener



                    // In test mode a FakeAgeSignalsManager is primed with either an exception or a
                    // result before checkAgeSignals is called, so the same callback sees a
                    // controlled outcome.
                    if(lpars.get_boolean("test_mode")) {
                        print_debug("running in FAKE response mode");
                        if(llistener != null) llistener.add_event_param("response_mode", "fake");

                        FakeAgeSignalsManager fake_asm = new FakeAgeSignalsManager();

                        // error_name takes precedence over all result fields. An unrecognised name
                        // becomes Integer.MIN_VALUE, which is passed on as the exception's code.
                        String error_name = lpars.get_string("error_name");
                        if(error_name != null) {
                            int error_code = get_error_code_by_name(error_name);
                            print_debug("Simulate error: " + error_name + " (" + error_code + ")");

                            AgeSignalsException ex_age_signals = new AgeSignalsException(error_code);
                            fake_asm.setNextAgeSignalsException(ex_age_signals);
                        }
                        else {
                            // Each result field is set only when the options table supplies it;
                            // everything else is left at the builder's default.
                            final AgeSignalsResult.Builder resultBuilder = AgeSignalsResult.builder();

                            String status_s = lpars.get_string("status"); // VERIFIED,SUPERVISED,PENDING,DENIED,UNKNOWN,DECLARED
                            // The name is mapped through get_status_code_by_name, so "DENIED" sets
                            // status 3.
                            if(status_s != null) resultBuilder.setUserStatus(get_status_code_by_name(status_s));

                            Integer status_age_lower = lpars.get_integer("age_lower");
                            if(status_age_lower != null) resultBuilder.setAgeLower(status_age_lower);

                            Integer status_age_upper = lpars.get_integer("age_upper");
                            if(status_age_upper != null) resultBuilder.setAgeUpper(status_age_upper);

                            String status_install_id = lpars.get_string("install_id");
                            if(status_install_id != null) resultBuilder.setInstallId(status_install_id);

                            String status_most_recent_date_s = lpars.get_string("most_recent_date"); // "YYYY-MM-DD"
                            if(status_most_recent_date_s != null) {
                                Date most_recent_date = null;
                                try {
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    // A string that does not parse is only printed, and the
                                    // approval date stays unset rather than failing the request.
                                    most_recent_date = sdf.parse(status_most_recent_date_s);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if(most_recent_date != null) resultBuilder.setMostRecentApprovalDate(most_recent_date);
                            }

                            AgeSignalsResult result = resultBuilder.build();
                            fake_asm.setNextAgeSignalsResult(result);
                        }

                        AgeSignalsRequest request = AgeSignalsRequest.builder().build();
                        Task<AgeSignalsResult> task = fake_asm.checkAgeSignals(request);
                        task.addOnCompleteListener(compl_listener);
                    }
                    else {
                        print_debug("running in LIVE response mode");
                        if(llistener != null) llistener.add_event_param("response_mode", "live");


                        // Live mode builds the manager from the application context and sends an
                        // empty request.
                        AgeSignalsManager asm = AgeSignalsManagerFactory.create(context);
                        AgeSignalsRequest request = AgeSignalsRequest.builder().build();
                        Task<AgeSignalsResult> task = asm.checkAgeSignals(request);
                        task.addOnCompleteListener(compl_listener);
                    }
                }
                else {
                    info = "No context";
                }
            }

            // info is set only when the activity or context was missing. No request was made then,
            // so the failure event is dispatched immediately and carries no response_mode.
            if(info != null) {
                print_debug(info);
                if(llistener != null) {
                    llistener.add_event_param("status", "failed");
                    llistener.add_event_param("info", info);
                    llistener.dispatch();
                }
            }

            return 0;
        }

    } // class get_age_data implements NamedJavaFunction


}
