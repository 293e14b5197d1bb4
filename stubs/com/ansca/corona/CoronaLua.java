// Stand-in for the Corona (Solar2D) engine, the host program (not served): Lua helpers.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

import java.util.Hashtable;
import java.util.Map;

public final class CoronaLua {
  public static final int REFNIL = -1;

  private CoronaLua() {}

  public static void deleteRef(LuaState L, int ref) {
    if (ref != REFNIL) {
      L.unref(LuaState.REGISTRYINDEX, ref);
    }
  }

  /** Pushes a table with the entries of the hashtable; nested hashtables become nested tables. */
  public static void pushHashtable(LuaState L, Hashtable<Object, Object> hashtable) {
    L.newTable();
    for (Map.Entry<Object, Object> entry : hashtable.entrySet()) {
      pushValue(L, entry.getKey());
      pushValue(L, entry.getValue());
      L.rawSet(-3);
    }
  }

  @SuppressWarnings("unchecked")
  private static void pushValue(LuaState L, Object value) {
    if (value instanceof Hashtable) {
      pushHashtable(L, (Hashtable<Object, Object>) value);
    } else if (value instanceof Boolean) {
      L.pushBoolean((Boolean) value);
    } else if (value instanceof Number) {
      L.pushNumber(((Number) value).doubleValue());
    } else {
      L.pushString(String.valueOf(value));
    }
  }

  /** Pops the event on the top of the stack and hands it to Runtime's listeners of its name. */
  public static void dispatchRuntimeEvent(LuaState L) {
    L.getGlobal("Runtime");
    L.getField(-1, "dispatchEvent");
    L.pushValue(-2);
    L.pushValue(-4);
    L.call(2, 0);
    L.pop(2);
  }
}
