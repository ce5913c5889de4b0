/*
 * Declares callback contracts only. One is a close listener for native interstitials. The other is
 * NativeCallback, through which a native ad processor asks about ad-free state and request timing
 * and reports show, click, failure and timeout.
 */
package com.valnonix.mind.ad.native_

/**
 * 原生广告事件
 */
object NativeAdEvents {
    /** 原生（插屏）广告关闭监听 */
    interface NativeAdListener {
        fun onAdClosed()

        fun isVisible(): Boolean
    }
}

/**
 * ToponNativeAdProcessor 与界面之间的回调
 */
interface NativeCallback {
    /** 免广告期间 */
    fun isAdsFree(): Boolean

    /** 下一次请求的延时（毫秒）；periodic 为 true 时是周期检查的间隔 */
    fun nextRequestDelay(periodic: Boolean = false): Long

    fun canPrepareNext(): Boolean

    fun onAdShow()

    fun onAdClick()

    fun onLoadFailed()

    fun onImpressionTimeout()
}
