package com.cydenia.buildergame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.FrameLayout;

import com.chartboost.sdk.Chartboost;
import com.google.android.gms.ads.AdView;
import com.kidoz.sdk.api.KidozBanner;
import com.kidoz.sdk.api.PanelView;

import org.junit.Test;

public class AppFunctionsTest extends AppTest {
  /**
   * Collects the events of the given runtime event names in ev; s() lists their statuses, st(x)
   * is the last event with status x.
   */
  private void listen(String... names) {
    lua("ev = {}; function s() local t = {} for i, e in ipairs(ev) do t[i] = e.status end"
        + " return table.concat(t, ' ') end; function st(x) local r for _, e in ipairs(ev) do"
        + " if e.status == x then r = e end end return r end");
    for (String name : names) {
      lua("Runtime:addEventListener('" + name + "', function(e) ev[#ev + 1] = e end)");
    }
  }

  /** Runs a Lua chunk off the main thread, as the engine runs Lua, so UI tasks wait their turn. */
  private void luaOffMainThread(String chunk) throws InterruptedException {
    Thread thread = new Thread(() -> lua(chunk));
    thread.start();
    thread.join();
  }

  /** Checks that the overlay holds count views of a class, and returns the last. */
  private <T extends View> T find(Class<T> type, int count) {
    FrameLayout overlay = activity.getOverlayView();
    T found = null;
    int n = 0;
    for (int i = 0; i < overlay.getChildCount(); i++) {
      if (type.isInstance(overlay.getChildAt(i))) {
        found = type.cast(overlay.getChildAt(i));
        n++;
      }
    }
    assertEquals(count, n);
    return found;
  }

  @Test
  public void admobBannerLoadsInTheOverlayAndReportsItsHeight() {
    listen("BannerEvent");
    lua("loadAdmob('ca-app-pub-1/2')");
    await("st('loaded') and st('banner_height') ~= nil");
    AdView banner = find(AdView.class, 1);
    assertEquals(View.VISIBLE, banner.getVisibility());
    assertEquals("admob", eval("st('loaded').provider"));
    assertEquals(String.valueOf(banner.getHeight()), eval("st('banner_height').height"));
  }

  @Test
  public void admobBannerCommands() throws InterruptedException {
    listen("BannerEvent");
    // "hide" before the banner loads keeps it hidden once loaded; each UI task has its own command
    luaOffMainThread("loadAdmob('ca-app-pub-1/1'); loadAdmob('hide'); loadAdmob('ca-app-pub-1/2')");
    await("st('loaded') ~= nil");
    AdView banner = find(AdView.class, 1);
    assertEquals(View.GONE, banner.getVisibility());
    lua("loadAdmob('show'); loadAdmob('on_pause'); loadAdmob('on_resume')");
    idle();
    assertEquals(View.VISIBLE, find(AdView.class, 1).getVisibility());
    lua("loadAdmob('hide')");
    assertEquals(View.GONE, banner.getVisibility());
    // a destroyed banner delivers no result, and a new banner replaces the old one
    lua("ev = {}; loadAdmob('ca-app-pub-1/3'); loadAdmob('destroy')");
    idle();
    find(AdView.class, 1);
    assertEquals("nil", eval("st('loaded')"));
    lua("loadAdmob('')");
    await("st('noads') ~= nil");
    assertEquals("admob Invalid request", eval("st('noads').provider .. ' ' .. st('noads').info"));
  }

  @Test
  public void admobInterstitialLoadsThenShows() {
    listen("InterstitialEvent");
    lua("loadAdmobInterstitial('ca-app-pub-1/4')");
    await("#ev == 1");
    assertEquals("admob loaded", eval("ev[1].provider .. ' ' .. s()"));
    lua("loadAdmobInterstitial('ca-app-pub-1/4')");
    await("#ev == 4");
    assertEquals("loaded opened closed loaded", eval("s()"));
  }

  @Test
  public void admobInterstitialPreloadChangedIdPendingAndFailedLoads() {
    listen("InterstitialEvent");
    // a second call while the load is pending requests nothing
    lua("loadAdmobInterstitial('ca-app-pub-1/4'); loadAdmobInterstitial('ca-app-pub-1/4')");
    await("#ev == 1");
    // preload_only on a loaded ad loads a fresh one instead of showing
    lua("loadAdmobInterstitial('ca-app-pub-1/4', 'test', 'preload_only')");
    await("#ev == 2");
    // a changed ad unit id loads for the new id instead of showing the old ad
    lua("loadAdmobInterstitial('ca-app-pub-1/5')");
    await("#ev == 3");
    idle();
    assertEquals("loaded loaded loaded", eval("s()"));
    // a failed load lets the next call try again
    lua("loadAdmobInterstitial('')");
    await("#ev == 4");
    lua("loadAdmobInterstitial('')");
    await("#ev == 5");
    assertEquals("noads noads Invalid request", eval("s():sub(22) .. ' ' .. ev[5].info"));
  }

