/*
 * Drives the AdMob plugin through its Lua module and checks both what Lua sees and what lands on
 * the activity's overlay view. requirePlugin puts the global MobileAds request configuration back
 * to a neutral state, because it persists between tests. It then loads the module, collects every
 * AdmobEvent into ev and defines st() to list events as type:status pairs. views, sticker and
 * printed let assertions inspect the overlay's ad views and sticker images and capture what Lua
 * prints.
 */
package plugin.cydenia.lib_ads.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cydenia.buildergame.AppTest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class AdmobPluginTest extends AppTest {
  @Before
  public void requirePlugin() {
    // Rating, child-directed tag and test device list are reset so one test's init or
    // set_test_devices cannot affect the next.
    MobileAds.setRequestConfiguration(MobileAds.getRequestConfiguration().toBuilder()
        .setMaxAdContentRating("").setTagForChildDirectedTreatment(-1).setTestDeviceIds(null).build());
    lua("ads = require 'plugin.cydenia.lib_ads.admob'; ev = {}\n"
        + "Runtime:addEventListener('AdmobEvent', function(e) ev[#ev + 1] = e end)\n"
        + "function st() local t = {} for i, e in ipairs(ev) do t[i] = e.type .. ':' .. e.status end"
        + " return table.concat(t, ' ') end");
  }

  /**
   * Only direct children of the overlay are scanned; a matching view nested inside another layout
   * would not be found.
   */
  private <T> List<T> views(Class<T> type) {
    List<T> found = new ArrayList<>();
    FrameLayout overlay = activity.getOverlayView();
    for (int i = 0; i < overlay.getChildCount(); i++) {
      if (type.isInstance(overlay.getChildAt(i))) {
        found.add(type.cast(overlay.getChildAt(i)));
      }
    }
    return found;
  }

  /** The resource id of the only sticker's image. */
  private int sticker() {
    // Fails unless exactly one ImageView is on the overlay; the Robolectric shadow of its drawable
    // tells which resource it was created from.
    assertEquals(1, views(ImageView.class).size());
    return shadowOf(views(ImageView.class).get(0).getDrawable()).getCreatedFromResId();
  }

  /** What the chunk prints to System.out. */
  private String printed(String chunk) {
    // System.out is swapped for a buffer while the chunk and any posted work run, and restored in
    // finally so a failing chunk cannot leave output redirected.
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try {
      lua(chunk);
      idle();
    } finally {
      System.setOut(out);
    }
    return buffer.toString();
  }

  @Test
  public void initReturnsTrueAndSetsChildDirectedRequestConfiguration() {
    // init answers true synchronously; idle lets its work finish before the configuration is read,
    // and init fires no AdmobEvent.
    assertEquals("true", eval("ads.init('ca-app-pub-1~2', true, true)"));
    idle();
    RequestConfiguration configuration = MobileAds.getRequestConfiguration();
    assertEquals("G", configuration.getMaxAdContentRating());
    assertEquals(1, configuration.getTagForChildDirectedTreatment());
    assertEquals("0", eval("#ev"));
  }

  @Test
  public void bannerLoadsShowsHidesReportsItsInfoAndIsDestroyed() {
    // load_banner returns true at once, and the loaded event arrives later, so the test waits for
    // it.
    assertEquals("true", eval("ads.load_banner('banner-id')"));
    await("#ev == 1");
    assertEquals("banner:loaded admob BANNER 320 50 320 50", eval("st() .. ' ' .. ev[1].provider .. ' '"
        + " .. ev[1].size .. ' ' .. ev[1].width .. ' ' .. ev[1].height .. ' ' .. ev[1].pixel_width"
        + " .. ' ' .. ev[1].pixel_height"));
    // adapter is only filled in debug mode, which is off here.
    assertEquals("nil", eval("ev[1].adapter"));
    // Hiding and showing flip the same AdView between GONE and VISIBLE without removing it.
    AdView banner = views(AdView.class).get(0);
    assertEquals(View.VISIBLE, banner.getVisibility());
    assertEquals("true", eval("ads.hide_banner()"));
    assertEquals(View.GONE, banner.getVisibility());
    assertEquals("true", eval("ads.show_banner()"));
    assertEquals(View.VISIBLE, banner.getVisibility());

    // get_banner_info answers its listener asynchronously; its x and y must match the AdView's
    // on-screen position.
    lua("ads.get_banner_info{listener = function(e) info = e end}");
    await("info ~= nil");
    int[] pos = new int[2];
    banner.getLocationOnScreen(pos);
    assertEquals("banner_event " + pos[0] + " " + pos[1] + " BANNER 320 50", eval("info.name .. ' '"
        + " .. info.x .. ' ' .. info.y .. ' ' .. info.size .. ' ' .. info.pixel_width .. ' ' .. info.height"));

    assertEquals("true", eval("ads.destroy_banner()"));
    // destroy_banner removes the AdView from the overlay.
    assertTrue(views(AdView.class).isEmpty());
  }

  @Test
  public void bannerStickerGoesJustBelowTheBannerWithTheImageOfItsMode() {
    // The argument after the size is a top offset: 40 puts the banner's top 40 pixels down.
    lua("ads.load_banner('banner-id', false, false, false, 'top', 'portrait', 'BANNER', 320, 50, 40)");
    await("#ev == 1");
    idle();
    AdView banner = views(AdView.class).get(0);
    assertEquals(40, banner.getTop());
    // The second argument of set_auto_banner_sticker picks the image; the assertions show 1 gives
    // ad_sticker, 2 ad_sticker_low_round and 3 ad_sticker_low.
    lua("ads.set_auto_banner_sticker(false, 1); ads.show_banner_sticker()");
    assertEquals(R.drawable.ad_sticker, sticker());
    ImageView image = views(ImageView.class).get(0);
    // The sticker is placed by margins at the banner's window position plus its height: top 40
    // plus height 50 gives topMargin 90.
    FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) image.getLayoutParams();
    int[] pos = new int[2];
    banner.getLocationInWindow(pos);
    assertEquals(pos[0], layout.leftMargin);
    assertEquals(pos[1] + banner.getHeight(), layout.topMargin);
    assertEquals(90, layout.topMargin);

    // sticker() requires exactly one image, so each show replaces the previous sticker rather than
    // adding one.
    lua("ads.set_auto_banner_sticker(false, 2); ads.show_banner_sticker()");
    assertEquals(R.drawable.ad_sticker_low_round, sticker());
    lua("ads.set_auto_banner_sticker(false, 3); ads.show_banner_sticker()");
    assertEquals(R.drawable.ad_sticker_low, sticker());

    // With auto sticker on, a reload with the final true argument removes the old sticker at once,
    // and the new mode-3 sticker appears only after the banner loads.
    lua("ads.set_auto_banner_sticker(true, 3)");
    assertEquals("true", eval("ads.get_auto_banner_sticker()"));
    lua("ads.load_banner('banner-id', false, false, false, 'top', 'portrait', 'BANNER', 320, 50, 0, true)");
    assertTrue(views(ImageView.class).isEmpty());
    await("#ev == 2");
    idle();
    assertEquals(R.drawable.ad_sticker_low, sticker());
  }

  @Test
  public void interstitialLoadsShowsOnceAndCloses() {
    // The loaded flag is true only between the loaded event and the show; showing emits opened and
    // closed and clears it.
    assertEquals("false", eval("ads.is_interstitial_loaded()"));
    assertEquals("true", eval("ads.load_interstitial('inter-id')"));
    await("#ev == 1");
    assertEquals("true", eval("ads.is_interstitial_loaded()"));
    assertEquals("true", eval("ads.show_interstitial()"));
    await("#ev == 3");
    assertEquals("interstitial:loaded interstitial:opened interstitial:closed", eval("st()"));
    assertEquals("false", eval("ads.is_interstitial_loaded()"));
  }

  @Test
  public void rewardedVideoReportsTheRewardAndNoAbortOnClose() {
    assertEquals("false", eval("ads.is_video_loaded()"));
    assertEquals("true", eval("ads.load_video('video-id')"));
    await("#ev == 1");
    assertEquals("true", eval("ads.is_video_loaded()"));
    assertEquals("true", eval("ads.show_video()"));
    // Waiting for at least three events and then idling lets any later event arrive, so the exact
    // st() match proves nothing follows show_video_finished.
    await("#ev >= 3");
    idle();
    assertEquals("rewardedVideo:loaded rewardedVideo:show_video_started rewardedVideo:show_video_finished",
        eval("st()"));
    assertEquals("false", eval("ads.is_video_loaded()"));
  }

  @Test
  public void testDevicesReachTheRequestConfigurationAndDebugModeAddsTheAdapter() {
    // Only non-empty string values are kept, under named and array keys alike: 5 and '' are
    // dropped, leaving DEV-A and DEV-B, and the TreeSet makes the check independent of order.
    lua("ads.set_test_mode(true)");
    lua("ads.set_test_devices{a = 'DEV-A', [2] = 'DEV-B', c = 5, d = ''}");
    assertEquals("[DEV-A, DEV-B]",
        new TreeSet<>(MobileAds.getRequestConfiguration().getTestDeviceIds()).toString());
    String out = printed("ads.list_test_devices()");
    assertTrue(out, out.contains("test_device [a] = DEV-A"));
    assertTrue(out, out.contains("test_device [2] = DEV-B"));
    assertTrue(out, !out.contains("[c]") && !out.contains("[d]"));

    // With debug mode on, load events carry the adapter class name.
    lua("ads.SetDebugMode(true); ads.load_interstitial('inter-id')");
    await("#ev == 1");
    assertEquals("com.google.ads.mediation.admob.AdMobAdapter", eval("ev[1].adapter"));
  }

  @Test
  public void adInspectorOpensAndClosesWithoutAnAdEvent() {
    // The inspector only prints a line and fires no AdmobEvent.
    String out = printed("ads.open_ad_inspector()");
    assertTrue(out, out.contains("open_ad_inspector"));
    assertEquals("0", eval("#ev"));
  }

  @Test
  public void suspendResumeKeepTheBannerAndExitDestroysIt() {
    lua("ads.load_banner('banner-id')");
    await("#ev == 1");
    AdView banner = views(AdView.class).get(0);
    assertNotNull(banner.getResponseInfo());
    // Pause and resume keep the same AdView and its response info; a full pause, stop and destroy
    // clears the response info, which is how the banner's destruction is observed.
    controller.pause();
    controller.resume();
    idle();
    assertSame(banner, views(AdView.class).get(0));
    assertNotNull(banner.getResponseInfo());
    controller.pause().stop().destroy();
    idle();
    assertNull(banner.getResponseInfo());
  }

  @Test
  public void bannerRulesBeforeALoadWhileLoadingAndOnReload() {
    // Before any load, banner info reports 'no adview' and no x, no sticker is shown and
    // destroy_banner still returns true.
    lua("ads.get_banner_info{listener = function(e) info = e end}; ads.show_banner_sticker()");
    await("info ~= nil");
    assertEquals("banner_event no adview nil", eval("info.name .. ' ' .. info.info .. ' ' .. tostring(info.x)"));
    assertTrue(views(ImageView.class).isEmpty());
    assertEquals("true", eval("ads.destroy_banner()"));

    // The second hide comes while the load is pending and still leaves the loaded banner GONE; a
    // sticker shown then is GONE too, with image ad_sticker_low_round.
    lua("ads.hide_banner(); ads.load_banner('banner-id'); ads.hide_banner()");
    await("#ev == 1");
    AdView banner = views(AdView.class).get(0);
    assertEquals(View.GONE, banner.getVisibility());
    lua("ads.show_banner_sticker()");
    assertEquals(R.drawable.ad_sticker_low_round, sticker());
    assertEquals(View.GONE, views(ImageView.class).get(0).getVisibility());
    // show_banner_sticker(false) removes the sticker image.
    lua("ads.show_banner(); ads.show_banner_sticker(false)");
    assertTrue(views(ImageView.class).isEmpty());

    // Loading while a banner exists, without the reload flag, keeps the same AdView, shows it
    // again and fires no new event, so the other id and bottom position are ignored.
    lua("ads.hide_banner(); ads.load_banner('other-id', false, false, false, 'bottom')");
    idle();
    assertSame(banner, views(AdView.class).get(0));
    assertEquals(View.VISIBLE, banner.getVisibility());
    assertEquals("1", eval("#ev"));

    // With reload set, the old AdView is replaced by one at bottom centre; the CALCULATED size
    // given 160 by 50 is reported as 320x100, and auto sticker adds ad_sticker under it.
    lua("ads.set_auto_banner_sticker(true)\n"
        + "ads.load_banner('banner-id', false, false, false, 'bottom', 'portrait', 'CALCULATED', 160, 50, 0, true)");
    await("#ev == 2");
    idle();
    AdView bottom = views(AdView.class).get(0);
    assertNotSame(banner, bottom);
    assertEquals(1, views(AdView.class).size());
    assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
        ((FrameLayout.LayoutParams) bottom.getLayoutParams()).gravity);
    assertEquals("320x100", eval("ev[2].size"));
    assertEquals(R.drawable.ad_sticker, sticker());
    // Destroying the banner also removes its sticker.
    lua("ads.destroy_banner()");
    assertTrue(views(ImageView.class).isEmpty());

    // An empty unit id fails through the normal event path with status noads and an explanatory
    // info.
    lua("ads.load_banner('')");
    await("#ev == 3");
    assertEquals("banner:noads Invalid request: the ad unit id is empty.", eval("ev[3].type .. ':' .. ev[3].status .. ' ' .. ev[3].info"));
  }

  @Test
  public void fullScreenAdRulesBeforeALoadWhenLoadedAndWithAnEmptyId() {
    // Showing before any load still returns true but emits nothing.
    assertEquals("true", eval("ads.show_interstitial() and ads.show_video()"));
    idle();
    assertEquals("0", eval("#ev"));

    // An empty id gives noads for both ad kinds and leaves neither loaded.
    lua("ads.load_interstitial(''); ads.load_video('')");
    await("#ev == 2");
    assertEquals("interstitial:noads rewardedVideo:noads", eval("st()"));
    assertEquals("Invalid request: the ad unit id is empty.", eval("ev[1].info"));
    assertEquals("false", eval("ads.is_interstitial_loaded() or ads.is_video_loaded()"));

    // Once an ad is loaded, loading with another id loads nothing new: a loaded event is re-sent
    // with info already_loaded and the new id, and the count after idle shows no further event.
    lua("ads.load_interstitial('a'); ads.load_video('a')");
    await("#ev == 4");
    lua("ev = {}; ads.load_interstitial('b'); ads.load_video('b')");
    await("#ev == 2");
    assertEquals("interstitial:loaded rewardedVideo:loaded", eval("st()"));
    assertEquals("already_loaded b already_loaded b",
        eval("ev[1].info .. ' ' .. ev[1].id .. ' ' .. ev[2].info .. ' ' .. ev[2].id"));
    idle();
    assertEquals("2", eval("#ev"));
  }

  @Test
  public void initWithoutAppIdAndTestDeviceListsThatClearOrAreNoTable() {
    // init with an empty id still returns true and, without the later flags, leaves the rating
    // empty.
    assertEquals("true", eval("ads.init('')"));
    idle();
    assertEquals("", MobileAds.getRequestConfiguration().getMaxAdContentRating());

    // A non-table argument raises an error, caught by pcall, and keeps the previous list; an empty
    // table clears it.
    lua("ads.set_test_devices{'DEV-1'}; pcall(ads.set_test_devices, 'DEV-2')");
    assertEquals("[DEV-1]", MobileAds.getRequestConfiguration().getTestDeviceIds().toString());
    lua("ads.set_test_devices{}");
    assertTrue(MobileAds.getRequestConfiguration().getTestDeviceIds().isEmpty());
  }
}
