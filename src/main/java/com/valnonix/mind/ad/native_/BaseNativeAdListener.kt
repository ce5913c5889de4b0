/*
 * Gives TopOn native event listeners empty impression and click handlers, so subclasses override
 * only the events they use.
 */
package com.valnonix.mind.ad.native_

import com.thinkup.core.api.TUAdInfo
import com.thinkup.nativead.api.TUNativeAdView
import com.thinkup.nativead.api.TUNativeEventListener

/**
 * TopOn 原生广告事件的空实现，子类只覆写需要的事件
 */
open class BaseNativeAdListener : TUNativeEventListener {
    override fun onAdImpressed(view: TUNativeAdView?, info: TUAdInfo?) {}

    override fun onAdClicked(view: TUNativeAdView?, info: TUAdInfo?) {}
}
