/*
 * Tests the Singular Lua module against the SDK's recorded events. requirePlugin turns off limit
 * data sharing, remembers how many events were already recorded and loads the module; got()
 * renders only the events recorded since then as name plus attributes. The gating test checks what
 * happens before init, and the other tests start with init. resumeTracking undoes any
 * stop_all_tracking so later tests record again.
 */
package plugin.cydenia.singular;

import static org.junit.Assert.assertEquals;

import com.cydenia.buildergame.AppTest;
import com.singular.sdk.Singular;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

public class SingularPluginTest extends AppTest {
  /**
   * Purchase JSON whose productId, quantity, orderId and token reappear as pk, pq, order_id and
   * purchase_token in the recorded event.
   */
  private static final String RECEIPT = "{\"orderId\":\"GPA.1\",\"productId\":\"gems\",\"purchaseToken\":\"tok\",\"quantity\":2}";
  /**
   * Index of the first recorded event that belongs to this test; logPurchaseForms moves it to
   * check its second part alone.
   */
  private int start;

  @Before
  public void requirePlugin() {
    // The setting is kept in the SDK across tests, and init here turns it on.
    Singular.limitDataSharing(false);
    start = Singular.getRecordedEvents().size();
    lua("s = require 'plugin.cydenia.singular'");
  }

  @After
  public void resumeTracking() {
    Singular.resumeAllTracking();
  }

  private void init() {
    // limit_data_sharing is given as the string 'true', and get_limit_data_sharing then reads
    // true.
    assertEquals("true", eval("s.init{api_key = 'k', api_secret = 's', limit_data_sharing = 'true'}"));
  }

  /** The events recorded since the test began, as name and attributes. */
  private String got() {
    List<Singular.Event> all = Singular.getRecordedEvents();
    return all.subList(start, all.size()).stream()
        .map(e -> e.name() + e.attributes()).collect(Collectors.joining("; "));
  }

  @Test
  public void initNeedsKeyAndSecretAndGatesEverything() {
    // Before a successful init every call returns false and records nothing, except
    // gdpr_tracking('is_tracking_stopped'), which answers true; after init, init{} without keys
    // also returns true.
    assertEquals("false", eval("s.init()"));
    assertEquals("false", eval("s.init{api_key = 'k'}"));
    assertEquals("false", eval("s.init{api_secret = 's'}"));
    assertEquals("false false false false false true",
        eval("table.concat({tostring(s.log_event{name = 'e'}), tostring(s.log_purchase{currency = 'USD', amount = 1}),"
            + " tostring(s.log_impression_admob{revenue = 1}), tostring(s.log_impression_ironsource{revenue = 1}),"
            + " tostring(s.get_limit_data_sharing()), tostring(s.gdpr_tracking('is_tracking_stopped'))}, ' ')"));
    lua("s.set_limit_data_sharing(false); s.gdpr_tracking('opt_in_tracking')");
    assertEquals("", got());
    init();
    assertEquals("true", eval("s.init{}"));
    assertEquals("true", eval("s.get_limit_data_sharing()"));
  }

  @Test
  public void logEvent() {
    init();
    assertEquals("true", eval("s.log_event{name = 'level_up'}"));
    // data must be a JSON object string and name is required; a rejected call records nothing.
    assertEquals("true", eval("s.log_event{name = 'win', data = '{\"level\":3,\"mode\":\"hard\"}'}"));
    assertEquals("false", eval("s.log_event{name = 'bad', data = 'not json'}"));
    assertEquals("false", eval("s.log_event{data = '{}'}"));
    assertEquals("level_up{}; win{level=3, mode=hard}", got());
  }

