/*
 * Common base for ad types. Subclasses supply readiness, loading and showing, while show decides
 * whether a request goes ahead and reports skips to the listener. Each controller owns a retry
 * processor whose reload message calls loadAd on the processor's own thread, and destroy releases
 * it. While set, a paused flag shared by all controllers blocks every show, and so does the
 * subclass's cooling check.
 */
package com.valnonix.mind.ad

import android.app.Activity
import android.content.Context
import com.valnonix.mind.ad.interstitial.InterstitialAd
import com.valnonix.mind.ad.reward.RewardAd
import com.valnonix.mind.utils.LogUtils
import com.valnonix.mind.utils.SolarEventTracker
import com.valnonix.mind.webview.CommonWebView

/**
 * 广告控制器基类：加载、展示、冷却与重试
 */
abstract class AdController(
    private val baseContext: Context,
    protected val adType: String
) {
    /** 广告事件回调 */
    interface AdListener {
        /**
         * Every event has an empty default, so listeners override only the events they need.
         */
        fun onAdLoaded(adType: String) {}
        fun onAdLoadFail(adType: String) {}
        fun onAdShown(adType: String) {}
        fun onAdSkipped(adType: String, placement: String?) {}
        fun onAdFinished(adType: String) {}
        fun onAdClose(adType: String, placement: String?) {}
        fun onAdReward(adType: String, placement: String?) {}
    }

    protected var listener: AdListener? = null
    protected var adWebView: CommonWebView? = null

    /** Code 10 reloads the ad after the retry delay. */
    protected var reloadProcessor: AdReloadProcessor? = AdReloadProcessor(adType, RETRY_DELAYS).apply {
        start()
        // The callback runs on the processor's own thread, not on the main thread.
        setCallback { msgWhat, _ -> if (msgWhat == MSG_RELOAD) loadAd() }
    }

    open fun getContext(): Context = baseContext

    open fun isRefreshable(): Boolean = false

    protected abstract fun isAdReady(): Boolean

    protected abstract fun loadAd()

    abstract fun showAd(activity: Activity, scenarioId: String)

    /** @return whether the ad may be shown for this scenario */
    protected open fun tryShowAd(activity: Activity, scenarioId: String): Boolean = isAdReady()

    protected open fun destroyAd() {
        reloadProcessor?.release()
        // Once the processor is null, later reschedules and isProcessing checks made through safe
        // calls do nothing.
        reloadProcessor = null
    }

    open fun isInCooling(): Boolean = false

    open fun isAdVisible(): Boolean = false

    fun setWebView(webView: CommonWebView?) {
        adWebView = webView
    }

    fun setAdListener(listener: AdListener?) {
        this.listener = listener
    }

    fun isReady(): Boolean = isAdReady()

    fun load() = loadAd()

    /** Shows the ad for the page's scenario unless the app is paused or the ad is cooling. */
    fun show(activity: Activity, scenarioId: String) {
        // The pause and cooling checks come before tryShowAd, so a blocked show never calls
        // isAdReady, which in some subclasses starts a load.
        if (paused || isInCooling()) {
            listener?.onAdSkipped(adType, scenarioId)
            return
        }
        if (tryShowAd(activity, scenarioId)) {
            showAd(activity, scenarioId)
        } else {
            // An ad that is not ready is reported as skipped with the same scenario, just like a
            // paused one.
            listener?.onAdSkipped(adType, scenarioId)
        }
    }

    fun destroy() = destroyAd()

    protected fun markScenarioShown(scenarioId: String) {
        LogUtils.debug("adEvent", "$adType shown for scenario $scenarioId")
    }

    fun logEvent(eventName: String, action: String? = null, extra: String? = null) {
        // Example: logEvent("event_ad_reward", "onRewardAdLoadFail", msg) sends ad_type, action
        // and extra. A null action or extra is left out.
        val properties = mutableMapOf("ad_type" to adType)
        action?.let { properties["action"] = it }
        extra?.let { properties["extra"] = it }
        SolarEventTracker.trackEvent(eventName, properties)
    }

    companion object {
        const val MSG_RELOAD = 10
        private val RETRY_DELAYS = listOf(5000L, 10000L, 20000L)

        @Volatile
        private var paused = false

        /** 页面暂停时不展示广告 */
        fun setPaused(paused: Boolean) {
            this.paused = paused
        }

        /**
         * Unknown types give null, so callers must handle a missing controller.
         */
        fun create(activity: Activity, type: String): AdController? = when (type) {
            "ad_interstitial" -> InterstitialAd(activity)
            "ad_reward" -> RewardAd(activity)
            else -> null
        }
    }
}
