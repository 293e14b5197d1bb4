package com.cydenia.buildergame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.ansca.corona.CoronaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;
import java.util.Random;

/**
 * The app's start under Robolectric, its Android host here (not a test, and not in the test run):
 * runs the Lua script named by -Dcorona.main (examples/main.lua by default) as the engine runs
 * main.lua, lets the UI and Lua-thread work run, and prints each activity the app asks to start.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() throws InterruptedException {
    if (System.getProperty("corona.main") == null) {
      System.setProperty("corona.main", "examples/main.lua");
    }
    Application app = RuntimeEnvironment.getApplication();
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
        String.format(Locale.ROOT, "%016x", new Random().nextLong()));
    // As `adb shell setprop log.tag.FA VERBOSE` does on a device: Analytics shows what it logs.
    ShadowLog.setLoggable("FA", Log.VERBOSE);

    ActivityController<CoronaActivity> controller = Robolectric.buildActivity(CoronaActivity.class).setup();
    run(app, 5000);
    controller.pause().resume();
    run(app, 500);
    controller.pause().stop().destroy();
    run(app, 100);
  }

  private static void run(Application app, long millis) throws InterruptedException {
    for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent intent;
      while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
        System.out.println("[activity started] action=" + intent.getAction() + " data=" + intent.getData()
            + " package=" + intent.getPackage());
      }
      Thread.sleep(20);
    }
  }
}
