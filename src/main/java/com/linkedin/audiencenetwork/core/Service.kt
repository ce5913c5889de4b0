package com.linkedin.audiencenetwork.core

import android.content.Context
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.networking.NetworkService
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

/**
 * A service that a [ServiceProvider] starts and hands out.
 */
interface Service

/**
 * Starts a [Service] of the SDK and tells through [initialize]'s callback whether it succeeded.
 */
interface ServiceProvider<T : Service> {
    fun isInitialized(): Boolean

    /** The started service, or null before a successful [initialize]. */
    fun getService(): T?

    fun initialize(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        customNetworkServiceImpl: NetworkService? = null,
        defaultCoroutineContext: CoroutineContext = Dispatchers.Default,
        mainCoroutineContext: CoroutineContext = Dispatchers.Main,
        ioCoroutineContext: CoroutineContext = Dispatchers.IO,
        logcatLoggingLevel: LogcatLoggingLevel = LogcatLoggingLevel.INFO,
        handleSdkCrashesGracefully: Boolean = true,
        prefixTag: String? = null,
        callback: (isInitialized: Boolean) -> Unit
    )
}

/**
 * The core service: tells its listeners of the app's component callbacks.
 */
interface CoreService : Service {
    fun addAppComponentCallback(callback: () -> Unit)
}

/**
 * Settings that hold for the whole SDK.
 */
object LinkedInAudienceNetworkConfig {
    /** true: the network service is built on HttpURLConnection; false: on Volley. */
    @Volatile
    var httpURLConnectionEnabled: Boolean = false
}
