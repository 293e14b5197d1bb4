print("hello from main.lua")
Runtime:addEventListener("BannerEvent", function(e) print("BannerEvent", e.status, e.info, e.height) end)
loadAdmob("ca-app-pub-1/2")
local nu = require "plugin.cydenia.nativeutils"
print("uuid", nu.get_random_UUID())
print("android id", nu.get_android_id(), nu.get_android_id(true))
nu.get_appsetid{ listener = function(e) print("appset", e.name, e.appset_id, e.scope_name) end }
local fb = require "plugin.firebaseAnalytics"
print("fb init", fb.init())
fb.get_firebase_installation_id{ listener = function(e) print("fid", e.success, e.installation_id) end }
