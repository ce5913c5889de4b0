/*
 * Robolectric tests of the ad flow around WebviewActivity: the splash and its timeout, boot
 * interstitials, the fallback interstitial and reward, the ad-free window, native ads through
 * TUNative with their refresh and retry timing, the native interstitial and banner shown as
 * MaxNativeAdView and MaxAdView, and the event tracker's log output. Fill flags, request counts,
 * the ad-free start and the last show time live in statics and system properties, so reset sets
 * them before each test and clear removes the properties after it. Timed behaviour is driven by
 * advance, which moves the main looper's clock in slices while the processors' threads catch up.
 * Results are read through view lookups, the activity's bridge and the tracker's log tag.
 */
package com.valnonix.mind

import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModelProvider
import app.R
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxStandIn
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.thinkup.core.api.TUAdInfo
import com.thinkup.nativead.api.TUNative
import com.thinkup.nativead.api.TUNativeView
import com.valnonix.mind.ad.interstitial.InterstitialAd
import com.valnonix.mind.ad.native_.ToponNativeAdProcessor
import com.valnonix.mind.splash.SplashAdViewModel
import com.valnonix.mind.utils.SolarEventTracker
import java.time.Duration
import java.util.TimerTask
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import testsupport.awaitMain

@RunWith(RobolectricTestRunner::class)
class AdsTest {

    @Before
    fun reset() {
        // Each test starts with ads filling, no requests counted, the native-ad flag on, no
        // ad-free window and no interstitial shown yet.
        TUNative.fill = true
        TUNative.requestCount = 0
        MaxStandIn.fill = true
        System.setProperty("remoteconfig.tpnNativeAds", "true")
        SplashAdViewModel.adFreeStartMillis = 0
        InterstitialAd.setLastShowTime(0)
    }

    @After
    fun clear() {
        System.clearProperty("remoteconfig.tpnNativeAds")
        // Only the tracker test sets the attribution property, and clearing it here keeps it out
        // of the tests that follow.
        System.clearProperty("solarengine.attribution")
    }

    /**
     * Moves the main looper's clock forward and runs whatever falls due; no real time passes.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Advances the clock step by step so that the ad processors' own threads keep up. */
    private fun advance(millis: Long) {
        // Slices are at most 500 ms, with 20 ms of real sleep between them; advance(1_200) idles
        // 500, 500 and then 200.
        var left = millis
        while (left > 0) {
            idleFor(minOf(left, 500))
            left -= 500
            Thread.sleep(20)
        }
        // A final 200 ms wait on the main looper lets results posted by those threads run.
        awaitMain(200) { false }
    }

    /**
     * Builds the activity and waits until the splash is gone, so each test that uses it begins
     * after the splash.
     */
    private fun started(): WebviewActivity = launchGame().get().also { activity ->
        assertTrue(awaitMain { activity.splashGone() })
    }

    /**
     * Scoped to the activity, so this is the same view model instance the activity itself uses.
     */
    private val WebviewActivity.splashViewModel get() = ViewModelProvider(this)[SplashAdViewModel::class.java]
    private val WebviewActivity.nativeContainer get() = findViewById<FrameLayout>(R.id.nativeContainer)
    private val WebviewActivity.noAd get() = findViewById<View>(R.id.layoutNoAd)
    /**
     * Null when the container is hidden or its first child is not a TUNativeView, so null means no
     * native ad is shown.
     */
    private fun WebviewActivity.nativeAdView() =
        (findViewById<ViewGroup>(R.id.nativeAdContainer).takeIf { it.visibility == View.VISIBLE }?.getChildAt(0) as? TUNativeView)

