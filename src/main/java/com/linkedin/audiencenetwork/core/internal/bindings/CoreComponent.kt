/*
 * Builds the SDK core module's object graph with Dagger and exposes each object through an
 * accessor method. The factory takes values the caller already holds: context, client version, API
 * key, network service, three coroutine contexts, logging level, crash-handling flag, Gson and
 * prefix tag. MainModule binds interfaces to implementations and creates the remaining objects
 * from those inputs. The core logger is created first in practice, because the key-value store,
 * the authenticated interceptor and the WorkManager provider all depend on it. Scoped bindings are
 * created once per component instance, while unscoped ones are created again on each request.
 */
package com.linkedin.audiencenetwork.core.internal.bindings

import android.content.Context
import android.net.ConnectivityManager
import android.os.PowerManager
import android.util.Log

import androidx.work.Configuration
import androidx.work.WorkManager

import dagger.Binds
import dagger.BindsInstance
import dagger.Component
import dagger.Module
import dagger.Provides

import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CapabilitiesHelper
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.CoreService
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.SemaphorePermits
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.CapabilitiesHelperImpl
import com.linkedin.audiencenetwork.core.internal.ClockImpl
import com.linkedin.audiencenetwork.core.internal.CoreServiceImpl
import com.linkedin.audiencenetwork.core.internal.auth.AuthHttpInterceptor
import com.linkedin.audiencenetwork.core.internal.auth.AuthenticationServiceImpl
import com.linkedin.audiencenetwork.core.internal.auth.LanSdkDataProviderImpl
import com.linkedin.audiencenetwork.core.internal.exceptionhandler.LiUncaughtExceptionHandlerImpl
import com.linkedin.audiencenetwork.core.internal.logging.LogcatLogger
import com.linkedin.audiencenetwork.core.internal.persistence.KeyValueStoreImpl
import com.linkedin.audiencenetwork.core.internal.telemetry.TelemetryServiceImpl
import com.linkedin.audiencenetwork.core.internal.tracking.TrackingServiceImpl
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpInterceptorType
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import com.linkedin.audiencenetwork.core.tracking.TrackingService

import java.util.Calendar
import java.util.concurrent.locks.ReentrantLock

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore

import javax.inject.Provider
import javax.inject.Singleton

/**
 * Singleton here means once per component instance, so a second component built through the
 * factory gets its own logger, store, interceptor and WorkManager lookup.
 */
@Singleton
@Component(modules = [CoreComponent.MainModule::class])
internal interface CoreComponent {
    /**
     * Unscoped, so each call repeats the system-service lookup in providePowerManager's sibling
     * provider.
     */
    fun connectivityManager(): ConnectivityManager

    /**
     * Each call yields a fresh Calendar.getInstance(), set to the moment of the call, so callers
     * never share mutable calendar state.
     */
    fun calendar(): Calendar

    /**
     * A new lock on every call; two callers only coordinate if they pass the same instance around.
     */
    fun reentrantLock(): ReentrantLock

    /**
     * A new Mutex on every call; the key-value store received its own mutex at creation, and this
     * one is not that one.
     */
    fun mutex(): Mutex

    fun powerManager(): PowerManager

    /**
     * Same singleton logger that the store, interceptor and WorkManager provider log through.
     */
    @ModuleType(MODULE_NAME)
    fun logcatLogger(): Logger

    fun coreService(): CoreService

    /**
     * The binding carries no scope of its own.
     */
    fun liUncaughtExceptionHandler(): LiUncaughtExceptionHandler

    /**
     * Returns the context passed to the factory unchanged.
     */
    fun appContext(): Context

    @SdkProperty("CLIENT_VERSION")
    fun clientVersion(): String

    /**
     * Comes from a fixed constant in provideLanSdkVersion, not from the factory.
     */
    @SdkProperty("LAN_SDK_VERSION")
    fun lanSdkVersion(): String

    @SdkProperty("CLIENT_API_KEY")
    fun clientApiKey(): String

    /**
     * Derived from the context's package name rather than supplied by the caller.
     */
    @SdkProperty("CLIENT_APPLICATION_ID")
    fun clientApplicationId(): String

    /**
     * Each call builds a new semaphore with one permit, so mutual exclusion holds only among users
     * of one instance.
     */
    @SemaphorePermits(1)
    fun semaphore(): Semaphore

    fun authenticationService(): AuthenticationService

    fun clock(): Clock

    fun telemetryService(): TelemetryService

    fun trackingService(): TrackingService

    fun networkService(): NetworkService

    /**
     * The three coroutine contexts are returned exactly as passed to the factory; the qualifier
     * string selects which one.
     */
    @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT")
    fun defaultCoroutineContext(): CoroutineContext

