package com.cydenia.utils;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

import java.util.Hashtable;

/**
 * Helpers for plugin functions: reading an options table and calling a Lua listener.
 */
public class lua_utils {

  /**
   * Named fields of the options table at a stack index. A field that is absent or of another type
   * reads as null (false for get_boolean); when the argument is no table every field is absent.
   */
  public static class lua_params {
    private final LuaState L;
    private final int index;
    private final boolean is_table;

    public lua_params(LuaState L, int index) {
      this.L = L;
      this.index = index < 0 ? L.getTop() + index + 1 : index;
      this.is_table = L.type(this.index) == LuaType.TABLE;
    }

    /** Pushes the field when it has the given type and tells whether it did. */
    private boolean push_field(String name, LuaType type) {
      if (!is_table) {
        return false;
      }
      L.getField(index, name);
      if (L.type(-1) == type) {
        return true;
      }
      L.pop(1);
      return false;
    }

    public String get_string(String name) {
      if (!push_field(name, LuaType.STRING)) {
        return null;
      }
      String value = L.toString(-1);
      L.pop(1);
      return value;
    }

    public boolean get_boolean(String name) {
      if (!push_field(name, LuaType.BOOLEAN)) {
        return false;
      }
      boolean value = L.toBoolean(-1);
      L.pop(1);
      return value;
    }

    public Integer get_integer(String name) {
      if (!push_field(name, LuaType.NUMBER)) {
        return null;
      }
      int value = L.toInteger(-1);
      L.pop(1);
      return value;
    }

    public Double get_double(String name) {
      if (!push_field(name, LuaType.NUMBER)) {
        return null;
      }
      double value = L.toNumber(-1);
      L.pop(1);
      return value;
    }

    /** A registry reference to the function field, which the lua_listener given it releases. */
    public Integer get_function_ref(String name) {
      if (!push_field(name, LuaType.FUNCTION)) {
        return null;
      }
      return L.ref(LuaState.REGISTRYINDEX);
    }
  }

  /**
   * A Lua function and the fields of the one event it is called with: name, then the params that
   * were added (strings, numbers, booleans and Hashtables, which become tables).
   */
  public static class lua_listener {
    private final int function_ref;
    private final Hashtable<Object, Object> event = new Hashtable<Object, Object>();
    /** The runtime that holds the function: the one running when the listener is made. */
    private final CoronaRuntimeTaskDispatcher dispatcher;

    public lua_listener(Integer function_ref, String event_name) {
      this.function_ref = function_ref;
      event.put("name", event_name);
      CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
      dispatcher = activity != null ? activity.getRuntimeTaskDispatcher() : null;
    }

    public void add_event_param(String name, Object value) {
      if (value != null) {
        event.put(name, value);
      }
    }

    /** Calls the function later on the Lua thread, unless its runtime has ended. */
    public void dispatch() {
      if (dispatcher == null) {
        return;
      }
      final Hashtable<Object, Object> fields = new Hashtable<Object, Object>(event);
      dispatcher.send(new CoronaRuntimeTask() {
        public void executeUsing(CoronaRuntime runtime) {
          LuaState L = runtime.getLuaState();
          L.rawGet(LuaState.REGISTRYINDEX, function_ref);
          CoronaLua.deleteRef(L, function_ref);
          CoronaLua.pushHashtable(L, fields);
          L.call(1, 0);
        }
      });
    }
  }
}
