package com.cydenia.utils;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.LuaState;

import java.util.Hashtable;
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
    // A field without a value is left out, as a nil field in Lua.
    final Hashtable<Object, Object> event = new Hashtable<Object, Object>();
    for (Map.Entry<String, String> field : data.entrySet()) {
      if (field.getValue() != null) {
        event.put(field.getKey(), field.getValue());
      }
    }
    event.put("name", name);
    activity.getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
      public void executeUsing(CoronaRuntime runtime) {
        LuaState L = runtime.getLuaState();
        CoronaLua.pushHashtable(L, event);
        CoronaLua.dispatchRuntimeEvent(L);
      }
    });
  }
}