    @CoroutineContextType("MAIN_COROUTINE_CONTEXT")
    fun mainCoroutineContext(): CoroutineContext

    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    fun ioCoroutineContext(): CoroutineContext

    @SdkProperty("HANDLE_SDK_CRASHES_GRACEFULLY")
    fun handleSdkCrashesGracefully(): Boolean

    @SdkProperty("LAN_SDK_PREFIX_TAG")
    fun prefixTag(): String

    fun gson(): Gson

    /**
     * Singleton store keyed by MODULE_NAME, so its data is kept apart from other modules that pass
     * a different name.
     */
    @ModuleType(MODULE_NAME)
    fun keyValueStore(): KeyValueStore

    /**
     * Singleton interceptor; it resolves the authentication service lazily through a Provider.
     */
    @HttpInterceptorType("AUTHENTICATED")
    fun authHttpInterceptor(): HttpInterceptor

    fun logcatLoggingLevel(): LogcatLoggingLevel

    fun lanSdkDataProvider(): LanSdkDataProvider

    fun capabilitiesHelper(): CapabilitiesHelper

    // Null when WorkManager could neither be obtained nor initialized
    fun workManager(): WorkManager?

    @Component.Factory
    interface Factory {
        // Every argument is bound as-is and becomes the only source for its type-and-qualifier
        // pair, so two String parameters stay distinct only through their SdkProperty qualifiers.
        fun create(
            @BindsInstance appContext: Context,
            @BindsInstance @SdkProperty("CLIENT_VERSION") clientVersion: String,
            @BindsInstance @SdkProperty("CLIENT_API_KEY") clientApiKey: String,
            @BindsInstance networkServiceImpl: NetworkService,
            @BindsInstance @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT")
            defaultCoroutineContext: CoroutineContext,
            @BindsInstance @CoroutineContextType("MAIN_COROUTINE_CONTEXT")
            mainCoroutineContext: CoroutineContext,
            @BindsInstance @CoroutineContextType("IO_COROUTINE_CONTEXT")
            ioCoroutineContext: CoroutineContext,
            @BindsInstance logcatLoggingLevel: LogcatLoggingLevel,
            @BindsInstance @SdkProperty("HANDLE_SDK_CRASHES_GRACEFULLY")
            handleSdkCrashesGracefully: Boolean,
            @BindsInstance gson: Gson,
            @BindsInstance @SdkProperty("LAN_SDK_PREFIX_TAG") prefixTag: String
        ): CoreComponent
    }

    @Module
    interface MainModule {
        @Singleton
        @Binds
        fun bindCoreService(
            coreServiceImpl: CoreServiceImpl
        ): CoreService

        /**
         * Unscoped binding, so the graph applies no caching for this handler.
         */
        @Binds
        fun bindLiUncaughtExceptionHandler(
            liUncaughtExceptionHandlerImpl: LiUncaughtExceptionHandlerImpl
        ): LiUncaughtExceptionHandler

        @Singleton
        @Binds
        fun bindCapabilitiesHelper(
            capabilitiesHelperImpl: CapabilitiesHelperImpl
        ): CapabilitiesHelper

        /**
         * Unscoped; the interceptor receives this through a Provider, so nothing is resolved until
         * get() is called.
         */
        @Binds
        fun bindAuthenticationService(
            authenticationServiceImpl: AuthenticationServiceImpl
        ): AuthenticationService

        @Singleton
        @Binds
        fun bindClock(
            clockImpl: ClockImpl
        ): Clock

        @Binds
        fun bindTelemetryService(
            telemetryServiceImpl: TelemetryServiceImpl
        ): TelemetryService

        @Binds
        fun bindTrackingService(
            trackingServiceImpl: TrackingServiceImpl
        ): TrackingService

        @Binds
        fun bindLanSdkDataProvider(
            lanSdkDataProviderImpl: LanSdkDataProviderImpl
        ): LanSdkDataProvider

