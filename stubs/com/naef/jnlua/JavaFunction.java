// Stand-in for JNLua (the engine's Lua binding, not served): a Java function callable from Lua.
package com.naef.jnlua;

public interface JavaFunction {
  /**
   * Called with the function's arguments at stack indexes 1..n; returns how many values on the
   * top of the stack are its results.
   */
  int invoke(LuaState luaState);
}
