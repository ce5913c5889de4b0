package com.linkedin.audiencenetwork.networking.internal

import android.content.Context

import com.android.volley.f_2
import com.android.volley.toolbox.e0_2
import com.google.gson.e_2
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService

import kotlin.coroutines.j_2

import kotlinx.coroutines.i_2
import kotlinx.coroutines.sync.a_2
import kotlinx.coroutines.t0_2
import kotlinx.serialization.c0_2
import kotlinx.serialization.d0_2
import kotlinx.serialization.json.c_2

internal open class VolleyNetworkServiceImpl public constructor(
    private val appContext: Context,
    private val gson: e_2,
    @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT") private val defaultCoroutineContext: j_2,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: j_2,
    @CoroutineContextType("MAIN_COROUTINE_CONTEXT") private val mainCoroutineContext: j_2
) :
    NetworkService {
    /**
     * Every lateinit field here is set only by inject(), so inject() must run before initialize()
     * or execute(). Reading one earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var liUncaughtExceptionHandler: LiUncaughtExceptionHandler

    private lateinit var logger: Logger

    private lateinit var telemetryService: TelemetryService

    private lateinit var mutex: a_2

    private lateinit var clock: Clock

    override fun isInitialized(): Boolean {
        return isVolleyNetworkServiceInitialized
    }

    @Volatile
    private var isVolleyNetworkServiceInitialized = false

    /**
     * The queue is created when the object is built, whether or not initialize() is ever called.
     */
    private val queue = e0_2.a(appContext)

    override fun initialize(complete: (success: Boolean) -> Unit) {
        i_2.e(t0_2.a(ioCoroutineContext)) {
            logger.debug(LOG_TAG, {
                "initialize() called"
            })
            // mutex.i sits in the finally block, so it runs even if the body or the main-context
            // dispatch throws.
            mutex.h(null)
            try {
                if (isVolleyNetworkServiceInitialized) {
                    logger.debug(LOG_TAG, {
                        "Already initialized!"
                    })
                } else {
                    // The empty default only changes the log text. It has no effect on behaviour.
                    var toInitOrInitForShutdown = ""

                    // A missing preference reads as false. When it is true, queue.o() is skipped,
                    // yet the service is still marked initialized.
                    if (appContext
                            .getSharedPreferences(
                                INIT_FOR_SHUTDOWN_SHARED_PREFS,
                                Context.MODE_PRIVATE
                            )
                            .getBoolean(INITIALIZATION_PREF_KEY, false)
                    ) {
                        toInitOrInitForShutdown = INITIALIZATION_FOR_SHUTDOWN_SCENARIO
                    } else {
                        queue.o()
                    }
                    isVolleyNetworkServiceInitialized = true
                    logger.debug(LOG_TAG, {
                        "initialize($toInitOrInitForShutdown) success? $isVolleyNetworkServiceInitialized"
                    })
                }

                // This is inside the try, so complete also runs on the already-initialized path
                // and receives true there.
                i_2.h(mainCoroutineContext) {
                    complete(isVolleyNetworkServiceInitialized)
                }
            } finally {
                mutex.i(null)
            }
        }
    }

    override fun shutdown() {
        i_2.e(t0_2.a(ioCoroutineContext)) {
            logger.debug(LOG_TAG, {
                "shutdown() called"
            })
            // shutdown() does not take the mutex, and the flag is cleared asynchronously, so
            // isInitialized() can still report true right after shutdown() returns.
            isVolleyNetworkServiceInitialized = false
            queue.p()
        }
    }

    override fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        interceptor: HttpInterceptor?
    ) {
        // A null interceptor becomes an empty list, which takes the direct-to-queue path.
        this.execute(
            request,
            listener,
            responseClass,
            if (interceptor != null) {
                listOf(interceptor)
            } else {
                listOf()
            }
        )
    }

    override fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptors: List<HttpInterceptor>
    ) {
        logger.debug(LOG_TAG, { "execute(${request.url}) called" })

        val localListener = object : HttpResponseListener<T> {
            override fun onSuccess(response: HttpResponse<T>) {
                // Response interceptors run before the caller's listener. Every matching
                // interceptor is applied, and none stops the others.
                httpInterceptors.forEach {
                    if (it.shouldIntercept(request)) {
                        it.intercept(response)
                    }
                }

                listener.onSuccess(response)
            }

            override fun onFailure(reason: String, statusCode: Int) {
                listener.onFailure(reason, statusCode)
            }
        }

        // The wrapper is built up front, so response interception also applies to requests that
        // skip request interception.
        val volleyRequest = VolleyHttpRequest<T>(
            request,
            localListener,
            responseClass,
            liUncaughtExceptionHandler,
            logger,
            gson,
            ioCoroutineContext,
            telemetryService
        )

        if (httpInterceptors.isEmpty()) {
            logger.debug(LOG_TAG, { "No HttpInterceptor for the request, adding it directly to RequestQueue" })
            logger.debug(LOG_TAG, { "Executing network request: $request" })
            queue.a(volleyRequest)
            return
        }

        var requiresInterception = false

        // Once one interceptor matches, the remaining ones are not asked
        httpInterceptors.forEach {
            if (requiresInterception || it.shouldIntercept(request)) {
                requiresInterception = true
            }
        }

        if (!requiresInterception) {
            logger.debug(LOG_TAG, { "HttpInterceptors doesn't require interception, adding the request to RequestQueue" })
            logger.debug(LOG_TAG, { "Executing network request: $request" })
            queue.a(volleyRequest)
            return
        }

        // shouldIntercept is asked again here. Interceptors earlier in the list have already run
        // intercept(request) before a later one refuses.
        httpInterceptors.forEach {
            if (it.shouldIntercept(request)) {
                val interceptedResponse = it.intercept(request)

                if (!interceptedResponse.proceed) {
                    logger.warn(LOG_TAG, { "One of the HttpInterceptors doesn't want to proceed, returning the request" })
                    listener.onFailure("One of the HttpInterceptors doesn't want to proceed, request is returned")
                    // This return leaves execute() entirely, so the request is never queued.
                    return
                }
            }
        }

        logger.debug(LOG_TAG, { "All of the HttpInterceptors want to proceed, adding the request to RequestQueue with headers: ${request.headers}" })
        logger.debug(LOG_TAG, { "Executing network request: $request" })
        queue.a(volleyRequest)
    }

    /**
     * Returns null when the key is absent or the entry has no bytes. Only c0_2 is caught, and null
     * is returned only if the report call itself returns.
     */
    override fun <T> getCachedDataModel(key: String, deserializer: kotlinx.serialization.e_2<T>): T? {
        return try {
            val entry: f_2.a_2? = queue.h()[key]
            entry?.a?.let {
                it.decodeToString()
            }?.let {
                c_2.d.d(
                    deserializer,
                    it
                )
            }
        } catch (e: c0_2) {
            liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(
                LOG_TAG,
                throwable = e
            )
            null
        }
    }

    @Throws(c0_2::class)
    override fun <T> putDataModelInCache(
        key: String,
        serializer: d0_2<T>,
        value: T,
        ttl: Long?
    ) {
        val cacheEntry = f_2.a_2()

        // The bytes come from c_2.d and are read back by getCachedDataModel with the same c_2.d,
        // so both sides must use matching serializers.
        cacheEntry.a = c_2.d.c(serializer, value).encodeToByteArray()
        cacheEntry.d = clock.getCurrentTimestamp().getTimestampInMillis()
        // A null ttl stores Long.MAX_VALUE. For example, ttl = 60000 stores 60000.
        cacheEntry.e = (ttl ?: Long.MAX_VALUE)

        queue.h().a(key, cacheEntry)
    }

    override fun removeDataFromCache(key: String): Boolean {
        // The key is looked up first so the result can report whether anything was removed.
        return if (queue.h()[key] == null) {
            false
        } else {
            queue.h().remove(key)
            true
        }
    }

    fun inject(
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
        logger: Logger,
        telemetryService: TelemetryService,
        mutex: a_2,
        clock: Clock
    ) {
        this.liUncaughtExceptionHandler = liUncaughtExceptionHandler
        this.logger = logger
        this.telemetryService = telemetryService
        this.mutex = mutex
        this.clock = clock
    }

    companion object {
        private const val LOG_TAG = "VolleyNetworkServiceImpl"
        private const val INIT_FOR_SHUTDOWN_SHARED_PREFS = "init_for_shutdown_shared_preferences"
        private const val INITIALIZATION_PREF_KEY = "initialization_for_shutdown"
        private const val INITIALIZATION_FOR_SHUTDOWN_SCENARIO = "for_shutdown"
    }
}
