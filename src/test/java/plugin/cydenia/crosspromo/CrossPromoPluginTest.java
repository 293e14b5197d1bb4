/*
 * Tests the cross-promotion module against a shadow package manager. Fake packages are installed
 * with activities that take a chosen action and scheme. Each test then calls the module from Lua
 * and checks what it reports, or the intent it started: the open action for an installed app, the
 * market or https store link otherwise, the Play overlay for inline installs, and the error from
 * the install referrer setup.
 */
package plugin.cydenia.crosspromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.cydenia.buildergame.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public class CrossPromoPluginTest extends AppTest {
  /**
   * The action that marks an app as one the module can list and open.
   */
  private static final String OPEN = "com.cydenia.crosspromo.action.OPEN";

  /** Installs a package; with an action, one activity of it takes that action (and the scheme). */
  private void install(String pkg, String action, String scheme) throws Exception {
    ShadowPackageManager pm = shadowOf(activity.getPackageManager());
    PackageInfo info = new PackageInfo();
    info.packageName = pkg;
    pm.installPackage(info);
    if (action != null) {
      IntentFilter filter = new IntentFilter(action);
      // Intents started or queried implicitly match only activities whose filters include the
      // default category, so without it the activity would not be found.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      if (scheme != null) {
        filter.addDataScheme(scheme);
      }
      ComponentName main = new ComponentName(pkg, pkg + ".Main");
      // The activity has to exist before a filter can be attached to it.
      pm.addActivityIfNotPresent(main);
      pm.addIntentFilterForActivity(main, filter);
    }
  }

  private Intent started() {
    // Takes the oldest recorded start off the queue, so each call returns the next intent or null.
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test
  public void installedAppsAreThoseWithTheOpenActivity() throws Exception {
    install("com.cydenia.a", OPEN, null);
    install("com.cydenia.b", OPEN, null);
    install("com.other.c", Intent.ACTION_MAIN, null);
    lua("cp = require 'plugin.cydenia.crosspromo'; apps = cp.get_installed_apps(); table.sort(apps)");
    // The app itself declares the action too.
    assertEquals("com.cydenia.a,com.cydenia.b,com.cydenia.buildergame", eval("table.concat(apps, ',')"));
    assertEquals("true false false", eval("tostring(cp.is_app_installed{package = 'com.cydenia.a'}) .. ' '"
        + " .. tostring(cp.is_app_installed{package = 'com.other.c'}) .. ' ' .. tostring(cp.is_app_installed{package = 'com.none'})"));
  }

  @Test
  public void openAppStartsTheInstalledAppsOpenActivity() throws Exception {
    install("com.cydenia.a", OPEN, null);
    lua("require('plugin.cydenia.crosspromo').open_app{package = 'com.cydenia.a', store_url = 'https://s/a'}");
    Intent intent = started();
    assertEquals(OPEN + " com.cydenia.a true com.cydenia.buildergame", intent.getAction() + " " + intent.getPackage()
        + " " + intent.getBooleanExtra("is_crosspromo", false) + " " + intent.getStringExtra("source_app"));
  }

  @Test
  public void openAppWithoutTheAppOpensTheStoreElseTheStoreUrl() throws Exception {
    // With checking on, starting an intent that no installed activity resolves fails. Before the
    // market handler is installed, the first call therefore falls back to the https store URL, and
    // only afterwards does the market link succeed.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    install("com.browser", Intent.ACTION_VIEW, "https");
    lua("cp = require 'plugin.cydenia.crosspromo'; cp.open_app{package = 'com.cydenia.a', store_url = 'https://s/a'}");
    assertEquals("https://s/a", started().getDataString());
    install("com.store", Intent.ACTION_VIEW, "market");
    lua("cp.open_app{package = 'com.cydenia.a', store_url = 'https://s/a'}");
    assertEquals("market://details?id=com.cydenia.a", started().getDataString());
  }

  @Test
  public void inlineInstallStartsThePlayStoreOverlayUnlessModeIsStore() throws Exception {
    install("com.android.vending", Intent.ACTION_VIEW, "https");
    lua("cp = require 'plugin.cydenia.crosspromo'");
    assertEquals("true", eval("cp.inline_install{package = 'com.cydenia.a', referrer = 'utm_source=a.b'}"));
    Intent intent = started();
    // The referrer is URL-encoded, and even the dot becomes %2E.
    assertEquals("https://play.google.com/d?id=com.cydenia.a&referrer=utm_source%3Da%2Eb com.android.vending true com.cydenia.buildergame",
        intent.getDataString() + " " + intent.getPackage() + " " + intent.getBooleanExtra("overlay", false)
        + " " + intent.getStringExtra("callerId"));
    // Store mode opens the same details page, but the overlay extra is false.
    assertEquals("true", eval("cp.inline_install{package = 'com.cydenia.a', mode = 'store'}"));
    intent = started();
    assertEquals("https://play.google.com/d?id=com.cydenia.a false", intent.getDataString() + " " + intent.getBooleanExtra("overlay", true));
  }

  @Test
  public void inlineInstallWithoutPlayStoreOrPackageStartsNothing() throws Exception {
    lua("cp = require 'plugin.cydenia.crosspromo'");
    // Without the Play Store package, nothing is started and the call answers false.
    assertEquals("false", eval("cp.inline_install{package = 'com.cydenia.a'}"));
    install("com.android.vending", Intent.ACTION_VIEW, "https");
    // With the Play Store present, a missing package still answers false.
    assertEquals("false", eval("cp.inline_install{}"));
    // Neither of the failed calls above recorded a started activity.
    assertNull(started());
  }

  @Test
  public void installReferrerReportsTheSetupError() {
    lua("ev = {}; require('plugin.cydenia.crosspromo').get_install_referrer{listener = function(e) ev[#ev + 1] = e end}");
    await("#ev > 0");
    // The listener gets exactly one crosspromo_event, whose error names the failed referrer setup.
    assertEquals("1 crosspromo_event get_install_referrer FEATURE_NOT_SUPPORTED",
        eval("#ev .. ' ' .. ev[1].name .. ' ' .. ev[1].action .. ' ' .. ev[1].error"));
  }
}
