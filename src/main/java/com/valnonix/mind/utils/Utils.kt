/*
 * Small helpers: a debug flag kept in SharedPreferences, which also gates debug logging; network
 * and status bar queries; and JSON wrappers that turn null or malformed input into an empty
 * object.
 */
package com.valnonix.mind.utils

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Log
import android.view.View
import com.valnonix.mind.BaseApplication
import org.json.JSONException
import org.json.JSONObject

/**
 * 渠道与调试模式，调试模式在多次启动间保留
 */
object ChannelUtils {
    private const val PREFS = "channel"
    private const val KEY_DEBUG_MODE = "debug_mode"

    private fun prefs() = BaseApplication.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isDebugMode(): Boolean = prefs().getBoolean(KEY_DEBUG_MODE, false)

    fun setDebugMode(debugMode: Boolean) {
        // apply writes to disk asynchronously, but isDebugMode reads the new value at once from
        // the in-memory preferences.
        prefs().edit().putBoolean(KEY_DEBUG_MODE, debugMode).apply()
    }
}

object LogUtils {
    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    /** 仅在调试模式下输出 */
    fun debug(tag: String, message: String) {
        // Reads the preference on every call, so switching debug mode takes effect without a
        // restart.
        if (ChannelUtils.isDebugMode()) Log.d(tag, message)
    }
}

private fun Context.activeNetworkInfo(): NetworkInfo? =
    (getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo

object NetworkUtils {
    fun isOnline(context: Context): Boolean = context.activeNetworkInfo()?.isConnected == true
}

object ConnectionUtils {
    /** 当前网络被系统阻断（如省电或后台限制）时为 true */
    fun isBlocked(context: Context): Boolean =
        context.activeNetworkInfo()?.detailedState == NetworkInfo.DetailedState.BLOCKED
}

object StatusBarUtils {
    fun getStatusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        // Returns 0 when the system dimension is not found.
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    /** 系统栏处于隐藏（沉浸全屏）状态 */
    fun isFullScreen(activity: Activity): Boolean =
        activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0
}

object JsonUtil {
    const val EMPTY_JSON_STRING = "{}"

    /** 解析失败时为空对象，getString 不抛异常 */
    fun newTypeSafeJson(json: String?): TypeSafeJson = TypeSafeJson(json)

    class TypeSafeJson(json: String?) : JSONObject(parse(json)) {
        // optString returns an empty string for a missing key instead of throwing.
        override fun getString(name: String): String = optString(name)

        private companion object {
            // Example: null or "not json" becomes "{}", so every getString on the result returns
            // an empty string.
            fun parse(json: String?): String = try {
                JSONObject(json ?: EMPTY_JSON_STRING).toString()
            } catch (e: JSONException) {
                EMPTY_JSON_STRING
            }
        }
    }
}

object MapUtil {
    fun toJson(map: Map<String, String>): JSONObject = JSONObject(map)
}
