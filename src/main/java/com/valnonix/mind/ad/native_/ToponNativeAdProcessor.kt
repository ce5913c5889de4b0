/*
 * Drives a TopOn native placement: it requests ads, tracks whether one is loaded, and uses an
 * AdReloadProcessor message queue for periodic requests, retries, failure notices and impression
 * timeouts. The init block wires the message callback and issues the first request. When the first
 * ad loads, an immediate MSG_REQUEST_AD starts the periodic cycle. Each impression clears the
 * loaded flag, schedules a timeout, and either requests the next ad or, once
 * NativeCallback.canPrepareNext refuses, schedules MSG_LOAD_FAILED. The UI side pulls ads through
 * getNativeAd, which attaches event and revenue listeners, and calls release to stop the queue.
 */
package com.valnonix.mind.ad.native_

import com.valnonix.mind.BaseApplication
import com.valnonix.mind.ad.AdController
import com.valnonix.mind.ad.AdReloadProcessor
import com.valnonix.mind.splash.SplashAdViewModel
import com.valnonix.mind.utils.LogUtils
import com.valnonix.mind.utils.SolarEventTracker
import com.thinkup.core.api.AdError
import com.thinkup.core.api.TUAdInfo
import com.thinkup.core.api.TUAdRevenueListener
import com.thinkup.nativead.api.NativeAd
import com.thinkup.nativead.api.TUNative
import com.thinkup.nativead.api.TUNativeAdView
import com.thinkup.nativead.api.TUNativeNetworkListener
import kotlin.random.Random

/**
 * Topon Native Ad Processor
 * 负责管理原生广告的加载、展示、刷新和错误处理
 * 使用 NativeCallback 回调接口进行 UI 通信
 */
