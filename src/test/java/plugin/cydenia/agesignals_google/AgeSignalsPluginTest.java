/*
 * Drives the age-signals module's get_age_data through Lua. It checks the fields of the single
 * event each call delivers: in test mode, the result or error that the options describe, and in
 * live mode, the error reported by the real manager.
 */
package plugin.cydenia.agesignals_google;

import static org.junit.Assert.assertEquals;

import com.cydenia.buildergame.AppTest;

import org.junit.Test;

public class AgeSignalsPluginTest extends AppTest {
  /**
   * A fresh ev table per call isolates each request's events.
   */
  private void getAgeData(String options) {
    lua("ev = {}; require('plugin.cydenia.agesignals_google').get_age_data{" + options
        + ", listener = function(e) ev[#ev + 1] = e end}");
    // Waits for the first event, then idles once more to expose any second event.
    await("#ev > 0");
    idle();
    // A request must call its listener exactly once.
    assertEquals("1", eval("#ev"));
  }

  @Test
  public void testModeReportsTheResultItWasGiven() {
    getAgeData("test_mode = true, status = 'PENDING', age_lower = 13, age_upper = 15,"
        + " install_id = 'iid', most_recent_date = '2024-02-29'");
    assertEquals("age_data_event get_age_data play fake success", eval(
        "ev[1].name .. ' ' .. ev[1].action .. ' ' .. ev[1].store .. ' ' .. ev[1].response_mode .. ' ' .. ev[1].status"));
    assertEquals("2 PENDING SUPERVISED_APPROVAL_PENDING 13 15 iid 2024-02-29", eval(
        "table.concat({ev[1].data.user_code, ev[1].data.user_status, ev[1].data.user_code_name,"
        + " ev[1].data.age_lower, ev[1].data.age_upper, ev[1].data.install_id, ev[1].data.most_recent_date}, ' ')"));
  }

  @Test
  public void testModeRaisesTheErrorNamedEvenIfUnknown() {
    getAgeData("test_mode = true, status = 'VERIFIED', error_name = 'NETWORK_ERROR'");
    assertEquals("fake failed -3 NETWORK_ERROR nil", eval(
        "ev[1].response_mode .. ' ' .. ev[1].status .. ' ' .. ev[1].error_code .. ' ' .. ev[1].error_name .. ' ' .. tostring(ev[1].data)"));
    getAgeData("test_mode = true, error_name = 'NO_SUCH_ERROR'");
    // An error name that the library does not know still yields a failed event, with
    // UNKNOWN_ERROR_CODE as the name.
    assertEquals("failed -2147483648 UNKNOWN_ERROR_CODE", eval("ev[1].status .. ' ' .. ev[1].error_code .. ' ' .. ev[1].error_name"));
  }

  @Test
  public void liveModeReportsTheManagerError() {
    getAgeData("test_mode = false");
    // Under Robolectric the live manager fails with PLAY_STORE_NOT_FOUND, and the event still
    // carries an info field.
    assertEquals("live failed -2 PLAY_STORE_NOT_FOUND true", eval(
        "ev[1].response_mode .. ' ' .. ev[1].status .. ' ' .. ev[1].error_code .. ' ' .. ev[1].error_name .. ' ' .. tostring(ev[1].info ~= nil)"));
  }

  @Test
  public void libraryStatusNamesMapUnknownOnesAreBlankAndBadDatesAreLeftOut() {
    getAgeData("test_mode = true, status = 'SUPERVISED_APPROVAL_DENIED', most_recent_date = '29.02.2024'");
    // A library status name maps to the plugin's own code and name. A date in the wrong format
    // leaves most_recent_date out, and unset ages stay nil.
    assertEquals("success 3 DENIED nil nil", eval("ev[1].status .. ' ' .. ev[1].data.user_code .. ' '"
        + " .. ev[1].data.user_status .. ' ' .. tostring(ev[1].data.most_recent_date) .. ' ' .. tostring(ev[1].data.age_lower)"));
    getAgeData("test_mode = true, status = 'NO_SUCH_STATUS'");
    // An unknown status still succeeds, but reports BLANK with no user code or code name.
    assertEquals("success BLANK nil nil", eval("ev[1].status .. ' ' .. ev[1].data.user_status .. ' '"
        + " .. tostring(ev[1].data.user_code) .. ' ' .. tostring(ev[1].data.user_code_name)"));
  }
}
