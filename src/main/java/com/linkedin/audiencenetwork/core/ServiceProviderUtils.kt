package com.linkedin.audiencenetwork.core

import android.content.Context
import com.linkedin.audiencenetwork.core.internal.ServiceUtils
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.networking.NetworkService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.CoroutineContext

/**
 * Turns the callback-based ServiceProvider.initialize into suspending calls that return the
 * success flag the callback reports.
 */
internal object ServiceProviderUtils {

    /**
     * Prepares the SDK for shutdown. If the provider is not initialized yet, it is first
     * initialized with placeholder client credentials.
     *
     * @param appContext application context for initialization
     * @param defaultCoroutineContext context on which the initialization callback resumes the caller
     * @return true if the provider was already initialized or its initialization succeeded, false otherwise
     */
    suspend inline fun <T : Service> ServiceProvider<T>.initializeForShutdown(
        appContext: Context,
        defaultCoroutineContext: CoroutineContext,
    ): Boolean = suspendCancellableCoroutine {
        if (isInitialized()) {
            ServiceUtils.initializeForShutdown(appContext, false)
            // Resumes only while the continuation is active, so a cancelled or already-resumed
            // continuation is left alone.
            if (it.isActive) {
                // If the job still active, let user scope know the SDK was initialized for shutdown.
                it.resume(true, null)
            }
        } else {
            // The flag is true only while this placeholder initialization runs. The callback sets
            // it back to false before the caller resumes.
            ServiceUtils.initializeForShutdown(appContext, true)
            initialize(
                appContext = appContext,
                clientVersion = "fakeClientVersion",
                clientApiKey = "fakeClientApiKey"
            ) { isInitialized ->
                CoroutineScope(defaultCoroutineContext).launch {
                    // Runs in a new coroutine on defaultCoroutineContext, not on the thread that
                    // invoked the callback.
                    ServiceUtils.initializeForShutdown(appContext, false)
                    if (it.isActive) {
                        it.resume(isInitialized, null)
                    }
                }
            }
        }
    }

    /**
     * Suspends until initialize reports a result and returns that result. All arguments pass
     * through unchanged.
     */
    suspend inline fun <T : Service> ServiceProvider<T>.initializeProvider(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        customNetworkServiceImpl: NetworkService?,
        defaultCoroutineContext: CoroutineContext,
        mainCoroutineContext: CoroutineContext,
        ioCoroutineContext: CoroutineContext,
        logcatLoggingLevel: LogcatLoggingLevel,
        handleSdkCrashesGracefully: Boolean,
        prefixTag: String?
    ): Boolean = suspendCancellableCoroutine {
        initialize(
            appContext = appContext,
            clientVersion = clientVersion,
            clientApiKey = clientApiKey,
            customNetworkServiceImpl = customNetworkServiceImpl,
            defaultCoroutineContext = defaultCoroutineContext,
            mainCoroutineContext = mainCoroutineContext,
            ioCoroutineContext = ioCoroutineContext,
            logcatLoggingLevel = logcatLoggingLevel,
            handleSdkCrashesGracefully = handleSdkCrashesGracefully,
            prefixTag = prefixTag
        ) { isInitialized ->
            CoroutineScope(defaultCoroutineContext).launch {
                // A callback that arrives after cancellation does not resume the continuation.
                if (it.isActive) {
                    it.resume(isInitialized, null)
                }
            }
        }
    }
}
