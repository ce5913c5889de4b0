/*
 * Sends screen, permission and session events through SolarEventTracker, with every property value
 * passed as a string.
 */
package com.valnonix.mind.firebase

import android.app.Activity
import android.content.pm.PackageManager
import com.valnonix.mind.utils.SolarEventTracker

/**
 * 页面与权限分析事件
 */
object AnalyticsTracker {
    fun trackScreen(activity: Activity) {
        // The screen name is the activity's simple class name.
        SolarEventTracker.trackEvent("screen_view", mapOf("screen_name" to activity.javaClass.simpleName))
    }

    fun onPermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Sends one event per permission. A missing grant result at that index counts as not
        // granted.
        permissions.forEachIndexed { index, permission ->
            SolarEventTracker.trackEvent(
                "permission_result",
                mapOf(
                    "request_code" to requestCode.toString(),
                    "permission" to permission,
                    "granted" to (grantResults.getOrNull(index) == PackageManager.PERMISSION_GRANTED).toString()
                )
            )
        }
    }
}

/**
 * 会话事件
 */
object AnalyticsSession {
    fun startSession() {
        SolarEventTracker.trackEvent("session_start")
    }
}
