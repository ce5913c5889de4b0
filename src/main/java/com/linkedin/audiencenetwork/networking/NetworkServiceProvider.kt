package com.linkedin.audiencenetwork.networking

import android.content.Context
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.LinkedInAudienceNetworkConfig
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import com.linkedin.audiencenetwork.networking.internal.HttpURLConnectionServiceImpl
import com.linkedin.audiencenetwork.networking.internal.VolleyNetworkServiceImpl
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.sync.Mutex

/**
 * The provider class to create / inject the network service
 */
object NetworkServiceProvider {

    /**
     * Creates the networkService using the config
     *
     * @param appContext to be used while creating the service instance for accessing global values
     * @param gson for json serialization / deserialization
     * @param defaultCoroutineContext to be used for background work
     * @param mainCoroutineContext to be used for listener callbacks
     * @param ioCoroutineContext to be used for io work
     *
     * @return Instance of the [NetworkService]
     */
    fun createNetworkService(
        appContext: Context,
        gson: Gson,
        defaultCoroutineContext: CoroutineContext,
        mainCoroutineContext: CoroutineContext,
        ioCoroutineContext: CoroutineContext
    ): NetworkService {
        // The flag is read on every call, so services created before and after it changes can be
        // different implementations.
        return if (LinkedInAudienceNetworkConfig.httpURLConnectionEnabled) {
            HttpURLConnectionServiceImpl(
                gson = gson,
                mainCoroutineContext = mainCoroutineContext,
                ioCoroutineContext = ioCoroutineContext
            )
        } else {
            // Unlike the HttpURLConnection variant, Volley also needs the app context and the
            // default context.
            VolleyNetworkServiceImpl(
                appContext = appContext,
                gson = gson,
                defaultCoroutineContext = defaultCoroutineContext,
                ioCoroutineContext = ioCoroutineContext,
                mainCoroutineContext = mainCoroutineContext
            )
        }
    }

    /**
     * Injects services in the network service
     *
     * @param networkService Instance of NetworkService
     * @param exceptionHandler injectable [LiUncaughtExceptionHandler] instance
     * @param logger injectable [Logger] instance. Can be used to log messages / exceptions.
     * @param telemetryService injectable [TelemetryService] instance.
     * @param mutex injectable [Mutex] instance
     * @param clock injectable [Clock] instance to get the current time
     */
    fun inject(
        networkService: NetworkService,
        exceptionHandler: LiUncaughtExceptionHandler,
        logger: Logger,
        telemetryService: TelemetryService,
        mutex: Mutex,
        clock: Clock
    ) {
        // Matches on the concrete types built by createNetworkService. Any other NetworkService
        // gets no dependencies. The HttpURLConnection variant takes no telemetry service or clock.
        if (networkService is HttpURLConnectionServiceImpl) {
            networkService.inject(
                exceptionHandler = exceptionHandler,
                logger = logger,
                mutex = mutex
            )
        } else if (networkService is VolleyNetworkServiceImpl) {
            networkService.inject(
                liUncaughtExceptionHandler = exceptionHandler,
                logger = logger,
                telemetryService = telemetryService,
                mutex = mutex,
                clock = clock
            )
        }
    }
}
