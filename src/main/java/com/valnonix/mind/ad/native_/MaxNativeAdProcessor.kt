/*
 * Loads one MAX native ad at a time through a loader built on first use, keeps the loaded ad and
 * its view, and places that view into the activity's native container when shown. loadAd starts a
 * request only when no ad is held, no reload is in progress and the isLoading flag flips from
 * false to true; NativeAdListener clears that flag on success or on failure. The ad view's close
 * callback detaches and destroys the current ad and then calls loadAd, so closing and clicking
 * both lead straight into the next request.
 */
package com.valnonix.mind.ad.native_

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import app.R
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.valnonix.mind.ad.AdController
import com.valnonix.mind.ad.interstitial.InterstitialAd
import com.valnonix.mind.ui.NativeAdContainerView
import com.valnonix.mind.utils.LogUtils
import com.valnonix.mind.utils.SolarEventTracker
import com.valnonix.mind.utils.StatusBarUtils
import java.util.concurrent.atomic.AtomicBoolean

/**
 * MAX Native Ad Processor
 * Extends AdController
 */
class MaxNativeAdProcessor(
    private val context: Context
) : AdController(context, "MaxNativeAdProcessor"), MaxAdRevenueListener {

    override fun getContext(): Context = context

    override fun isRefreshable(): Boolean = false

    private var adLoader: MaxNativeAdLoader? = null
    /**
     * Set in onNativeAdLoaded and set to null only by the close callback; while it is non-null,
     * loadAd returns early, so at most one ad is held.
     */
    private var nativeAd: MaxAd? = null
    private var adView: MaxNativeAdView? = null
    /**
     * Set through compareAndSet in loadAd and reset in both load callbacks, so overlapping
     * requests are not started.
     */
    private val isLoading = AtomicBoolean(false)


    /**
     * The result reflects the state before any load starts here, so the first call on an empty
     * processor returns false and also starts the load.
     */
    override fun isAdReady(): Boolean {
        val result = nativeAd != null
        if (!result && !isLoading.get()) {
            loadAd()
        }
        return result
    }

    override fun loadAd() {
        // The loader and its two listeners are created once and reused for every later request.
        if (adLoader == null) {
            adLoader = MaxNativeAdLoader("")
            adLoader?.setRevenueListener(this)
            adLoader?.setNativeAdListener(NativeAdListener())
        }

        if (nativeAd != null) return
        // While the reload processor reports it is processing, no new request is made here.
        if (reloadProcessor?.isProcessing() == true) {
            LogUtils.i("adEvent", "MaxNativeAdProcessor isProcessingAdReload return")
            return
        }

        // A second caller sees the flag already true and falls through, so only one request is
        // outstanding until a callback resets it.
        if (isLoading.compareAndSet(false, true)) {
            adLoader?.loadAd(createAdView(context))
            LogUtils.i("adEvent", "startLoadMaxNativeAd")
        }
    }

    /**
     * The parameter shadows the nativeAd field; each paid revenue callback is tracked as a native
     * impression for the ad passed in.
     */
    override fun onAdRevenuePaid(nativeAd: MaxAd) {
        LogUtils.i("adEvent", "onMaxNativeAdRevenuePaid, ecpm = ${nativeAd.revenue}")
        SolarEventTracker.trackMaxAdEvent(
            nativeAd,
            SolarEventTracker.AdType.AD_TYPE_NATIVE,
            SolarEventTracker.AdEvent.AD_IMPRESSION
        )
    }

    /**
     * Show native ad to activity's native parent container
     */
    
    override fun showAd(activity: Activity, scenarioId: String) {
        // Attaching changes the view hierarchy, so it runs on the UI thread; nothing is added
        // while no ad view is held.
        activity.runOnUiThread {
            attachAdViewToActivity(activity, this)
        }
    }

    override fun destroyAd() {
        super.destroyAd()
        // The held ad is destroyed through the loader before the loader itself is destroyed.
        nativeAd?.let { adLoader?.destroy(it) }
        adView = null
        adLoader?.destroy()
    }

    /**
     * Marks the scenario as shown
     * @return always true
     */
    
    override fun tryShowAd(activity: Activity, scenarioId: String): Boolean {
        // No readiness check is made; the view is placed by showAd, not here.
        markScenarioShown(scenarioId)
        return true
    }

    private fun createAdView(context: Context): MaxNativeAdView {
        // The container view becomes the binder's root, and its callback drives the show and close
        // steps below.
        val nativeAdView = NativeAdContainerView(context)
        
        // 设置回调
        nativeAdView.setCallback(object : NativeAdContainerView.NativeAdViewCallback {
            // Show and close both record the current time through InterstitialAd.setLastShowTime.
            override fun onShow() {
                LogUtils.i("adEvent", "onMaxNativeAdShow: adInfo= $nativeAd")
                logEvent("event_ad_interstitial", "onInterstitialAdShow")
                listener?.onAdShown("ad_interstitial")
                InterstitialAd.setLastShowTime(System.currentTimeMillis())
            }

            override fun onClose() {
                LogUtils.i("adEvent", "onMaxNativeAdClose: adInfo= $nativeAd")
                logEvent("event_ad_interstitial", "onInterstitialAdClose")
                listener?.onAdClose("ad_interstitial", "")
                InterstitialAd.setLastShowTime(System.currentTimeMillis())

                (adView?.parent as? ViewGroup)?.removeAllViews()
                adView = null
                nativeAd?.let {
                    adLoader?.destroy(it)
                    nativeAd = null
                }
                // Auto-reload after close
                loadAd()
            }
        })


        // Each id names a child of the container layout that the loader fills with the matching ad
        // asset.
        val binder = MaxNativeAdViewBinder.Builder(nativeAdView)
            .setTitleTextViewId(R.id.nativeTitle)
            .setAdvertiserTextViewId(R.id.nativeAdvertiser)
            .setBodyTextViewId(R.id.nativeBody)
            .setIconImageViewId(R.id.nativeIcon)
            .setMediaContentViewGroupId(R.id.nativeMedia)
            .setOptionsContentViewGroupId(R.id.nativeOptions)
            .setCallToActionButtonId(R.id.nativeCallToAction)
            .build()

        // The loader fills this view, and onNativeAdLoaded receives it back as the view to keep.
        return MaxNativeAdView(binder, context)
    }

    private fun attachAdViewToActivity(activity: Activity, processor: MaxNativeAdProcessor) {
        // Nothing is attached while the activity is full screen; otherwise the container is
        // cleared first so only the current ad view sits in it.
        if (!StatusBarUtils.isFullScreen(activity)) {
            activity.findViewById<FrameLayout>(R.id.nativeContainer)?.apply {
                removeAllViews()
                processor.adView?.let { addView(it) }
            }
        }
    }

    private inner class NativeAdListener : MaxNativeAdListener() {

        override fun onNativeAdLoaded(view: MaxNativeAdView?, nativeAd: MaxAd) {
            LogUtils.i("adEvent", "onMaxNativeAdLoaded: adInfo= $nativeAd")
            // Storing the ad and view, then clearing isLoading, lets isAdReady report true and
            // lets a later loadAd start after a close.
            this@MaxNativeAdProcessor.nativeAd = nativeAd
            this@MaxNativeAdProcessor.adView = view
            isLoading.set(false)
            logEvent("event_ad_interstitial", "onInterstitialAdLoaded")
            listener?.onAdLoaded("ad_interstitial")
            reloadProcessor?.reset()

            // Set the main image drawable to our NativeAdContainerView
            val maxNativeAd = this@MaxNativeAdProcessor.nativeAd?.nativeAd
            // The main image is handed to the container directly; nothing happens when the ad has
            // no native data or the main view is another type.
            if (maxNativeAd != null) {
                val mainView = view?.mainView
                if (mainView is NativeAdContainerView) {
                    val mainImage = maxNativeAd.mainImage
                    mainView.setMainDrawable(mainImage?.drawable)
                }
            }
        }

        override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
            isLoading.set(false)
            // A missing reload processor yields 0, so no MSG_RELOAD is scheduled and only the
            // failure is reported.
            val nextLoadTime = reloadProcessor?.getNextLoadTime() ?: 0L
            if (nextLoadTime > 0) {
                reloadProcessor?.scheduleReload(MSG_RELOAD, nextLoadTime)
            }
            LogUtils.i("adEvent", "onMaxNativeAdLoadFail: adError= ${error.message}, nextLoadTime = $nextLoadTime")
            logEvent("event_ad_interstitial", "onInterstitialAdLoadFail", error.message)
            listener?.onAdLoadFail("ad_interstitial")
        }

        override fun onNativeAdClicked(nativeAd: MaxAd) {
            LogUtils.i("adEvent", "onMaxNativeAdClicked: adInfo= $nativeAd")
            logEvent("event_ad_interstitial", "onInterstitialAdClicked", nativeAd.toString())
            SolarEventTracker.trackMaxAdEvent(
                nativeAd,
                SolarEventTracker.AdType.AD_TYPE_NATIVE,
                SolarEventTracker.AdEvent.AD_CLICK
            )
            // When user clicks, we close the ad
            adView?.mainView?.let { view ->
                if (view is NativeAdContainerView) {
                    // Reusing the close callback detaches the view, destroys the ad and starts the
                    // next load.
                    view.getCallback()?.onClose()
                }
            }
        }
    }
}
