/*
 * A WebView with JavaScript and DOM storage turned on, holding the page's event registrations,
 * which WebEventBridge fills and reads.
 */
package com.valnonix.mind.webview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * 游戏 WebView：开启 JavaScript 与本地存储，保存页面注册的事件回调
 */
@SuppressLint("SetJavaScriptEnabled")
class CommonWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : WebView(context, attrs) {

    /** 事件名 -> 页面回调函数名 */
    val eventCallbacks: MutableMap<String, MutableSet<String>> = mutableMapOf()

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
    }

    /**
     * 页面注册了返回事件时交给页面处理
     * @return true 表示已处理
     */
    fun handleBackPress(): Boolean {
        // The back event is sent without removing the registration, so later presses reach the
        // page again.
        if (eventCallbacks[EVENT_BACK_PRESS].isNullOrEmpty()) return false
        WebEventBridge.sendEvent(this, EVENT_BACK_PRESS, null, false)
        return true
    }

    companion object {
        const val EVENT_BACK_PRESS = "event_back_press"
    }
}
