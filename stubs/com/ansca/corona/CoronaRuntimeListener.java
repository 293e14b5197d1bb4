// Stand-in for the Corona (Solar2D) engine, the host program (not served): runtime lifecycle.
package com.ansca.corona;

public interface CoronaRuntimeListener {
  /** The runtime is ready; the main Lua script has not run yet. */
  void onLoaded(CoronaRuntime runtime);

  /** The main Lua script has run. */
  default void onStarted(CoronaRuntime runtime) {}

  void onSuspended(CoronaRuntime runtime);

  void onResumed(CoronaRuntime runtime);

  void onExiting(CoronaRuntime runtime);
}