    @Test
    fun `the 1 s timeout ends the splash and tells the page`() {
        // The page registers before the main looper first runs, so a slow start cannot end the
        // splash before the check.
        val controller = Robolectric.buildActivity(WebviewActivity::class.java).create()
        val activity = controller.get()
        // The page's callback is registered as a JSON message naming the event and the JavaScript
        // function to call.
        activity.bridge.registerEventCallback("{\"eventName\":\"event_splash_close\",\"callBack\":\"onSplash\"}")
        assertFalse(activity.splashGone())
        // Only now does the activity start, so the timeout fires after the registration.
        controller.start().postCreate(null).resume().visible()
        assertTrue(awaitMain(5_000) { activity.splashGone() })
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        // Closing the splash calls the registered function with no arguments.
        assertTrue(awaitMain { shadowOf(activity.webView).lastEvaluatedJavascript == "onSplash()" })
    }

    @Test
    fun `the cold-boot interstitial's show ends the splash, and its finish with nothing shown marks it ready`() {
        // Fresh view models with no activity; each call is checked directly against the LiveData
        // it sets.
        val shown = SplashAdViewModel()
        shown.onAdShown("ad_interstitial")
        assertEquals(true, shown.interAdClosedData.value)
        val finished = SplashAdViewModel()
        finished.onAdFinished("ad_interstitial")
        assertEquals(true, finished.interAdReadyData.value)
    }

    @Test
    fun `a return after 15 s in the background shows the hot-boot ad, a sooner one does not`() {
        val activity = started()
        // Waits until the interstitial is ready, so the hot-boot show has an ad to use.
        assertTrue(awaitMain { activity.bridge.isAdAlready("ad_interstitial") })
        // The process lifecycle as the view model observes it; it times the background on the wall clock.
        val viewModel = activity.splashViewModel
        val process = ProcessLifecycleOwner.get()
        // Starts from a resumed process, so the first pause below has a matching resume.
        viewModel.onStateChanged(process, Lifecycle.Event.ON_RESUME)
        fun background(millis: Long) {
            viewModel.onStateChanged(process, Lifecycle.Event.ON_PAUSE)
            Thread.sleep(millis)
            viewModel.onStateChanged(process, Lifecycle.Event.ON_RESUME)
        }
        // A pause followed at once by a resume leaves the container empty even after 2.5 s.
        background(0)
        awaitMain(2_500) { activity.nativeContainer.childCount > 0 }
        assertEquals(0, activity.nativeContainer.childCount)
        // A real 15 s sleep, because the background time is measured on the wall clock; after it
        // the native ad view appears in the container.
        background(15_000)
        assertTrue(awaitMain(5_000) { activity.nativeContainer.getChildAt(0) is MaxNativeAdView })
    }

    @Test
    fun `a closed ad brings the fallback interstitial, whose close offers the reward, and none while ad-free`() {
        val activity = started()
        val viewModel = activity.splashViewModel
        // Loads the reward at placement "p" so the interstitial and the reward are both ready
        // before the close.
        activity.bridge.loadAd("ad_reward", "p")
        assertTrue(awaitMain { activity.bridge.isAdAlready("ad_interstitial") && activity.bridge.isAdAlready("ad_reward") })
        // Closing the reward at the level end brings the fallback interstitial into the container.
        viewModel.onAdClose("ad_reward", "level_end")
        assertTrue(awaitMain { activity.nativeContainer.childCount > 0 })

        // Closing that interstitial offers the reward, which here opens the ad-free window and
        // hides the no-ad button.
        activity.findViewById<View>(R.id.nativeClose).performClick()
        assertEquals(0, activity.nativeContainer.childCount)
        assertTrue(awaitMain { SplashAdViewModel.isAdFreeActive() && activity.noAd.visibility == View.GONE })

        // With ad-free active, the same close shows nothing within half a second.
        viewModel.onAdClose("ad_reward", "level_end")
        awaitMain(500) { false }
        assertEquals(0, activity.nativeContainer.childCount)
    }