  @Test
  public void logPurchaseForms() {
    init();
    lua("receipt = [[" + RECEIPT + "]]");
    // With receipt and signature the event is __iap__, or the given event_name, and the receipt's
    // fields follow currency and amount in its attributes.
    assertEquals("true", eval("s.log_purchase{currency = 'EUR', amount = 1.99, receipt = receipt, signature = 'sig'}"));
    assertEquals("true", eval("s.log_purchase{currency = 'EUR', amount = 1.99, receipt = receipt, signature = 'sig', event_name = 'buy'}"));
    String receipt = "is_revenue_event=true, pcc=EUR, r=1.99, pk=gems, pq=2, order_id=GPA.1, purchase_token=tok, receipt="
        + RECEIPT + ", receipt_signature=sig}";
    assertEquals("__iap__{" + receipt + "; buy{" + receipt, got());

    start = Singular.getRecordedEvents().size();
    // Without a receipt, sku, name, category, quantity and price add pk, pn, pc, pq and pp; with
    // price nil only currency and amount are sent, and a signature alone does not change the form.
    // Missing currency or amount, or an unparsable receipt, returns false; amount 3 is recorded as
    // 3.0.
    lua("p = {currency = 'USD', amount = 3, sku = 'gems', name = 'Gems', category = 'iap', quantity = 2, price = 1.5}\n"
        + "ok = {s.log_purchase(p)}; p.event_name = 'pack'; ok[2] = s.log_purchase(p)\n"
        + "p.price = nil; ok[3] = s.log_purchase(p); p.event_name = nil; p.signature = 'sig'; ok[4] = s.log_purchase(p)\n"
        + "ok[5] = s.log_purchase{amount = 1}; ok[6] = s.log_purchase{currency = 'USD'}\n"
        + "ok[7] = s.log_purchase{currency = 'USD', amount = 1, receipt = 'bad', signature = 'sig'}");
    assertEquals("true true true true false false false", eval("table.concat({tostring(ok[1]), tostring(ok[2]), tostring(ok[3]),"
        + " tostring(ok[4]), tostring(ok[5]), tostring(ok[6]), tostring(ok[7])}, ' ')"));
    String product = "{is_revenue_event=true, pcc=USD, r=3.0, pk=gems, pn=Gems, pc=iap, pq=2, pp=1.5}";
    String basic = "{is_revenue_event=true, pcc=USD, r=3.0}";
    assertEquals("__iap__" + product + "; pack" + product + "; pack" + basic + "; __iap__" + basic, got());
  }

  @Test
  public void logImpressions() {
    init();
    // AdMob impressions need revenue; an empty currency becomes USD, adSourceName wins over
    // adNetwork for ad_network_name, and without adUnit there is no ad_type.
    assertEquals("true", eval("s.log_impression_admob{adUnit = 'banner', adNetwork = 'net', currency = 'EUR', revenue = 0.002,"
        + " adSourceName = 'src', adSourceInstanceName = 'iname', adSourceInstanceId = 'iid'}"));
    assertEquals("true", eval("s.log_impression_admob{adNetwork = 'net', currency = '', revenue = 0.5}"));
    assertEquals("false", eval("s.log_impression_admob{adNetwork = 'net'}"));
    // The ironsource impression is recorded with USD although EUR is passed, and needs revenue.
    assertEquals("true", eval("s.log_impression_ironsource{instanceId = 'iid', instanceName = 'iname', auctionId = 'auc',"
        + " adNetwork = 'net', placement = 'pl', adUnit = 'rewarded', revenue = 0.01, currency = 'EUR'}"));
    assertEquals("false", eval("s.log_impression_ironsource{adUnit = 'rewarded'}"));
    assertEquals("__ad_revenue__{is_revenue_event=true, pcc=EUR, r=0.002, ad_platform=AdMob, ad_currency=EUR, ad_revenue=0.002,"
        + " ad_type=banner, ad_network_name=src, ad_unit_name=iname, ad_unit_id=iid}; "
        + "__ad_revenue__{is_revenue_event=true, pcc=USD, r=0.5, ad_platform=AdMob, ad_currency=USD, ad_revenue=0.5, ad_network_name=net}; "
        + "__ad_revenue__{is_revenue_event=true, pcc=USD, r=0.01, ad_platform=IronSource, ad_currency=USD, ad_revenue=0.01,"
        + " ad_unit_id=iid, ad_unit_name=iname, impression_id=auc, ad_network_name=net, ad_placement_name=pl, ad_type=rewarded}", got());
  }

  @Test
  public void limitDataSharingAndGdprTracking() {
    init();
    lua("s.set_limit_data_sharing(false)");
    assertEquals("false", eval("s.get_limit_data_sharing()"));
    lua("s.set_limit_data_sharing(true)");
    assertEquals("true", eval("s.get_limit_data_sharing()"));
    // stop_all_tracking suppresses the hidden event; unknown or missing gdpr commands still return
    // true, and of all these calls only opt_in_tracking records an event.
    assertEquals("true", eval("s.gdpr_tracking('stop_all_tracking')"));
    assertEquals("true", eval("s.gdpr_tracking('is_tracking_stopped')"));
    lua("s.log_event{name = 'hidden'}");
    assertEquals("true", eval("s.gdpr_tracking('resume_all_tracking')"));
    assertEquals("false", eval("s.gdpr_tracking('is_tracking_stopped')"));
    assertEquals("true", eval("s.gdpr_tracking('opt_in_tracking')"));
    assertEquals("true", eval("s.gdpr_tracking('nonsense')"));
    assertEquals("true", eval("s.gdpr_tracking()"));
    assertEquals("__tracking_opt_in__{}", got());
  }
}
