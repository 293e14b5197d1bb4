/*
 * Checks the native utils Lua module against values planted in Robolectric's secure settings and
 * package manager: the advertising id with its limit-tracking flag, the Android id and installed
 * packages, plus random UUIDs and the app set id listener.
 */
package plugin.cydenia.nativeutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.cydenia.buildergame.AppTest;

import org.junit.Test;

import java.util.UUID;

public class NativeUtilsPluginTest extends AppTest {
  /**
   * The advertising id expected while ad tracking is limited.
   */
  private static final String ZERO = "00000000-0000-0000-0000-000000000000";

  /**
   * Writes the two secure settings the advertising id comes from here, then requires the module so
   * the calls after it see them.
   */
  private void fireAdId(int limit, String id) {
    ContentResolver cr = activity.getContentResolver();
    Settings.Secure.putInt(cr, "limit_ad_tracking", limit);
    Settings.Secure.putString(cr, "advertising_id", id);
    lua("nu = require 'plugin.cydenia.nativeutils'");
  }

  @Test
  public void advertisingIdFallsBackToSettingsOrZeroId() {
    String id = UUID.randomUUID().toString();
    // With tracking allowed, the sync call and the async event both give the planted id, and the
    // async result is stored.
    fireAdId(0, id);
    assertEquals(id, eval("nu.getAdvertisingId()"));
    lua("ev = {}; Runtime:addEventListener('AdvertisingIdEvent', function(e) ev[#ev + 1] = e end)");
    assertEquals("true", eval("nu.requestAdvertisingId_async()"));
    await("#ev == 1");
    assertEquals(id + " nil", eval("ev[1].gaid .. ' ' .. tostring(ev[1].error)"));
    assertEquals(id, eval("nu.getStoredAdvertisingId()"));

    // With tracking limited, the sync call gives ZERO, the async event has only an error, and the
    // stored id keeps the earlier value.
    fireAdId(1, "ignored");
    assertEquals(ZERO, eval("nu.getAdvertisingId()"));
    lua("nu.requestAdvertisingId_async()");
    await("#ev == 2");
    assertEquals("can not retrieve advertising id nil", eval("ev[2].error .. ' ' .. tostring(ev[2].gaid)"));
    assertEquals(id, eval("nu.getStoredAdvertisingId()"));
  }

  @Test
  public void randomUuidIsNewEachCall() {
    lua("nu = require 'plugin.cydenia.nativeutils'; a, b = nu.get_random_UUID(), nu.get_random_UUID()");
    // Lower-case hex in 8-4-4-4-12 groups; two calls must differ.
    assertTrue(eval("a").matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"));
    assertNotEquals(eval("a"), eval("b"));
  }

  @Test
  public void isPackageInstalled() {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.example.other";
    shadowOf(activity.getPackageManager()).installPackage(info);
    lua("nu = require 'plugin.cydenia.nativeutils'");
    assertEquals("true", eval("nu.isPackageInstalled('com.example.other')"));
    assertEquals("false", eval("nu.isPackageInstalled('com.example.missing')"));
    // An empty or missing name gives false rather than an error.
    assertEquals("false", eval("nu.isPackageInstalled('')"));
    assertEquals("false", eval("nu.isPackageInstalled()"));
  }

  @Test
  public void androidIdRawAndMd5() {
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
    lua("nu = require 'plugin.cydenia.nativeutils'");
    assertEquals("abc", eval("nu.get_android_id()"));
    assertEquals("abc", eval("nu.get_android_id(false)"));
    // Passing true returns the upper-case hex MD5 of the raw id.
    assertEquals("900150983CD24FB0D6963F7D28E17F72", eval("nu.get_android_id(true)"));
  }

  @Test
  public void appSetIdReachesListener() {
    lua("nu = require 'plugin.cydenia.nativeutils'; ev = {}\n"
        + "nu.get_appsetid{listener = function(e) ev[#ev + 1] = e end}; nu.get_appsetid{}");
    await("#ev == 1");
    assertEquals("native_utils_event 1 SCOPE_APP", eval("ev[1].name .. ' ' .. ev[1].scope .. ' ' .. ev[1].scope_name"));
    assertTrue(eval("#ev[1].appset_id > 0").equals("true"));
    // The second call has no listener, so after idle the count stays at one.
    idle();
    assertEquals("1", eval("#ev"));
  }
}
