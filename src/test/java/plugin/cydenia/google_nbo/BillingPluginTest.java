/*
 * Exercises the Billing plugin through its Lua module. Each test runs Lua that calls the module
 * with a listener, waits until the listener has appended the expected number of events to the Lua
 * table ev, then reads fields back with eval and compares whole strings. A ReadyClient is written
 * into the Billing singleton's private billing_client field by reflection, so queries answer at
 * once with its code and lists; while that field is null the plugin sees no ready client.
 * resetClient clears the field and both debug flags after every test, because the singleton
 * outlives each test.
 */
package plugin.cydenia.google_nbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.*;
import com.cydenia.buildergame.AppTest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BillingPluginTest extends AppTest {
  /** A connected client that answers queries with the code and lists it holds. */
  static class ReadyClient extends BillingClient {
    /**
     * Response code put into every result; 0 unless a test changes it, and a test sets 6 to make
     * each later query fail.
     */
    int code = 0;
    /**
     * Set only by startConnection, so a test can check that init did not try to reconnect.
     */
    boolean connecting;
    /**
     * Set by endConnection, and it turns isReady false, which is how destroy_connection is
     * observed.
     */
    boolean ended;
    List<Purchase> purchases = new ArrayList<>();
    List<ProductDetails> products = new ArrayList<>();

    /**
     * Built anew on each call, so a change to code between queries is seen; 'boom' is the info
     * that failing purchase and product queries report.
     */
    BillingResult result() {
      return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("boom").build();
    }

    public boolean isReady() { return !ended; }
    public void startConnection(BillingClientStateListener l) { connecting = true; }
    public void endConnection() { ended = true; }
    /**
     * Answers synchronously with whatever purchases holds and ignores the params, so the kind a
     * test asks for changes nothing here; the history query's data also comes from this list.
     */
    public void queryPurchasesAsync(QueryPurchasesParams p, PurchasesResponseListener l) {
      l.onQueryPurchasesResponse(result(), purchases);
    }
    /**
     * Every entry of products is returned as found and the second list is empty, so an id that a
     * test requests but does not put in products is simply absent.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams p, ProductDetailsResponseListener l) {
      l.onProductDetailsResponse(result(), QueryProductDetailsResult.create(products, new ArrayList<>()));
    }
    public int getConnectionState() { return 2; }
    /**
     * The remaining abstract methods only satisfy BillingClient, returning null or doing nothing.
     */
    public BillingResult isFeatureSupported(String f) { return null; }
    public BillingResult launchBillingFlow(Activity a, BillingFlowParams p) { return null; }
    public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) { return null; }
    public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) { return null; }
    public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) { return null; }
    public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) {}
    public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) {}
    public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) {}
    public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) {}
    public void getBillingConfigAsync(GetBillingConfigParams p, BillingConfigResponseListener l) {}
    public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) {}
    public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) {}
  }

  /**
   * JUnit makes a new test instance per test, so the flags and lists start fresh each time.
   */
  private final ReadyClient client = new ReadyClient();

  /**
   * Reflective handle on Billing's private billing_client field, through which every test installs
   * or clears the client.
   */
  private static Field clientField() throws Exception {
    Field field = Billing.class.getDeclaredField("billing_client");
    field.setAccessible(true);
    return field;
  }

  private void useReadyClient() throws Exception {
    // Billing.getInstance() is the same object the Lua module uses, so the plugin's next query
    // sees this client.
    clientField().set(Billing.getInstance(), client);
  }

  @After
  public void resetClient() throws Exception {
    // Nulling the field makes the next test's init connect afresh instead of finding this test's
    // client.
    clientField().set(Billing.getInstance(), null);
    // The chained assignment sets Billing.debug_mode, then LuaLoader.debug_mode, to false so debug
    // logging does not leak into later tests.
    LuaLoader.debug_mode = Billing.debug_mode = false;
  }

  /** Calls b.<call> with the listener added to its options, and waits for event number n. */
  private void call(int n, String call) {
    // The first '{' gets the listener field spliced in front of the caller's own fields, e.g.
    // init{} becomes init{listener = ..., } and get_purchases{kind = 'subs'} keeps its kind; a
    // call without a brace would get no listener. ev is kept across calls, so n counts events from
    // the whole test.
    lua("b = require 'plugin.cydenia.google_nbo'; ev = ev or {}; b." + call.replaceFirst("\\{", "{listener = function(e) ev[#ev + 1] = e end, "));
    await("#ev == " + n);
  }

  private static ProductDetails product(String json) throws Exception {
    // The constructor that takes the product JSON is reached by reflection and made accessible so
    // tests can build products from JSON text.
    Constructor<ProductDetails> constructor = ProductDetails.class.getDeclaredConstructor(String.class);
    constructor.setAccessible(true);
    return constructor.newInstance(json);
  }

  @Test
  public void initReportsTheConnectionResult() {
    // No client is installed, so init goes through the real billing library; in this test
    // environment the single event reports failure with response code 3.
    call(1, "init{}");
    assertEquals("billing_event init false 3", eval("ev[1].name .. ' ' .. ev[1].phase .. ' ' .. tostring(ev[1].success) .. ' ' .. ev[1].response_code"));
  }

  @Test
  public void debugModeSetAfterInitReachesBilling() throws Exception {
    call(1, "init{}");
    lua("b.set_debug_mode(true)");
    // Clearing the field after debug mode is on forces the second init to build a new client, and
    // the log line that init writes under the plugin.google_nbo tag shows the flag set from Lua
    // reached the Java side.
    clientField().set(Billing.getInstance(), null);
    call(2, "init{}");
    List<String> log = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("plugin.google_nbo")) {
      log.add(item.msg);
    }
    assertTrue(log.toString(), log.contains("plugin.google_nbo.B 1.08: Using Google Play Billing Client version: 8.0.0"));
  }

  @Test
  public void initWithAReadyClientNeitherReconnectsNorReports() throws Exception {
    useReadyClient();
    call(0, "init{}");
    // Idle drains pending work first, so the zero count means init fired no event rather than not
    // yet.
    idle();
    assertEquals("0", eval("#ev"));
    assertFalse(client.connecting);
  }

  @Test
  public void queriesWithoutAReadyClientFail() {
    // With billing_client null every query fails at once with info 'client not ready' and no
    // response code; kind defaults to inapp when not given, as the history and products entries
    // show.
    call(1, "get_purchases{kind = 'subs'}");
    call(2, "get_purchases_history{}");
    call(3, "get_products_data{products = {'gems'}}");
    assertEquals("get_purchases subs false client not ready nil|get_purchases_history inapp false client not ready nil|"
        + "get_products_data inapp false client not ready nil|", eval("(function() local s = '' for _, e in ipairs(ev) do"
        + " s = s .. e.phase .. ' ' .. e.kind .. ' ' .. tostring(e.success) .. ' ' .. e.info .. ' ' .. tostring(e.response_code) .. '|' end return s end)()"));
  }

  @Test
  public void purchasesAreKeyedByProductId() throws Exception {
    useReadyClient();
    // The first purchase lists two product ids and so appears under both keys; the second uses the
    // single productId form with raw purchaseState 4 and no orderId.
    client.purchases = Arrays.asList(
        new Purchase("{'orderId':'GPA.1','packageName':'p','productIds':['gems','coins'],'purchaseTime':1700000000000,"
            + "'purchaseState':0,'purchaseToken':'tok','acknowledged':true,'autoRenewing':true}", "sig"),
        new Purchase("{'productId':'vip','purchaseState':4,'purchaseToken':'tok2'}", "sig2"));
    call(1, "get_purchases{}");
    lua("d = ev[1].data");
    assertEquals("get_purchases inapp true 0 gems coins GPA.1 p tok sig true true true 1 purchased p",
        eval("table.concat({ev[1].phase, ev[1].kind, tostring(ev[1].success), ev[1].response_code, d.gems.product_identifier,"
        + " d.coins.product_identifier, d.coins.order_id, d.coins.package_name, d.coins.purchase_token, d.coins.signature,"
        + " tostring(d.coins.purchase_time == 1700000000000), tostring(d.coins.auto_renewing), tostring(d.coins.is_acknowledged),"
        + " d.coins.purchase_state_code, d.coins.purchase_state, d.gems.package_name}, ' ')"));
    // Raw purchaseState 0 comes back as code 1 'purchased' and 4 as code 2 'pending'; a missing
    // orderId becomes an empty string, and receipt holds the purchase JSON, so 'tok' is found in
    // it.
    assertEquals("pending 2 '' tok2 true", eval("d.vip.purchase_state .. ' ' .. d.vip.purchase_state_code .. \" '\" .. d.vip.order_id .. \"' \""
        + " .. d.vip.purchase_token .. ' ' .. tostring(d.gems.receipt:find(\"'tok'\") ~= nil)"));
    // The history form uses other field names (productIdentifier, token) and has no
    // purchase_state, hence nil; kind 'subs' is only echoed in the event.
    call(2, "get_purchases_history{kind = 'subs'}");
    lua("h = ev[2].data");
    assertEquals("get_purchases_history subs true coins tok true nil vip", eval("table.concat({ev[2].phase, ev[2].kind, tostring(ev[2].success),"
        + " h.coins.productIdentifier, h.coins.token, tostring(h.coins.purchase_time == 1700000000000), tostring(h.coins.purchase_state),"
        + " h.vip.productIdentifier}, ' ')"));
  }

  @Test
  public void productsAreKeyedByIdWithOffersAndPlans() throws Exception {
    useReadyClient();
    // gems has two one-time offers, a plain one at 1990000 micros and a 'sale' offer at 990000
    // with 50 percent off a full 1990000; coins has none.
    client.products = Arrays.asList(
        product("{'productId':'gems','type':'inapp','title':'Gems (G)','name':'Gems','description':'d','oneTimePurchaseOfferDetailsList':["
            + "{'priceAmountMicros':1990000,'priceCurrencyCode':'USD','formattedPrice':'$1.99','offerIdToken':'t1'},"
            + "{'priceAmountMicros':990000,'priceCurrencyCode':'USD','formattedPrice':'$0.99','offerIdToken':'t2','offerId':'sale',"
            + "'fullPriceMicros':1990000,'discountDisplayInfo':{'percentageDiscount':50}}]}"),
        product("{'productId':'coins','type':'inapp','title':'Coins','name':'Coins','description':'c'}"));
    call(1, "get_products_data{products = {'gems', 'coins'}}");
    lua("g = ev[1].data.gems; c = ev[1].data.coins");
    // offers keeps both offers in order, while the top-level offerId, price, currency and discount
    // here match the second offer; the first offer has no offerId or discount.
    assertEquals("get_products_data inapp true gems Gems (G) Gems d inapp $1.99 1990000 t2 sale $0.99 990000 USD 50 1990000",
        eval("table.concat({ev[1].phase, ev[1].kind, tostring(ev[1].success), g.productIdentifier, g.title, g.productName, g.description, g.type,"
        + " g.offers[1].localizedPrice, g.offers[1].priceAmountMicros, g.offers[2].offerToken, g.offerId, g.localizedPrice, g.priceAmountMicros,"
        + " g.priceCurrencyCode, g.discount.discountPercentage, g.discount.fullPriceMicros}, ' ')"));
    // A product without offers gets the string 'no offers for coins' in place of a table and no
    // price.
    assertEquals("nil nil no offers for coins nil", eval("tostring(g.offers[1].offerId) .. ' ' .. tostring(g.offers[1].discount) .. ' ' .. c.offers .. ' ' .. tostring(c.localizedPrice)"));
    // Both subscription offers share base plan monthly; the second adds offerId trial and a free
    // one-week phase ahead of the monthly price.
    client.products = Arrays.asList(product("{'productId':'vip','type':'subs','title':'VIP','name':'VIP','description':'v','subscriptionOfferDetails':["
        + "{'basePlanId':'monthly','offerIdToken':'s1','pricingPhases':[{'priceAmountMicros':4990000,'priceCurrencyCode':'USD','formattedPrice':'$4.99','billingPeriod':'P1M','recurrenceMode':1}]},"
        + "{'basePlanId':'monthly','offerId':'trial','offerIdToken':'s2','pricingPhases':[{'priceAmountMicros':0,'priceCurrencyCode':'USD','formattedPrice':'Free','billingPeriod':'P1W','recurrenceMode':2},"
        + "{'priceAmountMicros':4990000,'priceCurrencyCode':'USD','formattedPrice':'$4.99','billingPeriod':'P1M','recurrenceMode':1}]}]}"));
    call(2, "get_products_data{kind = 'subs', products = {'vip'}}");
    lua("p = ev[2].data.vip.base_plans");
    // base_plans is keyed by basePlanId for the offer without an offerId and by offerId for the
    // other, so they do not collide; each offers list of pricing phases starts at index 0, so
    // trial's offers[1] is its second, $4.99 phase.
    assertEquals("subs monthly s1 nil $4.99 4990000 USD P1M 1 monthly trial s2 Free P1W 2 $4.99", eval("table.concat({ev[2].kind, p.monthly.basePlanId, p.monthly.offerToken,"
        + " tostring(p.monthly.offerId), p.monthly.offers[0].localizedPrice, p.monthly.offers[0].priceAmountMicros, p.monthly.offers[0].priceCurrencyCode,"
        + " p.monthly.offers[0].billingPeriod, p.monthly.offers[0].recurrenceMode, p.trial.basePlanId, p.trial.offerId, p.trial.offerToken,"
        + " p.trial.offers[0].localizedPrice, p.trial.offers[0].billingPeriod, p.trial.offers[0].recurrenceMode, p.trial.offers[1].localizedPrice}, ' ')"));
  }

  @Test
  public void failedQueriesAndAMissingProductListReportFailure() throws Exception {
    useReadyClient();
    // A products query without a products list fails before the client is asked, so no response
    // code is set.
    call(1, "get_products_data{}");
    // From here every query fails with code 6: the history failure carries no info, the others
    // carry 'boom', and the products failure reports the code under code instead of response_code.
    client.code = 6;
    call(2, "get_purchases{}");
    call(3, "get_purchases_history{}");
    call(4, "get_products_data{products = {'gems'}}");
    assertEquals("get_products_data false missing products list nil nil nil|get_purchases false boom 6 nil nil|"
        + "get_purchases_history false nil 6 nil nil|get_products_data false boom nil 6 nil|", eval("(function() local s = '' for _, e in ipairs(ev) do"
        + " s = s .. table.concat({e.phase, tostring(e.success), tostring(e.info), tostring(e.response_code), tostring(e.code), tostring(e.data)}, ' ') .. '|' end return s end)()"));
  }

  @Test
  public void destroyConnectionEndsAndDropsTheClient() throws Exception {
    useReadyClient();
    // destroy_connection ends the client and nulls the field, so a later query takes the not-ready
    // path.
    lua("require('plugin.cydenia.google_nbo').destroy_connection()");
    assertTrue(client.ended);
    assertNull(clientField().get(Billing.getInstance()));
    call(1, "get_purchases{}");
    assertEquals("client not ready", eval("ev[1].info"));
  }
}
