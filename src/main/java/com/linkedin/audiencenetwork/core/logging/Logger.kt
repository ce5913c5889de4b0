package com.linkedin.audiencenetwork.core.logging

/**
 * Logcat levels of the SDK, from the most to the least verbose; NONE logs nothing.
 */
enum class LogcatLoggingLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR,
    NONE
}

/**
 * Logger of the SDK; messages are built lazily, only when their level is logged.
 */
interface Logger {
    fun debug(tag: String, messageBlock: () -> String)

    fun info(tag: String, messageBlock: () -> String)

    fun warn(tag: String, messageBlock: () -> String) = warn(tag, messageBlock, null)

    fun warn(tag: String, messageBlock: () -> String, throwable: Throwable?)

    fun error(tag: String, messageBlock: () -> String) = error(tag, messageBlock, null)

    fun error(tag: String, messageBlock: (() -> String)? = null, throwable: Throwable? = null)
}
