-- Example main.lua: requires every plugin, calls each job once and prints what comes back.
local function show(label)
  return function(event)
    local fields = {}
    for k, v in pairs(event) do
      if type(v) == "table" then v = "{...}" end
      fields[#fields + 1] = k .. "=" .. tostring(v)
    end
    table.sort(fields)
    print(label, table.concat(fields, " "))
  end
end
for _, name in ipairs{ "AdmobEvent", "BannerEvent", "InterstitialEvent", "KidozEvent",
                       "AdvertisingIdEvent", "FirebaseEvent" } do
  Runtime:addEventListener(name, show(name))
end

-- Loaded full-screen ads are shown; a shown Chartboost ad is closed with the back button.
local admob
Runtime:addEventListener("AdmobEvent", function(e)
  if e.status == "loaded" and e.type == "interstitial" then admob.show_interstitial() end
  if e.status == "loaded" and e.type == "rewardedVideo" then admob.show_video() end
end)
Runtime:addEventListener("InterstitialEvent", function(e)
  if e.provider == "chartboost" and e.status == "loaded" then loadChartboost("example-app-id") end
  if e.provider == "chartboost" and e.status == "opened" then
    print("loadChartboost back_button", loadChartboost("back_button"))
  end
end)

-- The app's own functions
loadAdmob("ca-app-pub-3940256099942544/6300978111", "test")
loadAdmobInterstitial("ca-app-pub-3940256099942544/1033173712")
loadChartboost("example-app-id", "example-signature")
Kidoz("init", "publisher-id", "security-token")
Kidoz("show_banner")
Kidoz("create_panel")
Kidoz("check_is_panel_expanded")

-- lib_ads.admob
admob = require "plugin.cydenia.lib_ads.admob"
print("admob.init", admob.init("ca-app-pub-3940256099942544~3347511713", true, true))
admob.set_test_devices{ phone = "33BE2250B43518CCDA7DE426D04EE231" }
admob.set_test_mode(true)
print("admob.list_test_devices", admob.list_test_devices())
admob.set_auto_banner_sticker(true, 1)
print("admob.load_banner", admob.load_banner("ca-app-pub-3940256099942544/6300978111", false, false, false, "bottom"))
admob.get_banner_info{ listener = show("banner_info") }
print("admob.load_interstitial", admob.load_interstitial("ca-app-pub-3940256099942544/1033173712"))
print("admob.load_video", admob.load_video("ca-app-pub-3940256099942544/5224354917"))
admob.open_ad_inspector()

-- nativeutils
local nu = require "plugin.cydenia.nativeutils"
print("getAdvertisingId", nu.getAdvertisingId())
print("requestAdvertisingId_async", nu.requestAdvertisingId_async())
print("getStoredAdvertisingId", nu.getStoredAdvertisingId())
print("get_random_UUID", nu.get_random_UUID())
print("isPackageInstalled", nu.isPackageInstalled("com.android.vending"))
print("get_android_id", nu.get_android_id(), nu.get_android_id(true))
nu.get_appsetid{ listener = show("get_appsetid") }

-- singular
local singular = require "plugin.cydenia.singular"
print("singular.init", singular.init{ api_key = "example-key", api_secret = "example-secret" })
print("singular.log_event", singular.log_event{ name = "level_up", data = '{"level":"2"}' })
print("singular.log_purchase", singular.log_purchase{ currency = "USD", amount = 1.99, sku = "coins", name = "Coins",
  category = "currency", quantity = 1, price = 1.99 })
print("singular.log_impression_admob", singular.log_impression_admob{ adUnit = "banner", adNetwork = "admob",
  currency = "USD", revenue = 0.002 })
print("singular.log_impression_ironsource", singular.log_impression_ironsource{ adNetwork = "ironsource", revenue = 0.001 })
singular.set_limit_data_sharing(true)
print("singular.get_limit_data_sharing", singular.get_limit_data_sharing())
print("singular.gdpr_tracking", singular.gdpr_tracking("is_tracking_stopped"))

-- agesignals_google
local agesignals = require "plugin.cydenia.agesignals_google"
agesignals.get_age_data{ test_mode = true, status = "SUPERVISED", age_lower = 13, age_upper = 15,
  listener = show("get_age_data (test)") }
agesignals.get_age_data{ listener = show("get_age_data (live)") }

-- crosspromo
local crosspromo = require "plugin.cydenia.crosspromo"
print("is_app_installed", crosspromo.is_app_installed{ package = "com.example.othergame" })
print("get_installed_apps", #crosspromo.get_installed_apps())
crosspromo.open_app{ package = "com.example.othergame",
  store_url = "https://play.google.com/store/apps/details?id=com.example.othergame" }
print("inline_install", crosspromo.inline_install{ package = "com.example.othergame", referrer = "utm_source=example" })
crosspromo.get_install_referrer{ listener = show("get_install_referrer") }

-- google_nbo (billing)
local billing = require "plugin.cydenia.google_nbo"
billing.init{ listener = show("billing.init") }
billing.get_purchases{ kind = "inapp", listener = show("billing.get_purchases") }
billing.get_purchases_history{ kind = "subs", listener = show("billing.get_purchases_history") }
billing.get_products_data{ kind = "inapp", products = { "coins_100" }, listener = show("billing.get_products_data") }
billing.destroy_connection()

-- firebaseAnalytics
local firebase = require "plugin.firebaseAnalytics"
print("firebase.init", firebase.init())
firebase.LogEvent("level_start", { level = 2 })
firebase.LogEvent_typed("purchase", { coins = { kind = "integer", value = 100 } })
firebase.LogScreen("menu")
firebase.SetUserProperties("favorite_block", "stone")
firebase.LogError("example error")
firebase.SetMessage("example message")
firebase.SetKeyValue("stage", "example")
firebase.testForcedCrash()
print("init_remote_config", firebase.init_remote_config(10))
firebase.set_remote_config_cache_expiration(3600)
firebase.set_remote_config_defaults{ greeting = "hello", lives = 3 }
firebase.fetch_remote_config(function(status)
  print("fetch_remote_config", status)
  print("get_remote_config_value", firebase.get_remote_config_value("greeting", "string"))
end)
firebase.activate_last_fetched_remote_config(function(status) print("activate_last_fetched_remote_config", status) end)
firebase.get_firebase_installation_id{ listener = show("get_firebase_installation_id") }
firebase.get_firebase_installation_auth_token{ listener = show("get_firebase_installation_auth_token") }
firebase.deny_consent_mode_v2()
firebase.set_consent_mode_v2{ analytics_storage = true }
local consent = firebase.get_consent_mode_v2()
print("get_consent_mode_v2 ad_storage", consent and consent.AD_STORAGE)
