/*
 * Drives the splash screen's ad flow. It turns callbacks from the bound interstitial and reward
 * AdControllers into Boolean LiveData signals that the screen observes, and it watches the process
 * moving between foreground and background to trigger a hot-boot path. Both controllers start
 * null, so bindInterAdStrategy must be called before the show methods or callbacks do anything
 * useful. The companion holds an ad-free window shared by every instance; the reward placement
 * opens it and a Timer closes it after five minutes.
 */
package com.valnonix.mind.splash

import android.app.Activity
import android.text.TextUtils
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valnonix.mind.ad.AdController
import com.valnonix.mind.ad.interstitial.InterstitialAd
import com.valnonix.mind.livedata.BannerLiveData
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashAdViewModel : ViewModel(), AdController.AdListener, LifecycleEventObserver {
    companion object {
        /**
         * Epoch millis when the ad-free window started. The value 0 means none has started, and
         * isAdFreeActive is then false because the elapsed time far exceeds the window.
         */
        var adFreeStartMillis = 0L
        /**
         * 5 * 60 * 1000 = 300000 ms, the length of the ad-free window.
         */
        const val AD_FREE_DURATION_MS = 5 * 60 * 1000L

        /**
         * Example: a window started at 1000000 and checked at 1200000 gives 200000 < 300000, so it
         * is active; checked at 1400000 it gives 400000, so it is inactive.
         */
        fun isAdFreeActive() = System.currentTimeMillis() - adFreeStartMillis < AD_FREE_DURATION_MS
    }

    val interAdReadyData = BannerLiveData<Boolean>()
    val interAdClosedData = BannerLiveData<Boolean>()
    val loadCompleteData = BannerLiveData<Boolean>()
    val fallbackAdData = BannerLiveData<Boolean>()
    val adFreeActiveData = BannerLiveData<Boolean>()
    val selfRenderAppendData = BannerLiveData<Boolean>()

    val rewardEarnedData = BannerLiveData<Boolean>()


    private var lastPauseTime: Long = 0
    private var firstResume = true
    /**
     * Set when a skip callback arrives for the pending cold-boot interstitial; onAdFinished then
     * leaves interAdReadyData untouched.
     */
    private var coldBootAdShown = false
    private var expiryTimer: Timer? = null
    private var expiryTask: TimerTask? = null

    private var interAdStrategy: AdController? = null
    private var rewardAdStrategy: AdController? = null


    init {
        // Registers for app-wide foreground and background events; onCleared removes the observer
        // so these callbacks stop once the ViewModel is cleared.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    /**
     * Fallback so the splash does not wait forever. After timeout ms, if neither a ready nor a
     * closed signal has arrived, it reports the ad as closed. The check runs on Main so the
     * LiveData values are read and written on the main thread.
     */
    fun loadCompleteWithTimeout(timeout: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            delay(timeout)
            withContext(Dispatchers.Main) {
                if (interAdReadyData.value != true && interAdClosedData.value != true) {
                    interAdClosedData.value = true
                }
            }
        }
    }

    fun bindInterAdStrategy(interAdStrategy: AdController, rewardAdStrategy: AdController?) {
        this.interAdStrategy = interAdStrategy
        this.rewardAdStrategy = rewardAdStrategy

        // A controller that already holds an ad reports ready at once. Otherwise it reports not
        // ready and starts loading, and readiness then arrives through the listener callbacks.
        if (interAdStrategy.isReady()) {
            interAdReadyData.value = true
        } else {
            interAdReadyData.value = false
            interAdStrategy.load()
        }
    }

    /**
     * Returns true only when a reward ad was handed to showAd with the placement that onAdReward
     * looks for; false lets the caller fall back.
     */
    fun tryShowRewardAd(activity: Activity): Boolean {
        if (rewardAdStrategy?.isReady() == true) {
            rewardAdStrategy?.showAd(activity, "ads_free_reward")
            return true
        }
        return false
    }

    fun onInterstitialDismissed(activity: Activity) {
        interAdClosedData.value = true
    }

    fun showHotBootAd(activity: Activity) {
        interAdStrategy?.showAd(activity, "hot_boot")
    }

    fun showInterstitialAd(activity: Activity) {
        // 免广告期间不播放插屏广告
        if (!isAdFreeActive() && interAdStrategy is InterstitialAd) {
            (interAdStrategy as InterstitialAd).show(activity)
        }
    }

    /**
     * Shown and finished callbacks carry no placement; while the splash waits, the interstitial
     * they report is the cold-boot one.
     */
    private fun isColdBootInterPending(adType: String, placement: String? = "cold_boot"): Boolean {
        // Returns false for any adType other than ad_interstitial or any placement other than
        // cold_boot. Otherwise the ad counts as pending until interAdClosedData turns true, after
        // which these callbacks fall through to the other branches.
        if (!TextUtils.equals(adType, "ad_interstitial")) return false
        if (!TextUtils.equals(placement, "cold_boot")) return false
        return interAdClosedData.value != true
    }

    override fun onAdSkipped(
        adType: String,
        placement: String?
    ) {
        if (isColdBootInterPending(adType, placement)){
            coldBootAdShown = true
        }
    }

    override fun onAdShown(adType: String) {
        // A shown cold-boot interstitial counts as closed for the splash.
        if (isColdBootInterPending(adType)) {
            interAdClosedData.value = true
        }
    }

    override fun onAdFinished(adType: String) {
        // A finish with no prior skip marks the ad ready. A reward finish outside the ad-free
        // window posts rewardEarnedData.
        if (isColdBootInterPending(adType)){
            // 无广告展示
            if(!coldBootAdShown){
                interAdReadyData.value = true
            }
        }else if (TextUtils.equals(adType, "ad_reward")){
            if (!isAdFreeActive()) rewardEarnedData.postValue(true)
        }
    }

    override fun onAdClose(
        adType: String,
        placement: String?
    ) {
        if (isColdBootInterPending(adType, placement)) {
            // Waits 300 ms, then marks the ad closed on Main.
            viewModelScope.launch(Dispatchers.Default) {
                delay(300)
                withContext(Dispatchers.Main) {
                    interAdClosedData.value = true
                }
            }
        } else if (TextUtils.equals(placement, "topon_self_render_append")) {
            selfRenderAppendData.postValue(true)
        } else if ( !TextUtils.equals(placement, "topon_self_render") && !isAdFreeActive() ) {
            fallbackAdData.postValue(true)
        }
    }

    override fun onAdReward(
        adType: String,
        placement: String?
    ) {
        // Only the ads_free_reward placement opens the window. It stores the timestamp and
        // restarts the expiry timer, so the window is measured from the newest reward.
        if (TextUtils.equals(placement, "ads_free_reward")){
            adFreeActiveData.postValue(true)
            adFreeStartMillis = System.currentTimeMillis()
            startAdFreeExpiryTimer()
        }
    }

    override fun onCleared() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        interAdStrategy = null
        rewardAdStrategy = null

        // Cancelling stops a pending expiry from posting after the ViewModel is cleared.
        expiryTask?.cancel()
        expiryTimer?.cancel()
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when(event){
            Lifecycle.Event.ON_RESUME -> {
                // The first resume after creation is skipped because no pause has been recorded
                // yet.
                if (firstResume){
                    firstResume = false
                }else{
                    // Example: paused at 100000 and resumed at 110000 gives 10000 < 15000, so
                    // nothing happens. Resumed at 120000 it gives 20000, so loadCompleteData is
                    // posted after a further 1000 ms.
                    val delta = System.currentTimeMillis() - lastPauseTime
                    if (delta < 15 * 1000){
                        return
                    }else{
                        viewModelScope.launch(Dispatchers.IO){
                            delay(1000)
                            loadCompleteData.postValue(true)
                        }
                    }
                }
            }
            Lifecycle.Event.ON_PAUSE -> {
                lastPauseTime = System.currentTimeMillis()
            }
            else -> {}
        }
    }

    private fun startAdFreeExpiryTimer() {
        // 避免重复启动
        expiryTask?.cancel()
        expiryTimer?.cancel()

        // When the 300000 ms elapse, the task cancels its Timer, posts rewardEarnedData and logs
        // an expiry event through the interstitial controller.
        expiryTask = object : TimerTask() {
            override fun run() {
                expiryTimer?.cancel()
                rewardEarnedData.postValue(true)

                // 上报免广告期结束事件
                interAdStrategy?.logEvent("inter_ad_free_expired")
            }
        }

        try {
            expiryTimer = Timer()
            // Schedules a single run of the expiry task, AD_FREE_DURATION_MS from now.
            expiryTimer?.schedule(expiryTask!!, AD_FREE_DURATION_MS)
        } catch (_: Exception) {
        }
    }
}
