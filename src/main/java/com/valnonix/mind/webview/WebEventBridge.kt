/*
 * Runs page functions from native code. Callbacks registered per event through
 * registerEventCallback are later invoked by sendEvent, and callFunc invokes a named function
 * directly. Every script runs through post on the view's thread.
 */
package com.valnonix.mind.webview

import com.valnonix.mind.utils.JsonUtil
import org.json.JSONObject

/**
 * 原生 -> 页面：按事件名保存页面回调，并在 UI 线程执行页面函数
 */
object WebEventBridge {

    /**
     * 执行页面为该事件注册的回调
     * @param oneShot 为 true 时执行后移除这些回调
     */
    fun sendEvent(webView: CommonWebView?, eventName: String, data: String?, oneShot: Boolean) {
        val view = webView ?: return
        // The callbacks are copied before any removal, so a one-shot send still reaches every
        // callback that was registered.
        val callbacks = view.eventCallbacks[eventName]?.toList() ?: return
        if (oneShot) view.eventCallbacks.remove(eventName)
        // Data is passed as a quoted string literal. Example: a"b gives cb("a\"b"). Null data
        // calls cb().
        val argument = data?.let { JSONObject.quote(it) } ?: ""
        view.post {
            callbacks.forEach { view.evaluateJavascript("$it($argument)", null) }
        }
    }

    /** 调用页面函数 funcName，参数为字符串 */
    fun callFunc(webView: CommonWebView, funcName: String?, params: String?) {
        if (funcName.isNullOrEmpty()) return
        val argument = params?.let { JSONObject.quote(it) } ?: ""
        webView.post { webView.evaluateJavascript("$funcName($argument)", null) }
    }

    /** jsonBody: {"eventName": "...", "callBack": "..."} */
    fun registerEventCallback(webView: CommonWebView, jsonBody: String?): Boolean {
        val json = JsonUtil.newTypeSafeJson(jsonBody)
        val eventName = json.getString("eventName")
        val callBack = json.getString("callBack")
        if (eventName.isEmpty() || callBack.isEmpty()) return false
        // Callbacks are kept per event in insertion order, and registering the same name twice
        // keeps one entry.
        webView.eventCallbacks.getOrPut(eventName) { linkedSetOf() }.add(callBack)
        return true
    }

    fun unregisterEventCallback(webView: CommonWebView, eventName: String, callBack: String) {
        webView.eventCallbacks[eventName]?.remove(callBack)
    }
}