class ToponNativeAdProcessor(
    private val nativeCallback: NativeCallback
) : TUNativeNetworkListener {

    /**
     * These are the delays given to the reload processor; onNativeAdLoadFail reads the next one
     * through getNextLoadTime.
     */
    private val retryDelays = listOf(5000L, 10000L, 20000L)
    private var toponNative: TUNative? = null
    /**
     * True from onNativeAdLoaded until the next impression or release; callers can also set it
     * through setAdLoaded.
     */
    private var adLoaded = false
    private var isFirstLoad = true  // Track first ad load
    /**
     * Refreshed from NativeCallback.canPrepareNext on each impression; while it is false and
     * nothing is loaded, MSG_REQUEST_AD neither requests nor reschedules.
     */
    private var canPrepareNextAd = true  // Flag to control if we can prepare next ad
    private var reloadProcessor: AdReloadProcessor? = null

    companion object {
        const val MSG_REQUEST_AD = 2
        const val MSG_LOAD_FAILED = 3
        const val MSG_IMPRESSION_TIMEOUT = 4
    }

    init {
        // 初始化 AdReloadProcessor
        reloadProcessor = AdReloadProcessor("ToponNativeAdProcess", retryDelays)
        reloadProcessor?.start()
        // All queued work arrives here by message id, so every scheduleReload below comes back
        // through this callback.
        reloadProcessor?.setCallback { msgWhat, msgObj ->
            when (msgWhat) {
                MSG_REQUEST_AD -> {
                    // Keep the periodic MSG_REQUEST_AD alive while nothing is loaded and more ads
                    // are allowed, or while an ad is loaded outside ads-free. With nothing loaded
                    // it also requests an ad.
                    if ((!adLoaded && canPrepareNextAd) || (adLoaded && !nativeCallback.isAdsFree())) {
                        if (!adLoaded) requestNativeAd()
                        reloadProcessor?.scheduleReload(
                            MSG_REQUEST_AD,
                            nativeCallback.nextRequestDelay(true)
                        )
                    } else if (adLoaded) {
                        // Loaded during ads-free: wait until the window closes.
                        pauseForAdsFree()
                    }
                }
                // MSG_RELOAD is the retry path, scheduled from onNativeAdLoadFail with the backoff
                // delay.
                AdController.MSG_RELOAD -> retryAdRequest()
                // This message is only scheduled from onAdImpressed once canPrepareNext returns
                // false, and it only forwards to the callback.
                MSG_LOAD_FAILED -> {
                    nativeCallback.onLoadFailed()
                }

                // Scheduled by onAdImpressed with a random delay between 2000 and 4500 ms.
                MSG_IMPRESSION_TIMEOUT -> {
                    nativeCallback.onImpressionTimeout()
                }
            }
        }

        // The first request is made during construction, so loading starts as soon as the instance
        // exists.
        requestNativeAd()
    }

    /**
     * 请求原生广告
     */
    private fun requestNativeAd() {
        // TUNative is built once with this object as its network listener, so onNativeAdLoaded and
        // onNativeAdLoadFail arrive here.
        if (toponNative == null) {
            toponNative = TUNative(
                BaseApplication.getApplication(),
                "YOUR_TOPON_PLACEMENT_ID",
                this@ToponNativeAdProcessor
            )
        }
        TUNative.entryAdScenario("YOUR_TOPON_PLACEMENT_ID", "init")
        toponNative?.makeAdRequest()
        LogUtils.debug("adEvent", "initNativeView, request native ad")
    }

    /**
     * 重试广告请求
     */
    private fun retryAdRequest() {
        // The scenario label carries the current retry count, for example retry_2; with no reload
        // processor the template yields retry_null.
        TUNative.entryAdScenario(
            "YOUR_TOPON_PLACEMENT_ID",
            "retry_${reloadProcessor?.getRetryCount()}"
        )
        toponNative?.makeAdRequest()
        LogUtils.debug("adEvent", "MSG_RELOAD_AD, retrying native ad request")
    }

    /**
     * Pause native ad refresh during ads-free period
     * Resumes when ads-free period expires (5 minutes from start)
     */
    private fun pauseForAdsFree() {
        // Remaining time is the ads-free duration minus the time elapsed since its start, at least
        // 1000 ms; for example, a 300000 ms duration with 120000 ms elapsed gives 180000, and a
        // window already over gives 1000.
        val timeRemaining = (SplashAdViewModel.AD_FREE_DURATION_MS - (System.currentTimeMillis() - SplashAdViewModel.adFreeStartMillis)).coerceAtLeast(1000)
        // Cancelling first leaves a single pending MSG_REQUEST_AD instead of two.
        reloadProcessor?.cancel(MSG_REQUEST_AD)
        reloadProcessor?.scheduleReload(MSG_REQUEST_AD, timeRemaining)
        LogUtils.debug("adEvent", "pause native update in ads-free, resume after ${timeRemaining}ms")
    }

    /**
     * Get native ad with listeners setup
     */
    fun getNativeAd(): NativeAd? {
        val nativeAd = toponNative?.getNativeAd()
        if (nativeAd != null) {
            // A new listener is attached to each ad handed out, so impression, click and revenue
            // events for that ad reach this processor.
            val listener = TopOnAdListener()
            nativeAd.setNativeEventListener(listener)
            nativeAd.setAdRevenueListener(listener)
            LogUtils.debug("adEvent", "getNativeAd success")
            return nativeAd
        }
        LogUtils.debug("adEvent", "getNativeAd fail")
        return null
    }

    fun isAdLoaded(): Boolean {
        return adLoaded
    }

    /**
     * Request native ad refresh.
     * Try to cancel pending MSG_REQUEST_AD and schedule immediate refresh.
     * Always sends new message even if old one is in queue to ensure refresh happens.
     */
    fun refreshNativeAd() {
        LogUtils.debug("adEvent", "refreshNativeAd")
        reloadProcessor?.cancel(MSG_REQUEST_AD)
        reloadProcessor?.scheduleReload(MSG_REQUEST_AD, 0L)
    }

    /**
     * Release ad resources
     */
    fun release() {
        // Listeners are detached from TUNative, and adLoaded is cleared only when a TUNative
        // exists.
        toponNative?.let {
            it.setAdListener(null)
            it.setAdSourceStatusListener(null)
            it.setAdMultipleLoadedListener(null)
            adLoaded = false
        }
        reloadProcessor?.release()
        LogUtils.debug("adEvent", "ToponNativeAdProcess, Ad reload processor released")
    }

    fun setAdLoaded(adLoaded: Boolean) {
        this.adLoaded = adLoaded
    }

    override fun onNativeAdLoaded() {
        adLoaded = true
        // Only the first successful load schedules MSG_REQUEST_AD at once; later loads rely on the
        // cycle already running.
        reloadProcessor?.reset()
        LogUtils.debug("adEvent", "onNativeAdLoaded, isFirstLoad = $isFirstLoad")
        // On the first load, schedule an immediate request message
        if (isFirstLoad) {
            isFirstLoad = false
            reloadProcessor?.scheduleReload(MSG_REQUEST_AD, 0)
        }
    }

    override fun onNativeAdLoadFail(e: AdError?) {
        // With no processor, the fallback of -1 takes the give-up branch, which reports the
        // failure and releases the reload processor.
        val nextLoadTime = reloadProcessor?.getNextLoadTime() ?: -1L
        LogUtils.debug("adEvent", "onNativeAdLoadFail, msg = ${e?.desc}, nextLoadTime = $nextLoadTime")
        if (nextLoadTime > 0) {
            reloadProcessor?.scheduleReload(AdController.MSG_RELOAD, nextLoadTime)
        } else {
            nativeCallback.onLoadFailed()
            reloadProcessor?.release()
        }
    }

    /**
     * Top On 原生广告事件监听器
     */
    private inner class TopOnAdListener : BaseNativeAdListener(), TUAdRevenueListener {

        override fun onAdImpressed(view: TUNativeAdView?, info: TUAdInfo?) {
            // Clearing adLoaded first makes the next MSG_REQUEST_AD see nothing loaded, so it will
            // request.
            setAdLoaded(false)
            LogUtils.debug("adEvent", "NativeAd onAdImpressed")
            nativeCallback.onAdShow()
            reloadProcessor?.scheduleReload(
                MSG_IMPRESSION_TIMEOUT,
                (2000L..4500L).random(Random)
            )
            // Check threshold before preparing next ad
            canPrepareNextAd = nativeCallback.canPrepareNext()
            if (!canPrepareNextAd) {
                LogUtils.debug("adEvent", "ad click threshold reached, not preparing next ad")
                // The failure notice is delayed by nextRequestDelay(), and no next-ad request is
                // made.
                reloadProcessor?.scheduleReload(MSG_LOAD_FAILED, nativeCallback.nextRequestDelay())
                return
            }
            TUNative.entryAdScenario(
                "YOUR_TOPON_PLACEMENT_ID", "refresh"
            )
            // The next ad is requested at impression time, and MSG_REQUEST_AD is scheduled after
            // nextRequestDelay() to keep the cycle going.
            toponNative?.makeAdRequest()
            LogUtils.debug("adEvent", "getNativeAd, preparing next ad request")
            reloadProcessor?.scheduleReload(MSG_REQUEST_AD, nativeCallback.nextRequestDelay())
        }

        override fun onAdClicked(view: TUNativeAdView?, info: TUAdInfo?) {
            LogUtils.debug("adEvent", "NativeAd onAdClicked")
            nativeCallback.onAdClick()
            // A null info still notifies the callback, but no click is tracked.
            info?.let {
                SolarEventTracker.trackTopOnAdEvent(
                    it,
                    SolarEventTracker.AdType.AD_TYPE_NATIVE,
                    SolarEventTracker.AdEvent.AD_CLICK
                )
            }
        }

        override fun onAdRevenuePaid(info: TUAdInfo?) {
            LogUtils.debug("adEvent", "onNativeAdRevenuePaid, ecpm = ${info?.ecpm}")
            // Each paid revenue callback with info is tracked as a native impression event.
            info?.let {
                SolarEventTracker.trackTopOnAdEvent(
                    it,
                    SolarEventTracker.AdType.AD_TYPE_NATIVE,
                    SolarEventTracker.AdEvent.AD_IMPRESSION
                )
            }
        }
    }
}
