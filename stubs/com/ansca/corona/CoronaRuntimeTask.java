// Stand-in for the Corona (Solar2D) engine, the host program (not served): work for the Lua thread.
package com.ansca.corona;

public interface CoronaRuntimeTask {
  void executeUsing(CoronaRuntime runtime);
}
