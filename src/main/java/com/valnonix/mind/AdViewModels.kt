/*
 * Backs the app's banner and native ads with two ViewModels that report to the page through
 * LiveData. The banner model keeps one MaxAdView, reloads it on each request and maps its load
 * results to state 1 or 3; an active ad-free period skips loading. The native model owns a
 * ToponNativeAdProcessor and answers its callbacks: it hands over a loaded ad on periodic checks,
 * stops preparing after three clicks and posts hide flags on failure. Both release their ad
 * objects in onCleared.
 */
package com.valnonix.mind

import android.app.Activity
import android.view.View
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxAdViewAdListener
import com.thinkup.nativead.api.NativeAd
import com.valnonix.mind.ad.native_.NativeCallback
import com.valnonix.mind.ad.native_.ToponNativeAdProcessor
import com.valnonix.mind.livedata.BannerLiveData
import com.valnonix.mind.splash.SplashAdViewModel
import com.valnonix.mind.utils.LogUtils
import com.valnonix.mind.utils.SolarEventTracker
import com.valnonix.mind.webview.WebEvent

/**
 * Banner 广告：状态 1 已加载，3 移除
 */
class BannerAdViewModel : ViewModel(), MaxAdViewAdListener {

    val bannerLiveData = BannerLiveData<Int>()

    private var bannerView: MaxAdView? = null

    fun loadBanner(webBridge: WebEvent?, activity: Activity) {
        if (SplashAdViewModel.isAdFreeActive()) {
            bannerLiveData.update(STATE_GONE)
            return
        }
        // The view is created and given this listener once; later calls reuse the same view and
        // only reload it.
        val view = bannerView ?: MaxAdView("", activity).also {
            it.setListener(this)
            bannerView = it
        }
        view.loadAd()
    }

    /**
     * Null until a load has passed the ad-free check.
     */
    fun createBannerView(): View? = bannerView

    override fun onAdLoaded(ad: MaxAd) {
        LogUtils.i("adEvent", "onBannerAdLoaded: $ad")
        bannerLiveData.update(STATE_LOADED)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        LogUtils.i("adEvent", "onBannerAdLoadFail: ${error.message}")
        bannerLiveData.update(STATE_GONE)
    }

    override fun onCleared() {
        bannerView?.destroy()
        bannerView = null
    }

    companion object {
        const val STATE_LOADED = 1
        const val STATE_GONE = 3
    }
}

/**
 * TopOn 原生广告：仅在远程配置开启时加载
 */
class NativeAdViewModel : ViewModel(), NativeCallback {

    /**
     * postValue lets the processor's callbacks update these from any thread.
     */
    val nativeAdData = MutableLiveData<NativeAd?>()
    val bannerStateData = MutableLiveData<Boolean>()
    val nativeHideData = MutableLiveData<Boolean>()

    private var processor: ToponNativeAdProcessor? = null
    private var clickCount = 0

    fun loadNativeAd(activity: Activity) {
        if (!SolarEventTracker.isNativeAdEnabled()) return
        if (processor == null) processor = ToponNativeAdProcessor(this)
    }

    override fun isAdsFree(): Boolean = isAdFree

    /**
     * The periodic check (periodic = true) also hands a loaded ad to the page; both checks repeat
     * every [REFRESH_INTERVAL_MS].
     */
    override fun nextRequestDelay(periodic: Boolean): Long {
        if (periodic && !isAdFree) {
            // Only an ad the processor reports as loaded is posted, and only on periodic checks
            // outside the ad-free period.
            processor?.takeIf { it.isAdLoaded() }?.getNativeAd()?.let { nativeAdData.postValue(it) }
        }
        return REFRESH_INTERVAL_MS
    }

    /**
     * After the third click, clickCount reaches CLICK_THRESHOLD and this returns false.
     */
    override fun canPrepareNext(): Boolean = clickCount < CLICK_THRESHOLD

    override fun onAdShow() {
        LogUtils.debug("adEvent", "native ad shown")
    }

    override fun onAdClick() {
        clickCount++
    }

    override fun onLoadFailed() {
        nativeHideData.postValue(true)
        // A failed load hides the native slot and posts true to bannerStateData, while an
        // impression timeout only hides the slot.
        bannerStateData.postValue(true)
    }

    override fun onImpressionTimeout() {
        nativeHideData.postValue(true)
    }

    override fun onCleared() {
        processor?.release()
        processor = null
    }

    companion object {
        const val REFRESH_INTERVAL_MS = 30 * 1000L
        const val CLICK_THRESHOLD = 3

        /** 免广告期间不展示原生广告 */
        val isAdFree: Boolean
            get() = SplashAdViewModel.isAdFreeActive()
    }
}
