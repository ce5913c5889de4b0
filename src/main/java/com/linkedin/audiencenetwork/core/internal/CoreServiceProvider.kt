/*
 * Starts the SDK's core. It picks the caller's network service or has one created, then builds the
 * dependency component around it with one shared Gson. Next it injects the component's exception
 * handler, logger, telemetry, mutex and clock back into that service, and then initializes the
 * service. The component is published in coreComponent only from the success callback, and
 * isInitialized reads the network service through it, so both stay false or null until a start
 * succeeds.
 */
package com.linkedin.audiencenetwork.core.internal

import android.content.Context
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoreService
import com.linkedin.audiencenetwork.core.ServiceProvider
import com.linkedin.audiencenetwork.core.internal.bindings.CoreComponent
import com.linkedin.audiencenetwork.core.internal.bindings.DaggerCoreComponent
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.networking.NetworkServiceProvider
import kotlin.coroutines.CoroutineContext

private const val DEFAULT_PREFIX_TAG = "LAN_SDK"

/**
 * The SDK's start: builds [CoreComponent], gives it the caller's network service or one made by
 * [NetworkServiceProvider], injects and initializes that service, and calls back with the outcome.
 */
object CoreServiceProvider : ServiceProvider<CoreService> {

    @Volatile
    internal var coreComponent: CoreComponent? = null
        private set

    override fun isInitialized(): Boolean = coreComponent?.networkService()?.isInitialized() == true

    override fun getService(): CoreService? = coreComponent?.coreService()

    override fun initialize(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        customNetworkServiceImpl: NetworkService?,
        defaultCoroutineContext: CoroutineContext,
        mainCoroutineContext: CoroutineContext,
        ioCoroutineContext: CoroutineContext,
        logcatLoggingLevel: LogcatLoggingLevel,
        handleSdkCrashesGracefully: Boolean,
        prefixTag: String?,
        callback: (isInitialized: Boolean) -> Unit
    ) {
        // Falls back to the given context when it has no application context.
        val context = appContext.applicationContext ?: appContext
        val gson = Gson()
        val networkService = customNetworkServiceImpl ?: NetworkServiceProvider.createNetworkService(
            appContext = context,
            gson = gson,
            defaultCoroutineContext = defaultCoroutineContext,
            mainCoroutineContext = mainCoroutineContext,
            ioCoroutineContext = ioCoroutineContext
        )
        val component = DaggerCoreComponent.factory().create(
            context,
            clientVersion,
            clientApiKey,
            networkService,
            defaultCoroutineContext,
            mainCoroutineContext,
            ioCoroutineContext,
            logcatLoggingLevel,
            handleSdkCrashesGracefully,
            gson,
            prefixTag ?: DEFAULT_PREFIX_TAG
        )
        // Must follow the component's creation, which supplies these dependencies, and must
        // precede initialize; a caller's own network service is injected here too.
        NetworkServiceProvider.inject(
            networkService = networkService,
            exceptionHandler = component.liUncaughtExceptionHandler(),
            logger = component.logcatLogger(),
            telemetryService = component.telemetryService(),
            mutex = component.mutex(),
            clock = component.clock()
        )
        // On failure coreComponent is left as it was, so an earlier successful component stays in
        // place.
        networkService.initialize { isInitialized ->
            if (isInitialized) coreComponent = component
            callback(isInitialized)
        }
    }
}
