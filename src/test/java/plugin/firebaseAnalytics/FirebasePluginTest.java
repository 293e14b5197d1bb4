/*
 * Drives the plugin.firebaseAnalytics Lua module through Lua chunks run in the app, then checks
 * what the module left in Lua globals, in its debug log and in Firebase itself. It covers
 * Analytics event parameters, Crashlytics calls, Remote Config, Installations and consent mode.
 * Each test requires the module afresh, and turns on SetDebugMode(true) before any call whose log
 * line it checks. Results that arrive later through listeners or callbacks are waited for with
 * await before they are read.
 */
package plugin.firebaseAnalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.cydenia.buildergame.AppTest;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * Relies on AppTest for lua, which runs a chunk; eval, which returns a Lua expression as a string;
 * and await.
 */
public class FirebasePluginTest extends AppTest {
  /** The plugin's debug output (SetDebugMode(true)), which shows what it computed. */
  private String log() {
    // Joins each message with a newline, so a contains check that ends in "\n" matches a whole
    // message and not just its prefix.
    StringBuilder s = new StringBuilder();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("plugin.firebase")) {
      // Strips the plugin's fixed prefix so that assertions can name the bare message.
      s.append(item.msg.replace("plugin.firebase 1.15: ", "")).append('\n');
    }
    return s.toString();
  }

  @Test
  public void analyticsLogsEventsWithTypedParams() {
    // Makes Analytics' own "FA" tag verbose, so that its "Logging event" line reaches ShadowLog
    // for the await below.
    ShadowLog.setLoggable("FA", Log.VERBOSE);
    lua("fb = require 'plugin.firebaseAnalytics'; fb.SetDebugMode(true); ok = fb.init()\n"
        + "fb.LogEvent('level_up', {level = 3, score = 2, name = 'a', win = true})\n"
        + "fb.LogEvent_typed('ev', {n = {kind = 'integer', value = 7}, d = {kind = 'double', value = 1.5},"
        + " s = {kind = 'string', value = 'x'}, b = {kind = 'boolean', value = true}, p = 2, q = 'y'})\n"
        + "fb.LogScreen('menu'); fb.SetUserProperties('tier', 'gold')");
    assertEquals("true", eval("ok"));
    String log = log();
    // In level_up, level 3 is logged as an integer, while score 2 becomes the number 2.0.
    assertTrue(log, log.contains("level: (integer)3\n") && log.contains("score: (number)2.0\n")
        && log.contains("name: (string)a\n") && log.contains("win: (boolean)true\n"));
    // Typed kinds keep 7 as an integer and 1.5 as a double, while the untyped p = 2 turns into 2.0
    // and q stays a string. The expected dump lists its keys in alphabetical order.
    assertTrue(log, log.contains("Bundle {\n b => true;\n d => 1.5;\n n => 7;\n p => 2.0;\n q => y;\n s => x;\n}"));
    // Analytics itself logs the event, as it stores it.
    await("Analytics logs level_up", () -> ShadowLog.getLogsForTag("FA").stream()
        .anyMatch(item -> item.msg.startsWith("Logging event: origin=app,name=level_up,")));
  }

  @Test
  public void analyticsTypeRulesAndBadArguments() {
    // early runs before init, to check that LogEvent then raises.
    lua("fb = require 'plugin.firebaseAnalytics'; early = pcall(fb.LogEvent, 'e', {})\n"
        + "fb.SetDebugMode(true); fb.init(); noname = pcall(fb.LogEvent); notable = pcall(fb.LogEvent_typed, 't', 5)\n"
        + "fb.LogEvent('post', {level = 3})\n"
        + "fb.LogEvent_typed('t', {'z', a = {value = 1}, b = {kind = 'integer', value = 'x'},"
        + " c = {kind = 'long', value = 1}, e = {kind = 'string'}, f = print, g = {kind = 'integer', value = 2}})");
    // Before init and without a name LogEvent raises; LogEvent_typed swallows a non-table.
    assertEquals("false false true", eval("tostring(early) .. ' ' .. tostring(noname) .. ' ' .. tostring(notable)"));
    // Outside level_up, level 3 is logged as (number)3.0.
    String log = log();
    // Only LEVEL_UP's level is a long.
    assertTrue(log, log.contains("level: (number)3.0\n"));
    // Numeric keys, missing or unknown kinds, mismatched or missing values, functions: dropped.
    assertTrue(log, log.contains("Bundle {\n g => 2;\n}"));
    // Equal first and last positions mean one Bundle was logged: the one from the typed call.
    // Neither the untyped 'post' event nor the non-table call produced one.
    assertEquals(log, log.indexOf("Bundle"), log.lastIndexOf("Bundle"));
  }

  @Test
  public void crashlyticsCallsReturnAndForcedCrashOnlyInDebugMode() {
    // quiet is taken before debug mode, when testForcedCrash returns without raising. Later calls
    // cover number, boolean and string values, plus a third argument to SetKeyValue.
    lua("fb = require 'plugin.firebaseAnalytics'; quiet = pcall(fb.testForcedCrash); fb.SetDebugMode(true)\n"
        + "fb.LogError('boom'); fb.SetMessage('m'); fb.SetKeyValue('k', 5); fb.SetKeyValue('b', true)\n"
        + "fb.SetKeyValue('s', 'v'); fb.SetKeyValue('height', 30, 'metres'); crash, err = pcall(fb.testForcedCrash)");
    assertEquals("true", eval("quiet"));
    assertEquals("false", eval("crash"));
    // In debug mode the forced crash raises an error whose message contains "Test Crash".
    assertTrue(eval("err"), eval("err").contains("Test Crash"));
    String log = log();
    // Numbers are logged as doubles (5 as 5.0), and the unit passed with height does not appear in
    // its line.
    assertTrue(log, log.contains("Corona exception: boom\n") && log.contains("Crashlytics SetMessage: m\n")
        && log.contains("SetKeyValue: k = 5.0\n") && log.contains("SetKeyValue: b = true\n")
        && log.contains("SetKeyValue: s = v\n") && log.contains("SetKeyValue: height = 30.0\n"));
  }

  @Test
  public void crashlyticsSkipsEmptyAndBadValues() {
    // LogError with no message raises. The calls after it each log one skip reason instead of
    // acting.
    lua("fb = require 'plugin.firebaseAnalytics'; fb.SetDebugMode(true); nomsg = pcall(fb.LogError)\n"
        + "fb.SetMessage(); fb.SetKeyValue('', 1); fb.SetKeyValue('k', nil); fb.SetKeyValue('t', {})");
    assertEquals("false", eval("nomsg"));
    String log = log();
    // The reasons appear in call order: missing message, empty key, nil value, then a table value
    // with its type.
    assertTrue(log, log.contains("empty message\nempty key\nvalue not specified for key: k\n"
        + "bad value type, skipping key (table): t\n"));
    // An empty SetMessage never logs a SetMessage line.
    assertTrue(log, !log.contains("SetMessage"));
  }

  /**
   * Records every FirebaseEvent as "service action status" in ev, so that tests see runtime events
   * even without callbacks.
   */
  private static final String EVENTS = "ev = {}; Runtime:addEventListener('FirebaseEvent', function(e)"
      + " ev[#ev + 1] = e.service .. ' ' .. e.action .. ' ' .. e.status end)\n";

  @Test
  public void remoteConfigDefaultsValuesFetchAndActivate() {
    lua("fb = require 'plugin.firebaseAnalytics'; " + EVENTS
        + "ok = fb.init_remote_config() and fb.set_remote_config_defaults({s = 'hi', n = 42, d = 1.5, b = true})\n"
        + "cb = {}; started = fb.fetch_remote_config(function(s) cb[#cb + 1] = 'fetch ' .. s end)"
        + " and fb.remote_config_fetch_only(function(s) cb[#cb + 1] = 'only ' .. s end)"
        + " and fb.activate_last_fetched_remote_config(function(s) cb[#cb + 1] = 'act ' .. s end)");
    assertEquals("true true", eval("ok") + " " + eval("started"));
    // Waits for all three callbacks, all three events, and the default 's' to become readable.
    await("#cb == 3 and #ev == 3 and fb.get_remote_config_value('s') == 'hi'");
    // Callbacks and events may arrive in any order, so both are sorted before comparison.
    lua("table.sort(cb); table.sort(ev)");
    // The expected outcome here is that the two fetches fail and the activate succeeds.
    assertEquals("act success,fetch failed,only failed", eval("table.concat(cb, ',')"));
    assertEquals("remote_config activate success,remote_config fetch failed,remote_config fetch_only failed",
        eval("table.concat(ev, ',')"));
    // The 'integer' kind yields a Lua number that prints as 42, and 'boolean' yields a real Lua
    // boolean.
    assertEquals("hi 42 number 1.5 true boolean", eval("fb.get_remote_config_value('s', 'string') .. ' '"
        + " .. fb.get_remote_config_value('n', 'integer') .. ' ' .. type(fb.get_remote_config_value('n', 'integer'))"
        + " .. ' ' .. fb.get_remote_config_value('d', 'double') .. ' ' .. tostring(fb.get_remote_config_value('b', 'boolean'))"
        + " .. ' ' .. type(fb.get_remote_config_value('b', 'boolean'))"));
    // The all-values table gives n as a float, so it concatenates as 42.0.
    assertEquals("hi 42.0 1.5 true", eval("(function(a) return a.s .. ' ' .. a.n .. ' ' .. a.d .. ' ' .. a.b end)"
        + "(fb.get_remote_config_all_values())"));
  }

  @Test
  public void remoteConfigRulesBeforeAndAfterInit() {
    // The extra parentheses keep only the first return value. Every call here comes before
    // init_remote_config.
    lua("fb = require 'plugin.firebaseAnalytics'\n"
        + "pre = tostring(fb.set_remote_config_defaults{a = 1}) .. ' ' .. tostring((fb.get_remote_config_value('a')))"
        + " .. ' ' .. tostring((fb.get_remote_config_all_values())) .. ' ' .. tostring(fb.fetch_remote_config())"
        + " .. ' ' .. tostring(fb.remote_config_fetch_only()) .. ' ' .. tostring(fb.activate_last_fetched_remote_config())\n"
        + "fb.set_remote_config_cache_expiration(60)\n"
        + EVENTS + "fb.init_remote_config(15); fb.set_remote_config_cache_expiration(3600); again = fb.init_remote_config()\n"
        + "bad = pcall(fb.set_remote_config_defaults, 5)\n"
        + "fb.set_remote_config_defaults({'z', t = {}, f = print, s = 'v', n = 3})\n"
        + "fetched = fb.fetch_remote_config('not a function')");
    // Before init, set and fetch calls return false and getters return nil.
    assertEquals("false nil nil false false false", eval("pre"));
    // A second init returns true, a non-table defaults argument raises, and a non-function
    // callback still starts the fetch.
    assertEquals("true false true", eval("again") + " " + eval("bad") + " " + eval("fetched"));
    // Without a callback the runtime event still arrives.
    await("#ev == 1 and fb.get_remote_config_value('s') == 'v'");
    assertEquals("remote_config fetch failed", eval("ev[1]"));
    // The cache expiration is the minimum fetch interval; the fetch timeout of init stays.
    await("the cache expiration", () -> FirebaseRemoteConfig.getInstance().getInfo().getConfigSettings()
        .getMinimumFetchIntervalInSeconds() == 3600);
    // The 15 passed to init is the fetch timeout, and the later cache-expiration call leaves it
    // unchanged.
    assertEquals(15, FirebaseRemoteConfig.getInstance().getInfo().getConfigSettings().getFetchTimeoutInSeconds());
    // Without a key, or with an empty one, the value is nil. An unknown kind 'other' still returns
    // n, here as 3.0.
    assertEquals("nil nil 3.0", eval("tostring((fb.get_remote_config_value())) .. ' ' .. tostring((fb.get_remote_config_value('', 'double')))"
        + " .. ' ' .. fb.get_remote_config_value('n', 'other')"));
    // Keys are sorted in descending order, so s comes before n. The index-1 'z', the table t and
    // the function f were never stored.
    assertEquals("s=v,n=3.0", eval("(function(a) local k = {} for key, v in pairs(a) do k[#k + 1] = key .. '=' .. v end"
        + " table.sort(k, function(x, y) return x > y end) return table.concat(k, ',') end)(fb.get_remote_config_all_values())"));
  }

  @Test
  public void installationIdArrivesAndAuthTokenFails() {
    // The first two calls pass no listener table; only the two calls with a listener fill ev.
    lua("fb = require 'plugin.firebaseAnalytics'; fb.get_firebase_installation_id(); fb.get_firebase_installation_auth_token('x')\n"
        + "ev = {}; fb.get_firebase_installation_id{listener = function(e) ev.id = e end}\n"
        + "fb.get_firebase_installation_auth_token{listener = function(e) ev.token = e end}");
    await("ev.id ~= nil and ev.token ~= nil");
    // The installation id arrives with success true and a non-empty id.
    assertEquals("fb_installation_event true true",
        eval("ev.id.name .. ' ' .. tostring(ev.id.success) .. ' ' .. tostring(#ev.id.installation_id > 0)"));
    // The auth-token request reports success false and carries no token.
    assertEquals("fb_installation_event false nil",
        eval("ev.token.name .. ' ' .. tostring(ev.token.success) .. ' ' .. tostring(ev.token.installation_auth_token)"));
  }

  /**
   * tostring turns an unset entry into "nil" instead of failing the concatenation.
   */
  private static final String CONSENT = "(function(c) return tostring(c.AD_STORAGE) .. ' ' .. tostring(c.AD_USER_DATA)"
      + " .. ' ' .. tostring(c.AD_PERSONALIZATION) .. ' ' .. tostring(c.ANALYTICS_STORAGE) end)(fb.get_consent_mode_v2())";

  @Test
  public void consentModeRoundTrip() {
    lua("fb = require 'plugin.firebaseAnalytics'\n"
        + "fb.set_consent_mode_v2({ad_storage = true, ad_user_data = true, ad_personalization = false, analytics_storage = true})");
    assertEquals("GRANTED GRANTED DENIED GRANTED", eval(CONSENT));
    lua("fb.deny_consent_mode_v2()");
    assertEquals("DENIED DENIED DENIED DENIED", eval(CONSENT));
  }

  @Test
  public void consentModeMergesAndUsesLuaTruth() {
    // Before any set, the getter returns nil. ad_storage = 0 grants, because 0 is true in Lua.
    lua("fb = require 'plugin.firebaseAnalytics'; before = fb.get_consent_mode_v2(); fb.set_consent_mode_v2({ad_storage = 0})");
    assertEquals("nil", eval("before"));
    // A set changes only the keys it names; the other three stay unset.
    assertEquals("GRANTED nil nil nil", eval(CONSENT));
    lua("fb.deny_consent_mode_v2(); fb.set_consent_mode_v2({analytics_storage = 'no'}); bad = pcall(fb.set_consent_mode_v2, true)");
    assertEquals("false", eval("bad"));
    // The set after the deny merges with it: 'no' is a true value, so analytics_storage is granted
    // while the other three stay denied. The non-table call raises.
    assertEquals("DENIED DENIED DENIED GRANTED", eval(CONSENT));
  }
}
