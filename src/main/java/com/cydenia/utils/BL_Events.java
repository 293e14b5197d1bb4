package com.cydenia.utils;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.LuaState;

import java.util.HashMap;
import java.util.Map;

/**
 * Raises runtime events, the ones Lua listens to with Runtime:addEventListener(name, listener).
 */
public class BL_Events {
  /**
   * Sends an event named name with the fields of data. It may be called from any thread: the event
   * reaches Lua later, on the Lua thread. Without a running activity it is dropped.
   */
  public static void sendRuntimeEvent(final String name, Map<String, String> data) {
    CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
    if (activity == null) {
      return;
    }
    final Map<String, String> fields = new HashMap<String, String>(data);
    activity.getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
      public void executeUsing(CoronaRuntime runtime) {
        LuaState L = runtime.getLuaState();
        CoronaLua.newEvent(L, name);
        for (Map.Entry<String, String> field : fields.entrySet()) {
          L.pushString(field.getValue());
          L.setField(-2, field.getKey());
        }
        CoronaLua.dispatchRuntimeEvent(L);
      }
    });
  }
}