    @Test
    fun `the reward opens the ad-free window, its expiry closes it, and no ready reward gives the toast`() {
        val activity = started()
        // No reward is loaded yet, so the click only shows the string16 toast.
        activity.noAd.performClick()
        assertEquals(activity.getString(R.string.string16), ShadowToast.getTextOfLatestToast())
        assertTrue(awaitMain { activity.bridge.isAdAlready("ad_reward") })
        // With the reward ready, the click grants it: the button hides, the string2 toast shows,
        // and both view models report ad-free.
        activity.noAd.performClick()
        assertTrue(awaitMain { activity.noAd.visibility == View.GONE })
        assertEquals(activity.getString(R.string.string2), ShadowToast.getTextOfLatestToast())
        assertTrue(SplashAdViewModel.isAdFreeActive() && NativeAdViewModel.isAdFree)

        // The window and its timer run on the wall clock: move the start back by the window's length
        // and run the timer's task as the timer would.
        SplashAdViewModel.adFreeStartMillis -= SplashAdViewModel.AD_FREE_DURATION_MS
        // Moving the start back by exactly the duration already counts as expired.
        assertFalse(SplashAdViewModel.isAdFreeActive())
        // The expiry TimerTask is a private field, so it is fetched by reflection and run
        // directly; running it brings the no-ad button back.
        val task = SplashAdViewModel::class.java.getDeclaredField("expiryTask").apply { isAccessible = true }
        (task.get(activity.splashViewModel) as TimerTask).run()
        assertTrue(awaitMain { activity.noAd.visibility == View.VISIBLE })
    }

    @Test
    fun `a TopOn native ad is rendered, its impression requests the next, and it hides after the impression timeout`() {
        val activity = started()
        assertTrue(awaitMain { activity.nativeAdView() != null })
        // The title is the first child of the id19 group inside the native view.
        val title = activity.nativeAdView()!!.findViewById<ViewGroup>(R.id.id19).getChildAt(0) as TextView
        assertEquals("Placeholder ad", title.text)
        // The impression requests the next ad, taking the count from 1 to 2.
        assertTrue(awaitMain { TUNative.requestCount == 2 })
        title.performClick()
        // The click shows up in the tracker's log tag as a trackAdClick entry naming the
        // mediation.
        assertTrue(ShadowLog.getLogsForTag("SolarEngine").any { it.msg.contains("trackAdClick") && it.msg.contains("TopOn") })
        // Five seconds on the looper clock pass the impression timeout, and the view hides.
        advance(5_000)
        assertTrue(awaitMain { activity.nativeAdView() == null })
    }

    @Test
    fun `a refresh while no ad is loaded requests one`() {
        // Built on its own view model, outside any activity; it starts loading as soon as it is
        // created.
        val processor = ToponNativeAdProcessor(NativeAdViewModel())
        assertTrue(awaitMain { processor.isAdLoaded() })
        // Marks the ad as not loaded so the refresh must request a new one.
        processor.setAdLoaded(false)
        processor.refreshNativeAd()
        // The first load's own tick may run at the same time and request too.
        assertTrue(awaitMain { TUNative.requestCount >= 2 })
        processor.release()
    }

    @Test
    fun `past the click threshold no next ad is requested`() {
        val activity = started()
        // Waits for the first ad and for the one its impression requested.
        assertTrue(awaitMain { activity.nativeAdView() != null && TUNative.requestCount == 2 })
        val title = activity.nativeAdView()!!.findViewById<ViewGroup>(R.id.id19).getChildAt(0)
        repeat(NativeAdViewModel.CLICK_THRESHOLD) { title.performClick() }
        // One refresh interval plus a second passes and the ad stays shown.
        advance(NativeAdViewModel.REFRESH_INTERVAL_MS + 1_000)
        assertTrue(awaitMain { activity.nativeAdView() != null })
        // Two more intervals go by with the count still at 2, so once the clicks reach the
        // threshold no next ad is requested.
        advance(NativeAdViewModel.REFRESH_INTERVAL_MS * 2)
        assertEquals(2, TUNative.requestCount)
    }

