/*
 * Wraps the Google Play Billing client in one shared instance and reports each result to a Lua
 * listener as an event. init builds the BillingClient once and starts its connection.
 * get_purchases, get_purchases_history and get_products_data first need a ready client
 * (check_client), then pick the product type: "subs" selects subscriptions and anything else
 * selects in-app. In the async callback they turn the library objects into nested Hashtables keyed
 * by product id and dispatch an event with phase, kind and success fields. destroy_connection ends
 * the connection and drops the client, so a later init builds a fresh one. The only state is
 * billing_client and the static debug_mode flag that gates logging.
 */
package plugin.cydenia.google_nbo;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.OK;
import static com.android.billingclient.api.Purchase.PurchaseState.PENDING;
import static com.android.billingclient.api.Purchase.PurchaseState.PURCHASED;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails;
import com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails.DiscountDisplayInfo;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsParams.Product;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.cydenia.utils.lua_utils.lua_listener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Registered as the purchases-updated listener of every client that init builds, so purchase
 * updates from the library arrive at onPurchasesUpdated.
 */
public class Billing implements PurchasesUpdatedListener {
  private static final String TAG = "plugin.google_nbo";
  /**
   * Prefixed to every debug message, so log lines from this class can be told apart from other
   * plugin classes that share TAG.
   */
  private static final String TAG_VER = "plugin.google_nbo.B 1.08";
  /**
   * Copied once when the class loads; LuaLoader's set_debug_mode sets it as well.
   */
  static boolean debug_mode = LuaLoader.debug_mode;
  /**
   * Null until init runs with a non-null context, and reset to null by destroy_connection; the
   * query methods reach it only after check_client has confirmed it exists and is ready.
   */
  private BillingClient billing_client;

  /**
   * The log call happens only in debug mode, but callers still build the message string in every
   * mode, including the toString of purchase objects.
   */
  private static void print_debug(String what) {
    if (debug_mode)
      Log.d(Billing.TAG, TAG_VER + ": " + what);
  }

  // Singleton

  private static final Billing instance = new Billing();
  /**
   * The instance is created eagerly when the class loads, so every caller shares the same
   * billing_client.
   */
  static Billing getInstance() {
    return instance;
  }

  /**
   * A null context only logs and returns, with no client and no 'init' event. A second call reuses
   * the existing client. If that client is already ready, no connection is started and no 'init'
   * event is sent, so the listener hears about setup only when a connection attempt actually runs.
   */
  void init(Context context, final lua_listener listener) {
    print_debug("init");
    if (context != null) {
      if (billing_client == null) {
        // Pending purchases are enabled for one-time products and prepaid plans, which is why
        // purchase data can report the "pending" state.
        PendingPurchasesParams prms = PendingPurchasesParams.newBuilder()
            .enableOneTimeProducts().enablePrepaidPlans().build();
        billing_client = BillingClient.newBuilder(context)
            .setListener(this)
            .enablePendingPurchases(prms)
            .build();
        // The version lookup only feeds the debug log, so it is skipped outside debug mode.
        if (debug_mode)
          check_version(context);
      } else
        print_debug("billing client already exists");
      // An existing client that is not ready is connected again here, so calling init after a
      // disconnect retries the connection.
      if (!billing_client.isReady()) {
        print_debug("connecting billing client...");
        billing_client.startConnection(new BillingClientStateListener() {
          @Override
          public void onBillingSetupFinished(BillingResult billingResult) {
            // The 'init' event goes out for both outcomes: success is true only for OK, and
            // response_code lets the Lua side tell failures apart.
            int resp_code = billingResult.getResponseCode();
            if (resp_code == OK) {
              print_debug("BILLING CLIENT READY with response code: " + resp_code);
            } else
              print_debug("connection failed with response code: " + resp_code);

            // dispatch listener phase 'init'

            if (listener != null) {
              listener.add_event_param("phase", "init");
              listener.add_event_param("success", resp_code == OK);
              listener.add_event_param("response_code", resp_code);
              listener.dispatch();
            }
          }
          @Override
          public void onBillingServiceDisconnected() {
            // A disconnect is only logged and nothing reconnects here; later queries report
            // "client not ready" until init starts the connection again.
            print_debug("BILLING CLIENT DISCONNECTED");
          }
        });
      } else
        print_debug("billing client already connected");
    } else
      print_debug("no activity");
  }

