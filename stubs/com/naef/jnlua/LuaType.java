// Stand-in for JNLua (the engine's Lua binding, not served): the Lua value types, in Lua's order.
package com.naef.jnlua;

public enum LuaType {
  NIL, BOOLEAN, LIGHTUSERDATA, NUMBER, STRING, TABLE, FUNCTION, USERDATA, THREAD;

  public String displayText() {
    return this == LIGHTUSERDATA ? "userdata" : name().toLowerCase();
  }
}