    @Test
    fun `failed requests are retried after 5, 10 and 20 s, then the banner takes over`() {
        // Every native request fails from here on.
        TUNative.fill = false
        val activity = started()
        // The first request is made as the activity starts.
        assertEquals(1, TUNative.requestCount)
        // 4.5 s after the failure there is no retry yet.
        advance(4_500)
        assertEquals(1, TUNative.requestCount)
        advance(1_000)
        // At 5.5 s the first retry has gone out, 5 s after the failure.
        assertTrue(awaitMain { TUNative.requestCount == 2 })
        advance(10_000)
        // 10 s more gives the second retry, about 15 s in.
        assertTrue(awaitMain { TUNative.requestCount == 3 })
        advance(20_000)
        // 20 s more gives the third, about 35 s in.
        assertTrue(awaitMain { TUNative.requestCount == 4 })
        advance(60_000)
        // A minute later the count is still 4: retries stop after the third.
        assertEquals(4, TUNative.requestCount)
        // The banner takes over as the second child of the banner container.
        assertTrue(activity.findViewById<ViewGroup>(R.id.bannerContainer).getChildAt(1) is MaxAdView)
    }

    @Test
    fun `no native ad is shown while ad-free`() {
        // An ad-free window that starts now, before the activity exists.
        SplashAdViewModel.adFreeStartMillis = System.currentTimeMillis()
        val activity = started()
        // Waits a full second for a native view that must not appear.
        awaitMain(1_000) { activity.nativeAdView() != null }
        assertEquals(null, activity.nativeAdView())
    }

    @Test
    fun `the MAX native interstitial shows in the container, closes and reloads, a click closes, a failure reloads`() {
        val activity = started()
        val bridge = activity.bridge
        assertTrue(awaitMain { bridge.isAdAlready("ad_interstitial") })
        // showAd answers an empty JSON object when the ad is shown.
        assertEquals("{}", bridge.showAd("ad_interstitial", "level_end"))
        assertTrue(awaitMain { activity.nativeContainer.getChildAt(0) is MaxNativeAdView })
        assertTrue(ShadowLog.getLogsForTag("SolarEngine").any { it.msg.contains("onInterstitialAdShow") })
        assertEquals("Placeholder interstitial", activity.findViewById<TextView>(R.id.nativeTitle).text)
        activity.findViewById<View>(R.id.nativeClose).performClick()
        // Closing empties the container at once; the interstitial then cools down while it
        // reloads.
        assertEquals(0, activity.nativeContainer.childCount)
        assertTrue(bridge.isAdInCooling("ad_interstitial"))
        assertTrue(awaitMain { bridge.isAdAlready("ad_interstitial") })

        // Zeroing the last show time ends the cooling, so a second show is allowed.
        InterstitialAd.setLastShowTime(0)
        bridge.showAd("ad_interstitial", "level_end")
        assertTrue(awaitMain { activity.nativeContainer.childCount > 0 })
        // Loads fail from now on, so the reload after the click fails.
        MaxStandIn.fill = false
        // A click on the call to action also closes the ad and is logged as a click.
        activity.findViewById<View>(R.id.nativeCallToAction).performClick()
        assertEquals(0, activity.nativeContainer.childCount)
        assertTrue(ShadowLog.getLogsForTag("SolarEngine").any { it.msg.contains("trackAdClick") && it.msg.contains("Max") })
        assertTrue(awaitMain { ShadowLog.getLogsForTag("SolarEngine").any { it.msg.contains("onInterstitialAdLoadFail") } })
        MaxStandIn.fill = true
        // With fill restored, 5.5 s on the clock gives the reload retry time to succeed.
        advance(5_500)
        assertTrue(awaitMain { bridge.isAdAlready("ad_interstitial") })
    }

    @Test
    fun `a loaded banner is attached in state 1 and removed in state 3, a failed one never attached`() {
        val activity = started()
        val banner = activity.findViewById<ViewGroup>(R.id.bannerContainer)
        // The loaded banner is among the banner container's children.
        assertTrue(awaitMain { (0 until banner.childCount).any { banner.getChildAt(it) is MaxAdView } })
        // Setting the banner LiveData to STATE_GONE removes the view at once, with no wait.
        ViewModelProvider(activity)[BannerAdViewModel::class.java].bannerLiveData.update(BannerAdViewModel.STATE_GONE)
        assertTrue((0 until banner.childCount).none { banner.getChildAt(it) is MaxAdView })

        // A second activity with loads failing: its banner state ends at STATE_GONE and no banner
        // view is ever attached.
        MaxStandIn.fill = false
        val failed = started()
        val failedBanner = failed.findViewById<ViewGroup>(R.id.bannerContainer)
        assertEquals(BannerAdViewModel.STATE_GONE, ViewModelProvider(failed)[BannerAdViewModel::class.java].bannerLiveData.value)
        assertTrue((0 until failedBanner.childCount).none { failedBanner.getChildAt(it) is MaxAdView })
    }

