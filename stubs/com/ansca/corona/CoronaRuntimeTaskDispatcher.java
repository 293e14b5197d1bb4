// Stand-in for the Corona (Solar2D) engine, the host program (not served): runs tasks later on the
// Lua thread, which is the main thread here. Tasks for a runtime that has exited are dropped.
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

public class CoronaRuntimeTaskDispatcher {
  private final CoronaRuntime runtime;

  public CoronaRuntimeTaskDispatcher(LuaState luaState) {
    runtime = CoronaRuntime.of(luaState);
  }

  public void send(final CoronaRuntimeTask task) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        if (runtime != null && runtime.isRunning()) {
          task.executeUsing(runtime);
        }
      }
    });
  }
}
