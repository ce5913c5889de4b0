/*
 * Logs every reported error through the core module's logger at error level. The non-fatal variant
 * also throws an IllegalStateException when graceful crash handling is off.
 */
package com.linkedin.audiencenetwork.core.internal.exceptionhandler

import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import javax.inject.Inject

class LiUncaughtExceptionHandlerImpl @Inject constructor(
    @ModuleType("CORE_MODULE") private val logger: Logger,
    @SdkProperty("HANDLE_SDK_CRASHES_GRACEFULLY") private val handleSdkCrashesGracefully: Boolean
) : LiUncaughtExceptionHandler {

    override fun reportNonFatalAndThrowInDebug(tag: String, messageBlock: (() -> String)?, throwable: Throwable?) {
        reportError(tag, messageBlock, throwable)
        if (!handleSdkCrashesGracefully) {
            // The message is messageBlock's text, else the throwable's message, else null; the
            // throwable becomes the cause.
            throw IllegalStateException(messageBlock?.invoke() ?: throwable?.message, throwable)
        }
    }

    override fun reportError(tag: String, messageBlock: (() -> String)?, throwable: Throwable?) {
        // Without a messageBlock, the throwable's message is logged, or "" when it has none.
        logger.error(tag, messageBlock ?: { throwable?.message.orEmpty() }, throwable)
    }
}
