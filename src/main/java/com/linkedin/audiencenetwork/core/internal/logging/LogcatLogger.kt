/*
 * Sends SDK log messages to android.util.Log, dropping those below the configured level and
 * building each message only once it will be written.
 */
package com.linkedin.audiencenetwork.core.internal.logging

import android.content.Context
import android.util.Log
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.logging.Logger
import kotlin.coroutines.CoroutineContext

/**
 * [Logger] on android.util.Log: logs what is at [logcatLoggingLevel] or above, under the tag
 * "prefixTag-moduleTag-tag".
 */
class LogcatLogger(
    private val appContext: Context,
    private val ioCoroutineContext: CoroutineContext,
    private val prefixTag: String,
    private val moduleTag: String,
    private val logcatLoggingLevel: LogcatLoggingLevel
) : Logger {

    /**
     * Compares by enum order. With INFO set, debug (DEBUG < INFO) is dropped while info, warn and
     * error are written; NONE drops all four.
     */
    private fun isLogged(level: LogcatLoggingLevel) =
        logcatLoggingLevel != LogcatLoggingLevel.NONE && level >= logcatLoggingLevel

    /**
     * With prefix "LAN_SDK", module tag "M" and tag "T", this gives "LAN_SDK-M-T".
     */
    private fun fullTag(tag: String) = "$prefixTag-$moduleTag-$tag"

    override fun debug(tag: String, messageBlock: () -> String) {
        if (isLogged(LogcatLoggingLevel.DEBUG)) Log.d(fullTag(tag), messageBlock())
    }

    override fun info(tag: String, messageBlock: () -> String) {
        if (isLogged(LogcatLoggingLevel.INFO)) Log.i(fullTag(tag), messageBlock())
    }

    override fun warn(tag: String, messageBlock: () -> String, throwable: Throwable?) {
        if (isLogged(LogcatLoggingLevel.WARN)) Log.w(fullTag(tag), messageBlock(), throwable)
    }

    override fun error(tag: String, messageBlock: (() -> String)?, throwable: Throwable?) {
        // A null messageBlock logs an empty message.
        if (isLogged(LogcatLoggingLevel.ERROR)) Log.e(fullTag(tag), messageBlock?.invoke().orEmpty(), throwable)
    }
}
