// Stand-in for the Corona (Solar2D) engine, the host program (not served): the activity that
// holds the runtime. On create it lays an overlay FrameLayout over its content and starts the
// runtime; at its first resume, once its view is up, it runs the main Lua script, the file named by
// the system property corona.main when it is set.
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.naef.jnlua.LuaState;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class CoronaActivity extends Activity {
  private FrameLayout overlayView;
  private CoronaRuntime runtime;
  private List<CoronaRuntimeListener> appListeners;
  private boolean suspended = false;
  private boolean started = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FrameLayout root = new FrameLayout(this);
    root.addView(new View(this));
    overlayView = new FrameLayout(this);
    root.addView(overlayView);
    setContentView(root);

    CoronaEnvironment.setCoronaActivity(this);
    runtime = new CoronaRuntime();
    appListeners = new ArrayList<>(CoronaEnvironment.getRuntimeListeners());
    for (CoronaRuntimeListener listener : CoronaEnvironment.getRuntimeListeners()) {
      listener.onLoaded(runtime);
    }
  }

  private void runMain() {
    String main = System.getProperty("corona.main");
    if (main != null) {
      try {
        LuaState L = runtime.getLuaState();
        L.load(new String(Files.readAllBytes(Paths.get(main)), StandardCharsets.UTF_8), "@" + main);
        L.call(0, 0);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }
    for (CoronaRuntimeListener listener : CoronaEnvironment.getRuntimeListeners()) {
      listener.onStarted(runtime);
    }
  }

  public FrameLayout getOverlayView() {
    return overlayView;
  }

  public DisplayCutout getDisplayCutout() {
    WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
    return insets == null ? null : insets.getDisplayCutout();
  }

  public CoronaRuntimeTaskDispatcher getRuntimeTaskDispatcher() {
    return new CoronaRuntimeTaskDispatcher(runtime.getLuaState());
  }

  @Override
  protected void onPause() {
    super.onPause();
    suspended = true;
    for (CoronaRuntimeListener listener : CoronaEnvironment.getRuntimeListeners()) {
      listener.onSuspended(runtime);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (!started) {
      started = true;
      runMain();
    }
    if (suspended) {
      suspended = false;
      for (CoronaRuntimeListener listener : CoronaEnvironment.getRuntimeListeners()) {
        listener.onResumed(runtime);
      }
    }
  }

  @Override
  protected void onDestroy() {
    for (CoronaRuntimeListener listener : CoronaEnvironment.getRuntimeListeners()) {
      listener.onExiting(runtime);
    }
    // The plugins loaded by this runtime end with it.
    CoronaEnvironment.getRuntimeListeners().retainAll(appListeners);
    runtime.exit();
    CoronaEnvironment.setCoronaActivity(null);
    super.onDestroy();
  }
}