        companion object {
            /**
             * Singleton so every core object shares one logger tagged with MODULE_NAME and writes
             * on the IO context.
             */
            @Provides
            @ModuleType(MODULE_NAME)
            @Singleton
            fun provideCoreLogcatLogger(
                appContext: Context,
                logcatLoggingLevel: LogcatLoggingLevel,
                @SdkProperty("LAN_SDK_PREFIX_TAG") prefixTag: String,
                @CoroutineContextType("IO_COROUTINE_CONTEXT")
                ioCoroutineContext: CoroutineContext
            ): Logger = LogcatLogger(
                appContext = appContext,
                ioCoroutineContext = ioCoroutineContext,
                prefixTag = prefixTag,
                moduleTag = MODULE_NAME,
                logcatLoggingLevel = logcatLoggingLevel
            )

            @Provides
            @SdkProperty("CLIENT_APPLICATION_ID")
            fun provideClientApplicationId(appContext: Context): String = appContext.packageName

            @Provides
            @SdkProperty("LAN_SDK_VERSION")
            fun provideLanSdkVersion(): String = "0.0.6"

            /**
             * The Provider defers building AuthenticationService until the interceptor asks for
             * it.
             */
            @Provides
            @HttpInterceptorType("AUTHENTICATED")
            @Singleton
            fun provideAuthHttpInterceptor(
                @ModuleType(MODULE_NAME)
                logger: Logger,
                authenticationService: Provider<AuthenticationService>,
                @CoroutineContextType("IO_COROUTINE_CONTEXT")
                ioCoroutineContext: CoroutineContext
            ): HttpInterceptor = AuthHttpInterceptor(
                logger = logger,
                authenticationService = authenticationService,
                ioCoroutineContext = ioCoroutineContext
            )

            @Provides
            fun provideMutex(): Mutex = Mutex()

            @Provides
            fun provideCalendar(): Calendar = Calendar.getInstance()

            @Provides
            fun provideReentrantLock(): ReentrantLock = ReentrantLock()

            @Provides
            @SemaphorePermits(1)
            fun provideSemaphore(): Semaphore = Semaphore(1)

            /**
             * Built once; it receives a Mutex from provideMutex that no other consumer holds.
             */
            @Provides
            @Singleton
            @ModuleType(MODULE_NAME)
            fun provideCoreKeyValueStoreImpl(
                appContext: Context,
                @ModuleType(MODULE_NAME)
                logger: Logger,
                @CoroutineContextType("IO_COROUTINE_CONTEXT")
                ioCoroutineContext: CoroutineContext,
                liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
                mutex: Mutex,
                gson: Gson
            ): KeyValueStore = KeyValueStoreImpl(
                appContext = appContext,
                moduleName = MODULE_NAME,
                logger = logger,
                ioCoroutineContext = ioCoroutineContext,
                liUncaughtExceptionHandler = liUncaughtExceptionHandler,
                mutex = mutex,
                gson = gson
            )

            /**
             * The system service is cast to the platform type it is documented to return.
             */
            @Provides
            fun provideConnectivityManager(appContext: Context): ConnectivityManager =
                appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            @Provides
            fun providePowerManager(appContext: Context): PowerManager =
                appContext.getSystemService(Context.POWER_SERVICE) as PowerManager

            // Uses the host app's WorkManager if already initialized, otherwise initializes it here
            @Provides
            @Singleton
            fun provideWorkManager(
                appContext: Context,
                @ModuleType(MODULE_NAME)
                logger: Logger,
                logcatLoggingLevel: LogcatLoggingLevel,
            ): WorkManager? = try {
                // WorkManager.getInstance throws IllegalStateException when the host app has not
                // initialized WorkManager and does not supply on-demand configuration.
                WorkManager.getInstance(appContext).also {
                    logger.debug(MODULE_NAME, { "WorkManager instance is auto initialized" })
                }
            } catch (exception: IllegalStateException) {
                // Turning the failure into null sends control to the elvis branch that initializes
                // WorkManager here.
                null
            } ?: try {
                // For example, DEBUG maps to Log.VERBOSE, and every other LogcatLoggingLevel maps
                // to Log.INFO.
                val configBuilder = Configuration.Builder().apply {
                    if (logcatLoggingLevel == LogcatLoggingLevel.DEBUG) {
                        setMinimumLoggingLevel(Log.VERBOSE)
                    } else {
                        setMinimumLoggingLevel(Log.INFO)
                    }
                }
                // Initialize throws if WorkManager was initialized between the first lookup and
                // this call; that case lands in the catch below.
                WorkManager.initialize(appContext, configBuilder.build())
                // The apply call returns the instance itself, so the log line does not change the
                // provided value.
                WorkManager.getInstance(appContext).apply {
                    logger.debug(MODULE_NAME, { "WorkManager instance is manually initialized by the SDK" })
                }
            } catch (e: Exception) {
                // The failure is logged with its exception and null is returned, so building the
                // graph still succeeds without WorkManager.
                logger.error(MODULE_NAME, { "Failed to initialize WorkManager" }, e)
                null
            }
        }
    }

    companion object {
        /**
         * Serves both as the qualifier value for logger and store bindings and as the module tag
         * written in log output.
         */
        const val MODULE_NAME = "CORE_MODULE"
    }
}
