/*
 * Registers a Lua library that forwards calls from Corona scripts to the Singular SDK: start-up,
 * custom events, purchase revenue, ad-impression revenue, data-sharing limits and tracking
 * consent. `invoke` builds the module from nested NamedJavaFunction classes, and each of them
 * reads its arguments from the Lua stack, mostly as named fields of a table at index 1 through
 * `lua_utils.lua_params`. Apart from `init`, `gdpr_tracking` and `SetDebugMode`, every function
 * checks the shared `initialized` flag that only a successful `init` sets; before that it skips
 * the SDK and returns false, or nothing. `gdpr_tracking` also skips the SDK before `init`, but it
 * returns true. Debug logging is off until `SetDebugMode(true)` is called, and that works before
 * `init`.
 */
package plugin.cydenia.singular;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.cydenia.utils.lua_utils;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularAdData;
import com.singular.sdk.SingularConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the module loader called from Lua and as a runtime lifecycle listener, so one
 * instance owns the shared flags that all nested function classes read.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {

    /**
     * Appended to TAG in TAG_VER, so every debug line carries this version string.
     */
    private static final String version = "1.04";
    private static final String TAG = "plugin.singular";
    private static final String TAG_VER = TAG + " " + version;
    /**
     * Starts false, so print_debug writes nothing until Lua calls SetDebugMode(true).
     */
    private boolean debug_mode = false;

    /**
     * Set to true only after Singular.init returns without throwing, and nothing shown resets it,
     * so the SDK is configured at most once per loader instance.
     */
    private boolean initialized = false;
    /**
     * Holds a Lua registry reference that starts as REFNIL; onExiting releases it and resets it.
     */
    private int fListener = CoronaLua.REFNIL;

    public LuaLoader() {
        // Registering in the constructor lets this instance receive the lifecycle callbacks below
        // from the moment the loader is created.
        CoronaEnvironment.addRuntimeListener(this);
    }

    /**
     * Every diagnostic in this class goes through here, so when debug_mode is false the functions
     * report failures only through their boolean results and printed stack traces.
     */
    private void print_debug(String text) {
        if(this.debug_mode) Log.d(TAG, TAG_VER + ": " + text);
    }

    @Override
    public int invoke(LuaState L) {

        NamedJavaFunction[] functions = {
                new init(),
                new log_event(),
                new log_purchase(),
                new log_impression_ironsource(),
                new log_impression_admob(),
                new set_limit_data_sharing(),
                new get_limit_data_sharing(),
                new gdpr_tracking(),
                new SetDebugMode(),
        };

        // Registers all functions under the module name found at stack index 1; the return value
        // of 1 hands back the module table that register leaves on the stack.
        L.register(L.toString(1), functions);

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
        // Frees the registry slot so the reference does not outlive the Lua state.
        CoronaLua.deleteRef(runtime.getLuaState(), fListener);
        // Resetting to REFNIL means a later exit does not delete a reference that was already
        // freed.
        fListener = CoronaLua.REFNIL;
    }

    // singular.set_limit_data_sharing( limit_data_sharing )
    private class set_limit_data_sharing implements NamedJavaFunction {
        @Override
        public String getName() {
            return "set_limit_data_sharing";
        }
        @Override
        public int invoke(LuaState L) {
            // Before init the value is not checked at all; after init, checkBoolean raises a Lua
            // error if argument 1 is not a boolean.
            if(initialized) {
                boolean limit_data_sharing = L.checkBoolean(1);
                print_debug("set limitDataSharing to: " + limit_data_sharing);
                Singular.limitDataSharing(limit_data_sharing);
            } else print_debug("Singular not initialized");
            return 0;
        }
    }

    // singular.get_limit_data_sharing()
    private class get_limit_data_sharing implements NamedJavaFunction {
        @Override
        public String getName() {
            return "get_limit_data_sharing";
        }
        @Override
        public int invoke(LuaState L) {
            // Stays false when not initialized, so a false result can mean either "not limited" or
            // "init has not run yet".
            boolean limit_data_sharing = false;
            if(initialized) {
                limit_data_sharing = Singular.getLimitDataSharing();
                print_debug("get limitDataSharing: " + limit_data_sharing);
            } else print_debug("Singular not initialized");
            L.pushBoolean(limit_data_sharing);
            return 1;
        }
    }

    // singular.init({ api_key, api_secret, logging, limit_data_sharing })
    private class init implements NamedJavaFunction {
        @Override
        public String getName() {
            return "init";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("init");

            // A repeated call skips configuration but still returns true through the push below.
            if(initialized) {
                print_debug("Already initialized");
            } else {
                try {
                    CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
                    if (activity == null) {
                        print_debug("No activity");
                    } else {
                        // Credentials and options come from a table at stack index 1.
                        lua_utils.lua_params lp = new lua_utils.lua_params(L, 1);
                        String api_key = lp.get_string("api_key");
                        String api_secret = lp.get_string("api_secret");

                        boolean enable_logging = lp.get_boolean("logging");

                        // Read as a string, not a boolean: only the exact text "true" enables the
                        // limit, so "false" or "TRUE" both give false, and an absent field leaves
                        // the SDK default untouched.
                        String limit_data_sharing_string = lp.get_string("limit_data_sharing");

                        // Missing credentials produce a false return rather than a Lua error.
                        if (api_key == null || api_secret == null) {
                            print_debug("Missing credentials");
                        } else {
                            print_debug("Init singular");
                            Context context = activity.getApplicationContext();
                            if (context != null) {
                                SingularConfig config = new SingularConfig(api_key, api_secret);

                                // Verbose SDK logging is separate from this plugin's debug_mode
                                // and is enabled only when the table's logging field is true.
                                if(enable_logging) {
                                    config.withLoggingEnabled();
                                    config.withLogLevel(Log.VERBOSE);
                                }

                                if(limit_data_sharing_string != null) {
                                    boolean limitDataSharing = limit_data_sharing_string.equals("true");
                                    print_debug("set limitDataSharing to: " + limitDataSharing);
                                    config.withLimitDataSharing(limitDataSharing);
                                }


                                // If this throws, initialized stays false and the catch below
                                // prints the trace, so init can be called again.
                                Singular.init(context, config);
                                initialized = true;
                            } else {
                                print_debug("No context");
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Reports the flag's current state, which is true after any earlier success even when
            // this call did nothing.
            L.pushBoolean(initialized);
            return 1;
        }
    }

    // singular.gdpr_tracking(action)
    private class gdpr_tracking implements NamedJavaFunction {
        @Override
        public String getName() {
            return "gdpr_tracking";
        }

        @Override
        public int invoke(LuaState L) {
            // Starts true, so every action that is not a query returns true; an unknown action,
            // and a call made before init, return true as well.
            boolean success = true;
            if(initialized) {

                // An absent argument becomes "no_action", which matches no case and falls to the
                // default branch.
                String action = L.checkString(1, "no_action");
                print_debug("gdpr_tracking: " + action);
                switch (action) {
                    case "stop_all_tracking":
                        print_debug("Singular.stopAllTracking()");
                        Singular.stopAllTracking();
                        break;
                    case "resume_all_tracking":
                        print_debug("Singular.resumeAllTracking()");
                        Singular.resumeAllTracking();
                        break;
                    case "opt_in_tracking":
                        print_debug("Singular.trackingOptIn()");
                        Singular.trackingOptIn();
                        break;
                    case "is_tracking_stopped":
                        // Only this query overwrites success, so here the result means "tracking
                        // is stopped": for example, after stop_all_tracking it returns the SDK's
                        // answer, true.
                        success = Singular.isAllTrackingStopped();
                        print_debug("Singular.isAllTrackingStopped(): " + success);
                        break;
                    default:
                        print_debug("unknown action specified");
                }
            } else print_debug("Singular not initialized");
            L.pushBoolean(success);
            return 1;
        }
    }

    // singular.log_event({ name, data })
    private class log_event implements NamedJavaFunction {
        @Override
        public String getName() {
            return "log_event";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("log_event");
            // Goes true only once an SDK event call has been made; every early exit or exception
            // leaves it false.
            boolean result = false;
            if(initialized) {
                try {
                    CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
                    if(activity == null) {
                        print_debug("No activity");
                    } else {
                        lua_utils.lua_params lp = new lua_utils.lua_params(L, 1);
                        String name = lp.get_string("name");
                        // data must be a JSON object encoded as a string, not a Lua table.
                        String data = lp.get_string("data");

                        if(name == null) {
                            print_debug("Missing event name");
                        } else {
                            print_debug("Log event: " + name);
                            // Without data, a plain named event is sent; otherwise the string is
                            // parsed first.
                            if(data == null) {
                                Singular.event(name);
                            } else {
                                // Malformed JSON throws here, before any SDK call, and the outer
                                // catch leaves result false.
                                JSONObject jdata = new JSONObject(data);
                                Singular.eventJSON(name, jdata);
                            }
                            result = true;
                        }
                    }
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else print_debug("Singular not initialized");

            L.pushBoolean(result);
            return 1;
        }
    }

    // singular.log_purchase({ currency, amount, sku, name, category, quantity, price, event_name, receipt, signature })
    private class log_purchase implements NamedJavaFunction {
        @Override
        public String getName() {
            return "log_purchase";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("log_purchase");
            boolean result = false;
            if(initialized) {
                try {
                    CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
                    if(activity == null) {
                        print_debug("No activity");
                    } else {
                        lua_utils.lua_params lp = new lua_utils.lua_params(L, 1);
                        String currency_iso = lp.get_string("currency");
                        // Boxed Double so that an absent field comes back null and can be told
                        // apart from zero.
                        Double amount = lp.get_double("amount");

                        String product_sku = lp.get_string("sku");
                        String product_name = lp.get_string("name");
                        String product_category = lp.get_string("category");
                        Integer quantity = lp.get_integer("quantity");
                        Double price = lp.get_double("price");

                        String event_name = lp.get_string("event_name");

                        print_debug("  currency: " + currency_iso);
                        print_debug("  amount: " + amount);

                        print_debug("  product_sku: " + product_sku);
                        print_debug("  product_name: " + product_name);
                        print_debug("  product_category: " + product_category);
                        print_debug("  quantity: " + quantity);
                        print_debug("  price: " + price);

                        print_debug("  event_name: " + event_name);

                        String receipt_data = lp.get_string("receipt");
                        String signature = lp.get_string("signature");

                        // Currency and amount are required on every path; without them nothing is
                        // sent and false is returned.
                        if(currency_iso == null || amount == null) {
                            print_debug("Missing purchase data");
                        } else {

                            // Receipt and signature together take priority over the product
                            // fields; if only one of them is present, the code falls through to
                            // the product or basic path.
                            if(receipt_data != null && signature != null) {
                                try {
                                    // Purchase parses receipt_data as JSON, so an invalid receipt
                                    // lands in the JSONException handler and returns false without
                                    // sending anything.
                                    Purchase purchase = new Purchase(receipt_data, signature);
                                    // On all three paths, a present event_name switches from
                                    // revenue to customRevenue under that name.
                                    if(event_name == null) {
                                        print_debug("LOG PURCHASE - receipt data");
                                        Singular.revenue(currency_iso, amount, purchase);
                                    } else {
                                        print_debug("LOG PURCHASE - receipt data - custom event");
                                        Singular.customRevenue(event_name, currency_iso, amount, purchase);
                                    }
                                    result = true;
                                } catch (JSONException ex) {
                                    result = false;
                                    print_debug("Failed to create purchase object");
                                    ex.printStackTrace();
                                }
                            } else {

                                // All five product fields must be present; for example, a table
                                // without quantity falls back to the basic call with only currency
                                // and amount.
                                if(product_sku != null && product_name != null && product_category != null && quantity != null && price != null) {
                                    if(event_name == null) {
                                        print_debug("LOG PURCHASE - extra data");
                                        Singular.revenue(currency_iso, amount, product_sku, product_name, product_category, quantity, price);
                                    } else {
                                        print_debug("LOG PURCHASE - extra data - custom event");
                                        Singular.customRevenue(event_name, currency_iso, amount, product_sku, product_name, product_category, quantity, price);
                                    }
                                } else {
                                    if(event_name == null) {
                                        print_debug("LOG PURCHASE - basic");
                                        Singular.revenue(currency_iso, amount);
                                    } else {
                                        print_debug("LOG PURCHASE - basic - custom event");
                                        Singular.customRevenue(event_name, currency_iso, amount);
                                    }
                                }
                                // Set for both non-receipt paths, because they have no parse step
                                // that could fail.
                                result = true;
                            }
                        }
                    }


                }catch (Exception ex) {
                    // Catches failures from reading the arguments or from the SDK calls, leaving
                    // result false instead of raising a Lua error.
                    ex.printStackTrace();
                }
            } else print_debug("Singular not initialized");
            L.pushBoolean(result);
            return 1;
        }
    }

    //singular.log_impression_ironsource( impressionData )
    private class log_impression_ironsource implements NamedJavaFunction {
        @Override
        public String getName() {
            return "log_impression_ironsource";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("log_impression_ironsource:");
            boolean result = false;
            if(initialized) {
                try {
                    // Unlike log_event and log_purchase, this function does not check for a Corona
                    // activity before reading the table.
                    lua_utils.lua_params lp = new lua_utils.lua_params(L, 1);
                    String instanceId = lp.get_string("instanceId");
                    String instanceName = lp.get_string("instanceName");
                    String auctionId = lp.get_string("auctionId");
                    String adNetwork = lp.get_string("adNetwork");
                    String placement = lp.get_string("placement");
                    String adUnit = lp.get_string("adUnit");
                    Double revenue = lp.get_double("revenue");

                    print_debug("impressionData.adNetwork:     " + adNetwork);
                    print_debug("impressionData.adUnit:        " + adUnit);
                    print_debug("impressionData.placement:     " + placement);
                    print_debug("impressionData.instanceId:    " + instanceId);
                    print_debug("impressionData.instanceName:  " + instanceName);
                    print_debug("impressionData.auctionId:     " + auctionId);
                    print_debug("impressionData.revenue:       " + revenue);



                    // Revenue is the only required field; the other fields may be null and are
                    // passed to the builder as they are.
                    if(revenue != null) {
                        // Network source and currency are fixed, so every ironSource impression is
                        // reported in USD whatever currency the caller's data used.
                        SingularAdData data = new SingularAdData("IronSource", "USD", revenue);

                        // instanceId and instanceName map to the ad unit id and name, auctionId
                        // serves as the impression id, and adUnit supplies the ad type.
                        data.withAdUnitId(instanceId);
                        data.withAdUnitName(instanceName);
                        data.withImpressionId(auctionId);
                        data.withNetworkName(adNetwork);
                        data.withAdPlacementName(placement);
                        data.withAdType(adUnit);

                        Singular.adRevenue(data);
                        result = true;
                    } else {
                        print_debug("Revenue missing!");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else print_debug("Singular not initialized");
            L.pushBoolean(result);
            return 1;
        }
    }

    // singular.log_impression_admob( impressionData )
    private class log_impression_admob implements NamedJavaFunction {
        @Override
        public String getName() {
            return "log_impression_admob";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("log_impression_admob:");
            boolean result = false;
            if(initialized) {
                try {
                    lua_utils.lua_params lp = new lua_utils.lua_params(L, 1);
                    String adUnit = lp.get_string("adUnit");
                    String adNetwork = lp.get_string("adNetwork");
                    // Unlike the ironSource path, the currency here comes from the caller.
                    String currency_str = lp.get_string("currency");
                    Double revenue = lp.get_double("revenue");
                    String adSourceName = lp.get_string("adSourceName");
                    String adSourceInstanceName = lp.get_string("adSourceInstanceName");
                    String adSourceInstanceId = lp.get_string("adSourceInstanceId");

                    print_debug("impressionData.adUnit:                " + adUnit);
                    print_debug("impressionData.adNetwork:             " + adNetwork);
                    print_debug("impressionData.currency:              " + currency_str);
                    print_debug("impressionData.revenue:               " + revenue);
                    print_debug("impressionData.adSourceName:          " + adSourceName);
                    print_debug("impressionData.adSourceInstanceName:  " + adSourceInstanceName);
                    print_debug("impressionData.adSourceInstanceId:    " + adSourceInstanceId);

                    if(revenue != null) {

                        // An absent or empty currency defaults to "USD"; any other value is passed
                        // through unchecked.
                        if(currency_str == null || currency_str.isEmpty()) currency_str = "USD";

                        SingularAdData data = new SingularAdData("AdMob", currency_str, revenue);

                        data.withAdType(adUnit);
                        // The mediated source name is preferred; adNetwork is used only when
                        // adSourceName is absent.
                        data.withNetworkName(adSourceName != null ? adSourceName : adNetwork);
                        // The ad source instance fields, not adUnit, fill the ad unit name and id,
                        // while adUnit becomes the ad type above.
                        data.withAdUnitName(adSourceInstanceName);
                        data.withAdUnitId(adSourceInstanceId);

                        Singular.adRevenue(data);
                        result = true;
                    } else {
                        print_debug("Revenue missing!");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else print_debug("Singular not initialized");
            L.pushBoolean(result);
            return 1;
        }
    }

    /**
     * Not gated by initialized, so it can be called before init to see init's own debug messages.
     */
    private class SetDebugMode implements NamedJavaFunction {
        @Override
        public String getName() {
            return "SetDebugMode";
        }
        @Override
        public int invoke(LuaState L) {
            // checkBoolean raises a Lua error if argument 1 is not a boolean, and nothing is
            // pushed back to Lua.
            debug_mode = L.checkBoolean(1);
            return 0;
        }
    }
}
