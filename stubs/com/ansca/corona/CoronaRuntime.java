// Stand-in for the Corona (Solar2D) engine, the host program (not served): one Lua runtime.
// Its Lua state loads plugins on require as the engine does (plugin.x.y -> plugin.x.y.LuaLoader,
// invoked with the name at index 1) and has a global Runtime for runtime event listeners.
package com.ansca.corona;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.util.Map;
import java.util.WeakHashMap;

public class CoronaRuntime {
  private static final Map<LuaState, CoronaRuntime> runtimes = new WeakHashMap<>();
  private static final String SETUP =
      "local find_plugin = ...\n"
      + "table.insert(package.searchers, find_plugin)\n"
      + "Runtime = { listeners = {} }\n"
      + "function Runtime:addEventListener(name, listener)\n"
      + "  self.listeners[name] = self.listeners[name] or {}\n"
      + "  table.insert(self.listeners[name], listener)\n"
      + "  return true\n"
      + "end\n"
      + "function Runtime:dispatchEvent(event)\n"
      + "  for _, listener in ipairs(self.listeners[event.name] or {}) do listener(event) end\n"
      + "end\n";

  private final LuaState luaState = new LuaState();
  private boolean running = true;

  CoronaRuntime() {
    synchronized (runtimes) {
      runtimes.put(luaState, this);
    }
    luaState.load(SETUP, "=corona");
    luaState.pushJavaFunction(new JavaFunction() {
      public int invoke(LuaState L) {
        String name = L.checkString(1);
        try {
          Object loader = Class.forName(name + ".LuaLoader").getConstructor().newInstance();
          L.pushJavaFunction((JavaFunction) loader);
        } catch (ReflectiveOperationException e) {
          L.pushString("\n\tno plugin class '" + name + ".LuaLoader'");
        }
        return 1;
      }
    });
    luaState.call(1, 0);
  }

  static CoronaRuntime of(LuaState luaState) {
    synchronized (runtimes) {
      return runtimes.get(luaState);
    }
  }

  public LuaState getLuaState() {
    return luaState;
  }

  boolean isRunning() {
    return running;
  }

  void exit() {
    running = false;
  }
}