  @Test
  public void chartboostCachesShowsAndClosesOnBack() throws InterruptedException {
    Chartboost.onDestroy(activity);
    listen("InterstitialEvent");
    // each UI task has its own arguments
    luaOffMainThread("loadChartboost('app-id', 'app-sig'); loadChartboost('on_pause')");
    await("#ev == 1");
    assertEquals("chartboost loaded", eval("ev[1].provider .. ' ' .. s()"));
    lua("loadChartboost('app-id', 'app-sig')");
    await("#ev == 2");
    assertEquals("true", eval("loadChartboost('back_button')"));
    await("#ev == 3");
    assertEquals("loaded opened closed", eval("s()"));
    assertEquals("false", eval("loadChartboost('back_button')"));
  }

  @Test
  public void chartboostIgnoresCommandsBeforeInitAndPreloadCaches() {
    // a session (of an earlier runtime) with a cached ad, which commands before init leave alone
    Chartboost.onDestroy(activity);
    Chartboost.startWithAppId(activity, "old", "sig");
    Chartboost.cacheInterstitial("Default");
    idle();
    listen("InterstitialEvent");
    assertEquals("0", eval("select('#', loadChartboost('back_button'))"));
    lua("loadChartboost('destroy'); loadChartboost('on_pause'); loadChartboost('app-id', 'app-sig')");
    await("#ev == 1");
    assertEquals("opened", eval("s()"));
    // preload_only caches again even with an ad cached
    lua("loadChartboost('back_button'); loadChartboost('app-id', 'app-sig')");
    await("#ev == 3");
    lua("loadChartboost('app-id', 'app-sig', 'preload_only')");
    await("#ev == 4");
    assertEquals("opened closed loaded loaded", eval("s()"));
  }

  @Test
  public void kidozInitBannerFeedAndPanel() {
    listen("InterstitialEvent", "KidozEvent");
    lua("Kidoz('init', 'pub-id', 'token')");
    await("#ev == 1");
    assertEquals("kidoz loaded", eval("ev[1].provider .. ' ' .. s()"));
    lua("Kidoz('show_banner'); Kidoz('show_feed')");
    idle();
    KidozBanner banner = find(KidozBanner.class, 1);
    assertEquals(View.VISIBLE, banner.getVisibility());
    lua("Kidoz('hide_banner')");
    assertEquals(View.GONE, banner.getVisibility());
    lua("Kidoz('show_banner')");
    assertEquals(View.VISIBLE, banner.getVisibility());
    lua("ev = {}; Kidoz('create_panel', 'left')");
    await("#ev == 1");
    PanelView panel = find(PanelView.class, 1);
    lua("Kidoz('hide_panel')");
    assertEquals(View.GONE, panel.getVisibility());
    lua("Kidoz('create_panel', 'center'); Kidoz('expand_panel')");
    assertEquals(View.VISIBLE, panel.getVisibility());
    lua("Kidoz('check_is_panel_expanded'); Kidoz('collapse_panel'); Kidoz('create_panel', 'right')");
    await("#ev == 4");
    find(PanelView.class, 1);
    lua("for i, e in ipairs(ev) do ev[i] = {status = e.status .. '=' .. e.extras} end");
    assertEquals("panel_ready=true check_is_panel_expanded=true expanded_panel=true"
        + " expanded_panel=false", eval("s()"));
  }

  @Test
  public void kidozFailedInitAndPanelBeforeReady() {
    listen("InterstitialEvent", "KidozEvent");
    lua("Kidoz('init', '', 'token')");
    idle();
    assertEquals("noads", eval("s()"));
    lua("Kidoz('init', 'pub-id', 'token'); Kidoz('init', 'pub-id', 'token')");
    idle();
    assertEquals("noads loaded", eval("s()"));
    // panel actions before onPanelReady do nothing, and the check answers false
    lua("ev = {}; Kidoz('check_is_panel_expanded'); Kidoz('create_panel');"
        + " Kidoz('expand_panel'); Kidoz('check_is_panel_expanded')");
    await("#ev == 3");
    assertNotNull(find(PanelView.class, 1));
    lua("Kidoz('check_is_panel_expanded')");
    await("#ev == 4");
    lua("for i, e in ipairs(ev) do ev[i] = {status = e.status .. '=' .. e.extras} end");
    assertEquals("check_is_panel_expanded=false check_is_panel_expanded=false panel_ready=true"
        + " check_is_panel_expanded=false", eval("s()"));
  }
}
