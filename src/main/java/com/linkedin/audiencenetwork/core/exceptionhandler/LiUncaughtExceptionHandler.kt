package com.linkedin.audiencenetwork.core.exceptionhandler

/**
 * Reports the SDK's own errors.
 */
interface LiUncaughtExceptionHandler {
    /**
     * Reports a non-fatal error, and throws it unless the SDK was told to handle its crashes
     * gracefully.
     */
    fun reportNonFatalAndThrowInDebug(
        tag: String,
        messageBlock: (() -> String)? = null,
        throwable: Throwable? = null
    )

    /** Reports an error and never throws. */
    fun reportError(tag: String, messageBlock: (() -> String)? = null, throwable: Throwable? = null)
}
