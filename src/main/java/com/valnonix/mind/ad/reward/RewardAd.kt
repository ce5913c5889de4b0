/*
 * Drives a MAX rewarded ad with this controller as its listener. Load, show, reward and hide
 * callbacks arrive here, update the loading and visible flags, log an event and reach the
 * listener. Failed loads are retried through the base retry processor with growing delays. A
 * successful load resets the retry count, and hiding the ad starts loading the next one.
 */
package com.valnonix.mind.ad.reward

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.mediation.ads.MaxRewardedAdListener
import com.valnonix.mind.ad.AdController
import com.valnonix.mind.utils.LogUtils

/**
 * 激励广告：展示 MAX 激励视频，奖励时回调 onAdReward，关闭时回调 onAdFinished
 */
class RewardAd(activity: Activity) : AdController(activity, "ad_reward"), MaxRewardedAdListener {

    private val rewardedAd = MaxRewardedAd.getInstance("", activity).also { it.setListener(this) }
    private var loading = false
    private var visible = false
    /**
     * Scenario of the last show, passed along with reward and close events.
     */
    private var placement: String? = null

    /** Like the native processor, asking for readiness starts a load when none is in flight. */
    override fun isAdReady(): Boolean {
        val ready = rewardedAd.isReady
        if (!ready && !loading) loadAd()
        return ready
    }

    override fun loadAd() {
        // Skips while an ad is ready, a load is in flight or a retry is queued. A retry message
        // that has been delivered is no longer queued, so that retry gets through.
        if (rewardedAd.isReady || loading || reloadProcessor?.isProcessing() == true) return
        loading = true
        rewardedAd.loadAd()
    }

    override fun showAd(activity: Activity, scenarioId: String) {
        placement = scenarioId
        markScenarioShown(scenarioId)
        rewardedAd.showAd(scenarioId)
    }

    override fun isAdVisible(): Boolean = visible

    override fun destroyAd() {
        super.destroyAd()
        rewardedAd.destroy()
    }

    override fun onAdLoaded(ad: MaxAd) {
        loading = false
        reloadProcessor?.reset()
        logEvent("event_ad_reward", "onRewardAdLoaded")
        listener?.onAdLoaded(adType)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        loading = false
        // A destroyed processor gives 0 and used-up delays give -1. Neither value schedules a
        // reload, so automatic retries stop until a load succeeds.
        val nextLoadTime = reloadProcessor?.getNextLoadTime() ?: 0L
        if (nextLoadTime > 0) reloadProcessor?.scheduleReload(MSG_RELOAD, nextLoadTime)
        LogUtils.i("adEvent", "onRewardAdLoadFail: ${error.message}, nextLoadTime = $nextLoadTime")
        logEvent("event_ad_reward", "onRewardAdLoadFail", error.message)
        listener?.onAdLoadFail(adType)
    }

    override fun onAdDisplayed(ad: MaxAd) {
        visible = true
        logEvent("event_ad_reward", "onRewardAdShow")
        listener?.onAdShown(adType)
    }

    override fun onUserRewarded(ad: MaxAd) {
        logEvent("event_ad_reward", "onRewardAdReward")
        listener?.onAdReward(adType, placement)
    }

    override fun onAdHidden(ad: MaxAd) {
        visible = false
        logEvent("event_ad_reward", "onRewardAdClose")
        listener?.onAdClose(adType, placement)
        // Close is reported before finished, and then the next ad starts loading.
        listener?.onAdFinished(adType)
        loadAd()
    }
}
