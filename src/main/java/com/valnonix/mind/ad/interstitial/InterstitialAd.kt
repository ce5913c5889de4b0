/*
 * An interstitial built on a MAX native ad processor. Loading, readiness and showing are delegated
 * to the processor, whose events are forwarded to this controller's listener, and a visible flag
 * follows its shown and closed events. Closing also notifies an optional close listener. Cooling
 * uses one last-show time shared by all instances.
 */
package com.valnonix.mind.ad.interstitial

import android.app.Activity
import android.content.Context
import com.valnonix.mind.ad.AdController
import com.valnonix.mind.ad.native_.MaxNativeAdProcessor
import com.valnonix.mind.ad.native_.NativeAdEvents

/**
 * 插屏广告：由 MAX 原生广告在原生容器中展示
 */
class InterstitialAd(context: Context) : AdController(context, "ad_interstitial") {

    private val processor = MaxNativeAdProcessor(context)
    private var closeListener: NativeAdEvents.NativeAdListener? = null
    private var visible = false

    init {
        processor.setAdListener(object : AdListener {
            override fun onAdLoaded(adType: String) {
                listener?.onAdLoaded(adType)
            }

            override fun onAdLoadFail(adType: String) {
                listener?.onAdLoadFail(adType)
            }

            override fun onAdShown(adType: String) {
                visible = true
                listener?.onAdShown(adType)
            }

            override fun onAdClose(adType: String, placement: String?) {
                visible = false
                listener?.onAdClose(adType, placement)
                closeListener?.onAdClosed()
            }
        })
    }

    override fun isAdReady(): Boolean = processor.isReady()

    override fun loadAd() = processor.load()

    override fun showAd(activity: Activity, scenarioId: String) = processor.showAd(activity, scenarioId)

    /**
     * Goes through the base show, so the pause and cooling checks still apply.
     */
    fun show(activity: Activity) = show(activity, "inter_fallback")

    /**
     * Example: if the last show was 12 s ago, 12000 < 30000, so the show is skipped. With the
     * initial value of 0 the difference is huge, and the ad is not cooling.
     */
    override fun isInCooling(): Boolean = System.currentTimeMillis() - lastShowTime < COOLING_MILLIS

    override fun isAdVisible(): Boolean = visible

    fun setCloseListener(closeListener: NativeAdEvents.NativeAdListener?) {
        this.closeListener = closeListener
    }

    override fun destroyAd() {
        super.destroyAd()
        // Releases the retry processor first, then the native processor.
        processor.destroy()
    }

    companion object {
        /** 两次插屏之间的冷却时间 */
        const val COOLING_MILLIS = 30 * 1000L

        @Volatile
        private var lastShowTime = 0L

        fun setLastShowTime(time: Long) {
            lastShowTime = time
        }
    }
}
