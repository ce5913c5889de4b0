/*
 * Serves as the JavaScript bridge of a web view, whose @JavascriptInterface methods let the page
 * load, show and query ads, read fixed base parameters and manage event callbacks. Ad controllers
 * are cached per type string and created lazily by loadAd through getOrCreateAd, each given this
 * object's web view and listener. A page must call loadAd for a type before showAd, isAdAlready or
 * isAdInCooling can see it. Calls and event callbacks are forwarded to WebEventBridge, and bridge
 * methods answer the page with "ERROR" or an empty JSON string.
 */
package com.valnonix.mind.webview

import android.app.Activity
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import app.R
import com.valnonix.mind.ad.AdController
import com.valnonix.mind.utils.JsonUtil
import com.valnonix.mind.utils.MapUtil

class WebEvent(
    val activity: Activity,
    private val webView: CommonWebView?,
    private var adListener: AdController.AdListener? = null
) {

    /**
     * Filled once in init and only read afterwards, by getBaseParams.
     */
    private val baseParams: HashMap<String, String> = HashMap()

    private val adControllers: MutableMap<String, AdController> = mutableMapOf()

    init {
        baseParams["version_name"] = "4.1.1"
        baseParams["version_code"] = "40101"
    }

    /**
     * A null from AdController.create is not cached, so the next call for that type tries again; a
     * created controller is reused for the life of this object.
     */
    fun getOrCreateAd(type: String): AdController? {
        var ad = adControllers[type]
        if (ad == null) {
            ad = AdController.create(activity, type)?.apply {
                setWebView(webView)
                setAdListener(adListener)
            }
            if (ad != null) {
                adControllers[type] = ad
            }
        }
        return ad
    }

    fun notifySplashClosed() {
        WebEventBridge.sendEvent(webView, "event_splash_close", null, false)
    }

    /**
     * 供网页H5调用
     * @param funcName 方法名
     * @param params 参数
     */
    @JavascriptInterface
    fun callFunc(funcName: String?, params: String?): String {
        // The empty JSON is returned as soon as the call is handed off; whatever the bridge does
        // is not passed back to the page.
        val view = webView ?: return "ERROR"
        WebEventBridge.callFunc(view, funcName, params)
        return JsonUtil.EMPTY_JSON_STRING
    }

    /**
     * 销毁广告
     */
    fun destroyAds() {
        for ((_, adController) in adControllers) {
            adController.destroy()
        }
    }

    @JavascriptInterface
    fun getBaseParams(): String {
        Log.d(TAG, "getBaseParams")
        return MapUtil.toJson(baseParams).toString()
    }

    @JavascriptInterface
    fun isAdAlready(type: String): Boolean {
        // Gives false for a type never loaded, since no controller exists for it yet.
        return adControllers[type]?.isReady() ?: false
    }

    @JavascriptInterface
    fun isAdInCooling(type: String): Boolean {
        return adControllers[type]?.isInCooling() ?: false
    }

    @JavascriptInterface
    fun isFeatureSupported(key: String): Boolean {
        // Exact, case-sensitive match against the two listed keys.
        return key in SUPPORTED_FEATURES
    }

    @JavascriptInterface
    fun isSplashClose(): Boolean {
        // A missing splash view, or one that is invisible or gone, counts as closed.
        val splashView = activity.findViewById<View>(R.id.splash_view)
        //splashView存在且可见时开屏未关闭
        return !(splashView?.visibility == View.VISIBLE)
    }

    @JavascriptInterface
    fun loadAd(type: String, placementId: String): String {
        val ad = getOrCreateAd(type)
        if (ad == null) {
            return "ERROR"
        }
        ad.load()
        Log.d(TAG, "loadAd, type = $type , placementId = $placementId")
        return JsonUtil.EMPTY_JSON_STRING
    }

    @JavascriptInterface
    fun registerEventCallback(jsonBody: String?): String {
        val view = webView ?: return "ERROR"
        val response = WebEventBridge.registerEventCallback(view, jsonBody)
        return if (response) JsonUtil.EMPTY_JSON_STRING else "ERROR"
    }

    @JavascriptInterface
    fun showAd(type: String, scenarioId: String): String {
        // Only looks the controller up, so a type never passed to loadAd gives "ERROR".
        val adController = adControllers[type]
        if (adController == null) {
            return "ERROR"
        }
        adController.show(activity, scenarioId)
        Log.d(TAG, "showAd, type = $type , scenarioId = $scenarioId")
        return JsonUtil.EMPTY_JSON_STRING
    }

    @JavascriptInterface
    fun unregisterEventCallback(jsonBody: String?): String {
        val parsed = JsonUtil.newTypeSafeJson(jsonBody)
        val name = parsed.getString("callBack")
        val event = parsed.getString("eventName")
        // Without a callBack name nothing is removed; unlike registerEventCallback, this always
        // returns empty JSON, even with no web view.
        if (!TextUtils.isEmpty(name)) {
            val view = webView
            if (view != null) {
                WebEventBridge.unregisterEventCallback(view, event, name)
            }
        }
        return JsonUtil.EMPTY_JSON_STRING
    }

    companion object {
        private const val TAG = "WebEvent"
        private val SUPPORTED_FEATURES = listOf(
            "ad_interstitial",
            "ad_reward",
        )
    }
}