  /**
   * Reads the billing library version from the application's manifest meta-data. Any exception
   * during the lookup is caught and only logged, so the version check cannot break init.
   */
  void check_version(Context context) {
    try {
      // Uses the application context, so the package lookup describes the app itself rather than
      // whatever context was passed in.
      context = context.getApplicationContext();
      ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
          context.getPackageName(), PackageManager.GET_META_DATA);
      if (ai != null) {
        String ver = ai.metaData.getString("com.google.android.play.billingclient.version", "unknown");
        print_debug("Using Google Play Billing Client version: " + ver);
      } else
        print_debug("failed to get application info");
    } catch (Exception e) {
      print_debug("Get billing client version error: " + e.getMessage());
    }
  }

  /**
   * False when init never ran or got a null context, after destroy_connection, and while the
   * client exists but is not connected.
   */
  boolean check_client() {
    return billing_client != null && billing_client.isReady();
  }

  /**
   * Only PURCHASED and PENDING get names; every other state code maps to "unspecified".
   */
  private String get_purchase_state_string(int state) {
    switch (state) {
      case PURCHASED: return "purchased";
      case PENDING: return "pending";
      default: return "unspecified";
    }
  }

  /**
   * Builds one entry per product id across all purchases. A purchase holding several products
   * yields several entries that share its token, receipt and signature. If two purchases contain
   * the same product id, the later one in the list overwrites the earlier. A null list gives an
   * empty table.
   */
  private Hashtable<Object, Object> purchases_to_hashtable(List<Purchase> purchases) {
    Hashtable<Object, Object> ht = new Hashtable<>();
    print_debug(">>> purchases list:");
    if (purchases != null)
      for (Purchase pp : purchases)
        for (String product_id : pp.getProducts()) {
          print_debug("purchase: " + product_id);
          print_debug("details: " + pp);
          int state = pp.getPurchaseState();
          Hashtable<Object, Object> objData = new Hashtable<>();
          objData.put("product_identifier", product_id);
          // Hashtable rejects null values, so a missing order id is stored as an empty string.
          objData.put("order_id", pp.getOrderId() != null ? pp.getOrderId() : "");
          objData.put("receipt", pp.getOriginalJson());
          objData.put("package_name", pp.getPackageName());
          objData.put("purchase_token", pp.getPurchaseToken());
          objData.put("signature", pp.getSignature());

          objData.put("purchase_time", pp.getPurchaseTime());
          objData.put("auto_renewing", pp.isAutoRenewing());
          // Both the raw state code and its name from get_purchase_state_string are stored, so Lua
          // can compare either.
          objData.put("purchase_state_code", state);
          objData.put("purchase_state", get_purchase_state_string(state));
          objData.put("is_acknowledged", pp.isAcknowledged());
          objData.put("developer_payload", pp.getDeveloperPayload());
          ht.put(product_id, objData);
        }
    else
      print_debug("Empty purchases list");
    print_debug("<<<");
    return ht;
  }

  /**
   * Same walk and overwrite rule as purchases_to_hashtable, but each record is shorter and uses
   * the keys productIdentifier and token instead of product_identifier and purchase_token.
   */
  private Hashtable<Object, Object> history_to_hashtable(List<Purchase> purchases) {
    Hashtable<Object, Object> ht = new Hashtable<>();
    print_debug(">>> purchases list:");
    if (purchases != null)
      for (Purchase pp : purchases)
        for (String product_id : pp.getProducts()) {
          print_debug("purchase: " + product_id);
          print_debug("details: " + pp);
          Hashtable<Object, Object> objData = new Hashtable<>();
          objData.put("productIdentifier", product_id);
          objData.put("receipt", pp.getOriginalJson());
          objData.put("token", pp.getPurchaseToken());
          objData.put("purchase_time", pp.getPurchaseTime());
          ht.put(product_id, objData);
        }
    else
      print_debug("Empty purchases list");
    print_debug("<<<");
    return ht;
  }

  /**
   * Reports a 'get_purchases' event in every case once the query finishes or fails. A null or
   * unrecognised kind queries in-app purchases. The not-ready event carries info but no
   * response_code, while the failure event from the library carries both.
   */
  void get_purchases(String kind, final lua_listener listener) {
    String product_type = BillingClient.ProductType.INAPP;
    if (kind != null && kind.equals("subs"))
      product_type = BillingClient.ProductType.SUBS;
    print_debug("get_purchases: " + product_type);
    if (check_client()) {
      // A final copy of the resolved type is needed so the anonymous callback can capture it for
      // the kind field.
      final String purchases_kind = product_type;
      QueryPurchasesParams.Builder query_prms = QueryPurchasesParams.newBuilder()
          .setProductType(product_type);
      // The query is asynchronous: this method returns before the callback runs and dispatches the
      // event.
      billing_client.queryPurchasesAsync(query_prms.build(), new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
          int resp_code = billingResult.getResponseCode();
          if (resp_code == OK) {
            Hashtable<Object, Object> data = purchases_to_hashtable(list);

            // dispatch listener phase 'get_purchases'

            if (listener != null) {
              listener.add_event_param("phase", "get_purchases");
              listener.add_event_param("kind", purchases_kind);
              listener.add_event_param("success", true);
              listener.add_event_param("response_code", resp_code);
              listener.add_event_param("data", data);
              listener.dispatch();
            }
          } else {
            print_debug("failed with error code: " + resp_code);

            // dispatch listener phase 'get_purchases'

            if (listener != null) {
              listener.add_event_param("phase", "get_purchases");
              listener.add_event_param("kind", purchases_kind);
              listener.add_event_param("success", false);
              listener.add_event_param("response_code", resp_code);
              // On a library failure the event has no data table, only the library's debug message
              // under info.
              listener.add_event_param("info", billingResult.getDebugMessage());
              listener.dispatch();
            }
          }
        }
      });
      return;
    } else {
      print_debug("purchase client not ready");

      // dispatch listener phase 'get_purchases'

      if (listener != null) {
        listener.add_event_param("phase", "get_purchases");
        listener.add_event_param("kind", product_type);
        listener.add_event_param("success", false);
        listener.add_event_param("info", "client not ready");
        listener.dispatch();
      }
    }
  }

  /**
   * Runs the same current-purchases query as get_purchases but converts results with
   * history_to_hashtable and reports under phase 'get_purchases_history'. Its library-failure
   * event has no info field. The debug line logs the raw kind argument, not the resolved product
   * type.
   */
  void get_purchases_history(String kind, final lua_listener listener) {
    String product_type = BillingClient.ProductType.INAPP;
    if (kind != null && kind.equals("subs"))
      product_type = BillingClient.ProductType.SUBS;
    print_debug("get_purchases_history: " + kind);
    if (check_client()) {
      final String purchases_kind = product_type;
      QueryPurchasesParams.Builder query_prms = QueryPurchasesParams.newBuilder()
          .setProductType(product_type);
      billing_client.queryPurchasesAsync(query_prms.build(), new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
          int resp_code = billingResult.getResponseCode();
          print_debug("get_purchases_history response code: " + resp_code);
          if (resp_code == OK) {
            Hashtable<Object, Object> data = history_to_hashtable(list);
            print_debug("history data: " + data);

            // dispatch listener phase 'get_purchases_history'

            if (listener != null) {
              listener.add_event_param("phase", "get_purchases_history");
              listener.add_event_param("kind", purchases_kind);
              listener.add_event_param("success", true);
              listener.add_event_param("response_code", resp_code);
              listener.add_event_param("data", data);
              listener.dispatch();
            }
          } else {
            print_debug("failed with error code: " + resp_code);

            // dispatch listener phase 'get_purchases_history'

            if (listener != null) {
              listener.add_event_param("phase", "get_purchases_history");
              listener.add_event_param("kind", purchases_kind);
              listener.add_event_param("success", false);
              listener.add_event_param("response_code", resp_code);
              listener.dispatch();
            }
          }
        }
      });
    } else {
      print_debug("purchase client not ready");

      // dispatch listener phase 'get_purchases_history'

      if (listener != null) {
        listener.add_event_param("phase", "get_purchases_history");
        listener.add_event_param("kind", product_type);
        listener.add_event_param("success", false);
        listener.add_event_param("info", "client not ready");
        listener.dispatch();
      }
    }
  }

  /**
   * Writes the offer's fields into the given table and leaves it unchanged for a null offer.
   * offerId and purchaseOptionId are added only when present. A "discount" sub-table is added only
   * when discount display info exists. Its numbers are stored as strings, so a 20 percent discount
   * becomes "20", while priceAmountMicros stays a long.
   */
  private void populateOfferData(Hashtable<Object, Object> offerData, OneTimePurchaseOfferDetails offer) {
    if (offer != null) {
      offerData.put("offerToken", offer.getOfferToken());
      if (offer.getOfferId() != null) {
        offerData.put("offerId", offer.getOfferId());
      }
      if (offer.getPurchaseOptionId() != null) {
        offerData.put("purchaseOptionId", offer.getPurchaseOptionId());
      }
      offerData.put("priceCurrencyCode", offer.getPriceCurrencyCode());
      offerData.put("priceAmountMicros", offer.getPriceAmountMicros());
      offerData.put("localizedPrice", offer.getFormattedPrice());
      
      // Handle discount display info
      DiscountDisplayInfo discountInfo = offer.getDiscountDisplayInfo();
      if (discountInfo != null) {
        Hashtable<Object, Object> discountData = new Hashtable<>();
        Integer percentageDiscount = discountInfo.getPercentageDiscount();
        if (percentageDiscount != null) {
          discountData.put("discountPercentage", String.valueOf(percentageDiscount));
        }
        
        DiscountDisplayInfo.DiscountAmount discountAmount = discountInfo.getDiscountAmount();
        if (discountAmount != null) {
          discountData.put("discountCurrencyCode", discountAmount.getDiscountAmountCurrencyCode());
          discountData.put("discountAmountMicros", String.valueOf(discountAmount.getDiscountAmountMicros()));
          discountData.put("discountLocalizedPrice", discountAmount.getFormattedDiscountAmount());
        }
        
        // The full price is read only inside the discount branch, so an offer without discount
        // info never carries fullPriceMicros.
        Long fullPriceMicros = offer.getFullPriceMicros();
        if (fullPriceMicros != null) {
          discountData.put("fullPriceMicros", String.valueOf(fullPriceMicros));
        }
        
        offerData.put("discount", discountData);
      }
    }
  }

  /**
   * Returns one table per product keyed by product id. Every product gets the common fields;
   * in-app and subscription products add offer data in their own formats, and any other type gets
   * the common fields only. A null list gives an empty table.
   */
  private Hashtable<Object, Object> products_to_hashtable(List<ProductDetails> products) {
    Hashtable<Object, Object> ht = new Hashtable<>();
    print_debug(">>> products list:");
    if (products != null)
      for (ProductDetails pp : products) {
        Hashtable<Object, Object> objData = new Hashtable<>();

        String product_id = pp.getProductId();
        print_debug("product_id: " + product_id);

        objData.put("productIdentifier", product_id);
        objData.put("title", pp.getTitle());
        objData.put("description", pp.getDescription());
        objData.put("productName", pp.getName());
        objData.put("type", pp.getProductType());

        // cheapest one-time offer, used for the top-level price fields
        OneTimePurchaseOfferDetails product_offers = null;
        if (pp.getProductType().equals(BillingClient.ProductType.INAPP)) {
            List<OneTimePurchaseOfferDetails> offersList = pp.getOneTimePurchaseOfferDetailsList();
            if (offersList != null && !offersList.isEmpty()) {
                // Offer keys start at 1 and rise in list order, so three offers are stored under
                // 1, 2 and 3.
                int offer_idx = 1;
                Hashtable<Object, Object> offersData = new Hashtable<>();
                for (OneTimePurchaseOfferDetails offer : offersList) {
                    Hashtable<Object, Object> offerData = new Hashtable<>();
                    populateOfferData(offerData, offer);
                    offersData.put(offer_idx++, offerData);
                    // Keeps the cheapest offer by priceAmountMicros, and a tie keeps the earlier
                    // one. With offers of 990000 and 490000 micros, the second is kept and its
                    // fields become the product's top-level price fields.
                    if (product_offers == null || offer.getPriceAmountMicros() < product_offers.getPriceAmountMicros()) {
                        product_offers = offer;
                    }
                }
                objData.put("offers", offersData);
            } else {
                // With no offer list, "offers" holds a message string instead of a table, so
                // readers must check its type.
                objData.put("offers", "no offers for " + product_id);
            }
            // The single-offer getter is only a fallback when the list gave nothing, so
            // single_offer and product_offers are never both set. If both are null, the product
            // has no top-level price fields at all.
            OneTimePurchaseOfferDetails single_offer = null;
            if (product_offers == null) {
                single_offer = pp.getOneTimePurchaseOfferDetails();
                if (single_offer == null)
                    print_debug("getOneTimePurchaseOfferDetails no data");
            }
            // populateOfferData writes straight into the product table, so keys such as offerToken
            // and localizedPrice appear at the product's top level next to "offers".
            if (single_offer != null) {
                populateOfferData(objData, single_offer);
            } else if (product_offers != null) {
                populateOfferData(objData, product_offers);
            }
        } else if (pp.getProductType().equals(BillingClient.ProductType.SUBS)) {
          // A null offer list leaves the product without "base_plans"; only the common fields
          // remain.
          List<SubscriptionOfferDetails> data = pp.getSubscriptionOfferDetails();
          if (data != null) {
            Hashtable<Object, Object> products_data = new Hashtable<>();
            for (SubscriptionOfferDetails offer : data) {
              Hashtable<Object, Object> offers_data = new Hashtable<>();

              String base_plan_id = offer.getBasePlanId();
              offers_data.put("basePlanId", base_plan_id);
              offers_data.put("offerToken", offer.getOfferToken());

              // When an offer id exists it replaces the base plan id as the map key. So a base
              // plan "monthly" is stored under "monthly", while an offer "intro" on that plan is
              // stored under "intro", and both records keep basePlanId "monthly".
              String offer_id = offer.getOfferId();
              if (offer_id != null) {
                offers_data.put("offerId", offer_id);
                base_plan_id = offer_id;
              }

              print_debug("got data for plan: " + base_plan_id);

              Hashtable<Object, Object> offer_details = new Hashtable<>();
              List<PricingPhase> pricing_phases = offer.getPricingPhases().getPricingPhaseList();
              // Pricing phases are keyed from 0 in phase order, unlike one-time offers, which
              // start at 1.
              for (int ii= 0; ii < pricing_phases.size(); ii++) {
                Hashtable<Object, Object> pricing_data = new Hashtable<>();
                PricingPhase pp_data = pricing_phases.get(ii);
                pricing_data.put("priceCurrencyCode", pp_data.getPriceCurrencyCode());
                pricing_data.put("priceAmountMicros", pp_data.getPriceAmountMicros());
                pricing_data.put("localizedPrice", pp_data.getFormattedPrice());
                pricing_data.put("billingPeriod", pp_data.getBillingPeriod());
                pricing_data.put("recurrenceMode", pp_data.getRecurrenceMode());
                offer_details.put(ii, pricing_data);
              }
              offers_data.put("offers", offer_details);

              products_data.put(base_plan_id, offers_data);
            }
            objData.put("base_plans", products_data);
          } else
            print_debug("getSubscriptionOfferDetails no data");
        } else
          print_debug("bad product type: " + pp.getProductType());
        // Added for every product, including one with an unrecognised type, which then carries
        // only the common fields.
        ht.put(product_id, objData);
      }
    else
      print_debug("Empty products list");
    print_debug("<<<");
    return ht;
  }

  /**
   * Builds one query entry per requested id, all with the same product type, and always answers
   * with a 'get_products_data' event. The library-failure event uses the key "code" for the
   * response code, where the success event uses "response_code".
   */
  void get_products_data(String kind, ArrayList<String> products, final lua_listener listener) {
    final String product_type;
    if (kind != null && kind.equals("subs"))
      product_type = BillingClient.ProductType.SUBS;
    else
      // anything else, including null, defaults to inapp
      product_type = BillingClient.ProductType.INAPP;
    print_debug("get_products_data: " + kind);
    if (check_client()) {
      // A null id list sends a failure event without querying; a non-null list is passed to the
      // query builder as it is.
      if (products != null) {
        List<Product> products_list = new ArrayList<>();
        for (String product_id: products) {
          print_debug("Product: " + product_id);
          products_list.add(Product.newBuilder()
              .setProductId(product_id)
              .setProductType(product_type)
              .build());
        }
        QueryProductDetailsParams query_product_details_params = QueryProductDetailsParams.newBuilder()
            .setProductList(products_list)
            .build();
          billing_client.queryProductDetailsAsync(query_product_details_params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult,
                                                    QueryProductDetailsResult queryResult) {
              int resp_code = billingResult.getResponseCode();
              if (resp_code == OK) {
                print_debug("*** get_products_data OK ***");
                List<ProductDetails> list = queryResult.getProductDetailsList();
                Hashtable<Object, Object> data = products_to_hashtable(list);

                // dispatch listener phase 'get_products_data'

                if (listener != null) {
                  listener.add_event_param("phase", "get_products_data");
                  listener.add_event_param("kind", product_type);
                  listener.add_event_param("success", true);
                  listener.add_event_param("response_code", resp_code);
                  listener.add_event_param("data", data);
                  listener.dispatch();
                }
              } else {
                String err = billingResult.getDebugMessage();
                print_debug("error: " + err + "(" + resp_code + ")");

                // dispatch listener phase 'get_products_data'

                if (listener != null) {
                  listener.add_event_param("phase", "get_products_data");
                  listener.add_event_param("kind", product_type);
                  listener.add_event_param("success", false);
                  listener.add_event_param("info", err);
                  listener.add_event_param("code", resp_code);
                  listener.dispatch();
                }
              }
            }
          });
      } else {
        print_debug("missing products list");

        // dispatch listener phase 'get_products_data'

        if (listener != null) {
          listener.add_event_param("phase", "get_products_data");
          listener.add_event_param("kind", product_type);
          listener.add_event_param("success", false);
          listener.add_event_param("info", "missing products list");
          listener.dispatch();
        }
      }
    } else {
      print_debug("purchase client not ready");

      // dispatch listener phase 'get_products_data'

      if (listener != null) {
        listener.add_event_param("phase", "get_products_data");
        listener.add_event_param("kind", product_type);
        listener.add_event_param("success", false);
        listener.add_event_param("info", "client not ready");
        listener.dispatch();
      }
    }
  }

  /**
   * Ends the connection only when the client is ready, but always clears the reference, so the
   * next init builds and connects a new client. No event is dispatched here.
   */
  void destroy_connection() {
    print_debug("Destroying billing client...");
    if (check_client()) {
      print_debug("ending connection");
      billing_client.endConnection();
    } else
      print_debug("already disconnected");
    billing_client = null;
  }

  /**
   * Purchase updates are only logged: no event reaches the Lua listener from this callback, and
   * nothing here acknowledges or consumes the purchases.
   */
  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
    if (list != null)
      print_debug("onPurchasesUpdated: " + billingResult + ": " + list);
    else
      print_debug("onPurchasesUpdated: " + billingResult);

  }
}
