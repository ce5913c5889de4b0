/*
 * Reports custom events and ad impressions and clicks to SolarEngine, and answers two yes-or-no
 * questions from remote config and attribution data. The two ad paths fill the same impression and
 * click models from their own mediation SDK's ad info. They share the AdType and AdEvent enums and
 * differ only in where network name, ad id, eCPM and currency come from. The object holds no
 * mutable state, so its methods need no call order.
 */
package com.valnonix.mind.utils

import android.text.TextUtils
import com.applovin.mediation.MaxAd
import com.reyun.remote.config.RemoteConfigManager
import com.reyun.solar.engine.SolarEngineManager
import com.reyun.solar.engine.infos.SEAdClickEventModel
import com.reyun.solar.engine.infos.SEAdImpEventModel
import com.reyun.solar.engine.infos.SECustomEventModel
import com.thinkup.core.api.TUAdInfo
import org.json.JSONObject

object SolarEventTracker {

    /**
     * Only the exact string "true" turns native ads on; any other value, including "TRUE", gives
     * false.
     */
    fun isNativeAdEnabled() =
        RemoteConfigManager.getInstance().fastFetchRemoteConfig("tpnNativeAds") == "true"

    /**
     * value is the number written into the adType field of every impression and click model.
     */
    enum class AdType(val value: Int) {
        AD_TYPE_REWARDED(1),
        AD_TYPE_INTERSTITIAL(3),
        AD_TYPE_BANNER(5),
        AD_TYPE_NATIVE(6)
    }

    enum class AdEvent {
        AD_IMPRESSION,
        AD_CLICK,
    }

    fun isOrganicUser(): Boolean {
        val attribution = SolarEngineManager.getInstance().attribution
        val channelName = attribution?.optString("channel_name")
        // A null attribution or an empty channel name counts as organic; the match with "Organic"
        // is case-sensitive, so "organic" does not count.
        val isOrganic = TextUtils.equals(channelName, "Organic")
        return channelName.isNullOrEmpty() || isOrganic
    }

    fun trackEvent(eventName: String, properties: Map<String, String>? = null) {
        // A null or empty map sends an empty JSON object, and every value is sent as a string.
        val jsonProperties = JSONObject().apply {
            // Keys keep the map's iteration order, and a repeated key is not possible since the
            // input is a Map.
            properties?.forEach { (key, value) ->
                put(key, value)
            }
        }
        val customEvent = SECustomEventModel(eventName, null, jsonProperties)
        SolarEngineManager.getInstance().track(customEvent)
    }

    fun trackMaxAdEvent(adInfo: MaxAd, adType: AdType, adEvent: AdEvent) {
        when (adEvent) {
            AdEvent.AD_IMPRESSION -> {
                val seAdImpEventModel =
                    SEAdImpEventModel().apply {
                        adNetworkPlatform = adInfo.networkName
                        mediationPlatform = "Max"
                        this.adType = adType.value
                        adNetworkADID = adInfo.adUnitId
                        // MAX reports revenue for a single impression, so multiplying by 1000
                        // gives eCPM: revenue 0.002 is sent as 2.0, always labelled USD.
                        ecpm = adInfo.revenue * 1000
                        currencyType = "USD"
                        isRenderSuccess = true
                    }
                SolarEngineManager.getInstance().trackAdImpression(seAdImpEventModel)
            }

            AdEvent.AD_CLICK -> {
                val seAdClickEventModel =
                    SEAdClickEventModel().apply {
                        adPlatform = adInfo.networkName
                        mediationPlatform = "Max"
                        this.adType = adType.value
                        adNetworkADID = adInfo.adUnitId
                    }
                SolarEngineManager.getInstance().trackAdClick(seAdClickEventModel)
            }
        }
    }

    // TopOn network firm id -> network name
    private val networkNames = mapOf(
        2 to "admob",
        3 to "Inmobi",
        5 to "applovin",
        6 to "mintegral",
        11 to "ironsource",
        12 to "unity",
        13 to "vungle",
        32 to "vk",
        34 to "Yandex",
        50 to "pangle",
        59 to "bigo",
        81 to "mi"
    )

    fun trackTopOnAdEvent(adInfo: TUAdInfo, adType: AdType, adEvent: AdEvent) {
        when (adEvent) {
            AdEvent.AD_IMPRESSION -> {
                val seAdImpEventModel =
                    SEAdImpEventModel().apply {
                        // Firm ids missing from networkNames are reported as "unmatched" instead
                        // of dropping the event.
                        adNetworkPlatform = networkNames[adInfo.getNetworkFirmId()] ?: "unmatched"
                        mediationPlatform = "TopOn"
                        this.adType = adType.value
                        adNetworkADID = adInfo.getPlacementId()
                        // Unlike the MAX path, eCPM and currency are passed on as the ad info
                        // gives them, with no scaling.
                        ecpm = adInfo.getEcpm()
                        currencyType = adInfo.currency
                        isRenderSuccess = true
                    }
                SolarEngineManager.getInstance().trackAdImpression(seAdImpEventModel)
            }

            AdEvent.AD_CLICK -> {
                val seAdClickEventModel =
                    SEAdClickEventModel().apply {
                        adPlatform = networkNames[adInfo.getNetworkFirmId()] ?: "unmatched"
                        mediationPlatform = "TopOn"
                        this.adType = adType.value
                        adNetworkADID = adInfo.getPlacementId()
                    }
                SolarEngineManager.getInstance().trackAdClick(seAdClickEventModel)
            }
        }
    }

}
