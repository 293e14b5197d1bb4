/*
 * Exposes a Lua module whose functions read an options table, wrap any listener function in a
 * lua_listener, and forward the call to the Billing singleton. require invokes the loader, which
 * fills the module table. Creating a loader also subscribes it to runtime lifecycle callbacks,
 * which only write debug logs. Debug mode lives in two static flags, this class's and Billing's,
 * and set_debug_mode keeps them equal.
 */
package plugin.cydenia.google_nbo;

import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.cydenia.utils.lua_utils.lua_listener;
import com.cydenia.utils.lua_utils.lua_params;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;

/**
 * The billing plugin's Lua interface. Each function takes one options table (kind = "inapp" or
 * "subs", products = product ids, listener = function) and hands the work to the Billing
 * singleton, whose events reach the listener.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {

  private static final String TAG = "plugin.google_nbo";
  private static final String version = "1.08";
  private static final String TAG_VER = TAG + " " + version;
  /**
   * Read by Billing once, when it loads; set_debug_mode sets Billing's copy as well.
   */
  public static boolean debug_mode = false;

  /**
   * Logs only while debug_mode is on, tagging each line with the plugin version.
   */
  private static void print_debug(String s) {
    if (debug_mode) Log.d(TAG, TAG_VER + ": " + s);
  }

  public LuaLoader() {
    // Each new instance adds another listener, so every instance logs each lifecycle step.
    CoronaEnvironment.addRuntimeListener(this);
  }

  @Override
  public int invoke(LuaState L) {
    NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
        new init(),
        new get_purchases(),
        new get_purchases_history(),
        new get_products_data(),
        new destroy_connection(),
        new set_debug_mode(),
    };
    // require passes the module name as argument 1, so the functions land in a table of that name.
    String libName = L.toString(1);
    L.register(libName, luaFunctions);
    // register leaves the module table on the stack, and returning 1 makes it require's result.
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
  }

  /**
   * The listener function of the options table at index 1, or null without one.
   */
  private static lua_listener get_listener(lua_params params) {
    Integer ref = params.get_function_ref("listener");
    // Every event this listener delivers is named billing_event. A missing or non-function
    // listener gives Billing null, and no registry reference is taken.
    return ref != null ? new lua_listener(ref, "billing_event") : null;
  }

  // [Lua] init{ listener }
  private class init implements NamedJavaFunction {
    @Override
    public String getName() {
      return "init";
    }

    @Override
    public int invoke(LuaState L) {
      print_debug("init");
      // getCoronaActivity can be null when no activity is running, and Billing receives it
      // unchanged.
      Billing.getInstance().init(CoronaEnvironment.getCoronaActivity(), get_listener(new lua_params(L, 1)));
      return 0;
    }
  }

  // [Lua] get_purchases{ kind, listener }
  private class get_purchases implements NamedJavaFunction {
    @Override
    public String getName() {
      return "get_purchases";
    }

    @Override
    public int invoke(LuaState L) {
      lua_params params = new lua_params(L, 1);
      Billing.getInstance().get_purchases(params.get_string("kind"), get_listener(params));
      return 0;
    }
  }

  // [Lua] get_purchases_history{ kind, listener }
  private class get_purchases_history implements NamedJavaFunction {
    @Override
    public String getName() {
      return "get_purchases_history";
    }

    @Override
    public int invoke(LuaState L) {
      lua_params params = new lua_params(L, 1);
      Billing.getInstance().get_purchases_history(params.get_string("kind"), get_listener(params));
      return 0;
    }
  }

  // [Lua] get_products_data{ kind, products = { id, ... }, listener }
  private class get_products_data implements NamedJavaFunction {
    @Override
    public String getName() {
      return "get_products_data";
    }

    @Override
    public int invoke(LuaState L) {
      lua_params params = new lua_params(L, 1);
      // Without a products array the list stays null, and Billing reports it missing.
      ArrayList<String> products = null;
      // The array is read by hand because lua_params has no reader for lists.
      if (L.type(1) == LuaType.TABLE) {
        L.getField(1, "products");
        if (L.type(-1) == LuaType.TABLE) {
          products = new ArrayList<>();
          // Reads keys 1, 2, 3 and so on until an entry gives no string, which includes nil. Lua's
          // tostring rules turn numbers into strings, so {"a", 7, {}, "b"} yields [a, 7].
          for (int i = 1; ; i++) {
            L.rawGet(-1, i);
            String product_id = L.toString(-1);
            // The element is popped before the check so that the products table is back on top for
            // the next rawGet, whether the loop continues or breaks.
            L.pop(1);
            if (product_id == null) break;
            products.add(product_id);
          }
        }
        // Pops whatever getField pushed, table or not, so the stack is as it was before the
        // products read.
        L.pop(1);
      }
      Billing.getInstance().get_products_data(params.get_string("kind"), products, get_listener(params));
      return 0;
    }
  }

  // [Lua] destroy_connection()
  private class destroy_connection implements NamedJavaFunction {
    @Override
    public String getName() {
      return "destroy_connection";
    }

    @Override
    public int invoke(LuaState L) {
      Billing.getInstance().destroy_connection();
      return 0;
    }
  }

  // [Lua] set_debug_mode(enabled)
  private class set_debug_mode implements NamedJavaFunction {
    @Override
    public String getName() {
      return "set_debug_mode";
    }

    @Override
    public int invoke(LuaState L) {
      // checkBoolean raises a Lua error when argument 1 is not a boolean, and neither flag changes
      // then.
      debug_mode = L.checkBoolean(1);
      // Billing read its flag only once, when it loaded, so it has to be updated here as well.
      Billing.debug_mode = debug_mode;
      return 0;
    }
  }
}
