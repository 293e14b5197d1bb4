package com.cydenia.buildergame;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.google.firebase.FirebaseApp;
import com.naef.jnlua.LuaState;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * Starts the app as its start does (Application, CoronaActivity, runtime) and runs Lua in it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  protected ActivityController<CoronaActivity> controller;
  protected CoronaActivity activity;
  protected LuaState L;

  /**
   * Android always has a default handler for uncaught exceptions; without one, Crashlytics' handler
   * ends the JVM when a library's background job from an earlier test fails.
   */
  @BeforeClass
  public static void defaultUncaughtExceptionHandler() {
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
  }

  @Before
  public void startApp() {
    CoronaEnvironment.addRuntimeListener(new CoronaRuntimeListener() {
      public void onLoaded(CoronaRuntime runtime) {
        L = runtime.getLuaState();
      }
      public void onSuspended(CoronaRuntime runtime) {}
      public void onResumed(CoronaRuntime runtime) {}
      public void onExiting(CoronaRuntime runtime) {}
    });
    controller = Robolectric.buildActivity(CoronaActivity.class).setup();
    activity = controller.get();
  }

  @After
  public void stopApp() {
    if (activity != null && !activity.isDestroyed()) {
      controller.pause().stop().destroy();
    }
    FirebaseApp.clearInstancesForTest();
  }

  /** Runs a Lua chunk in the app's runtime. */
  protected void lua(String chunk) {
    L.load(chunk, "=test");
    L.call(0, 0);
  }

  /** The value of a Lua expression, as Lua's tostring gives it. */
  protected String eval(String expression) {
    L.load("return tostring(" + expression + ")", "=test");
    L.call(0, 1);
    String value = L.toString(-1);
    L.pop(1);
    return value;
  }

  /**
   * Runs the main thread's pending work, and waits for work from other threads, until the Lua
   * condition holds. Without a network, Firebase's shared executors are held up by the 10-second
   * waits of the apps that earlier tests started, so the wait is longer than those.
   */
  protected void await(String condition) {
    await(condition, () -> eval(condition).equals("true"));
  }

  /** As await(String), for a condition that Java checks. */
  protected void await(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 30000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  protected void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