    @Test
    fun `the tracker gets the MAX and TopOn models, custom events, the organic check and the remote flag`() {
        fun last() = ShadowLog.getLogsForTag("SolarEngine").last().msg
        val max = MaxAd("unit-1", "AppLovin", 0.0025, null)
        SolarEventTracker.trackMaxAdEvent(max, SolarEventTracker.AdType.AD_TYPE_NATIVE, SolarEventTracker.AdEvent.AD_IMPRESSION)
        // ecpm is revenue per thousand impressions: 0.0025 × 1000 = 2.5; a native ad has adType 6,
        // in USD.
        assertEquals(
            "trackAdImpression SEAdImpEventModel(adNetworkPlatform=AppLovin, mediationPlatform=Max, adType=6, " +
                "adNetworkADID=unit-1, ecpm=2.5, currencyType=USD, isRenderSuccess=true)", last()
        )
        SolarEventTracker.trackMaxAdEvent(max, SolarEventTracker.AdType.AD_TYPE_BANNER, SolarEventTracker.AdEvent.AD_CLICK)
        // A banner click has adType 5 and carries no revenue fields.
        assertEquals("trackAdClick SEAdClickEventModel(adPlatform=AppLovin, mediationPlatform=Max, adType=5, adNetworkADID=unit-1)", last())
        // This ecpm of 1.2 and its currency pass through unchanged; network id 99 has no known
        // name and gives "unmatched"; a rewarded ad has adType 1.
        SolarEventTracker.trackTopOnAdEvent(TUAdInfo(99, "p-1", 1.2, "CNY"), SolarEventTracker.AdType.AD_TYPE_REWARDED, SolarEventTracker.AdEvent.AD_IMPRESSION)
        assertEquals(
            "trackAdImpression SEAdImpEventModel(adNetworkPlatform=unmatched, mediationPlatform=TopOn, adType=1, " +
                "adNetworkADID=p-1, ecpm=1.2, currencyType=CNY, isRenderSuccess=true)", last()
        )
        SolarEventTracker.trackTopOnAdEvent(TUAdInfo(2, "p-2", 1.0, "USD"), SolarEventTracker.AdType.AD_TYPE_INTERSTITIAL, SolarEventTracker.AdEvent.AD_CLICK)
        // Network id 2 maps to the name in the expected text; an interstitial has adType 3.
        assertEquals("trackAdClick SEAdClickEventModel(adPlatform=admob, mediationPlatform=TopOn, adType=3, adNetworkADID=p-2)", last())
        SolarEventTracker.trackEvent("level_done", mapOf("level" to "3"))
        // Custom event properties are logged as a JSON object.
        assertTrue(last().contains("eventName=level_done") && last().contains("{\"level\":\"3\"}"))

        // With no attribution property the user counts as organic; an "Organic" channel does too,
        // and any other channel name does not.
        assertTrue(SolarEventTracker.isOrganicUser())
        System.setProperty("solarengine.attribution", "{\"channel_name\":\"Organic\"}")
        assertTrue(SolarEventTracker.isOrganicUser())
        System.setProperty("solarengine.attribution", "{\"channel_name\":\"Facebook\"}")
        assertFalse(SolarEventTracker.isOrganicUser())

        // The flag must be exactly "true": "TRUE" turns native ads off, so the match is
        // case-sensitive.
        assertTrue(SolarEventTracker.isNativeAdEnabled())
        System.setProperty("remoteconfig.tpnNativeAds", "TRUE")
        assertFalse(SolarEventTracker.isNativeAdEnabled())
    }
}
