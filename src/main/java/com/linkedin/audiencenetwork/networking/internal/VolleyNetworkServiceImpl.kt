/*
 * Implements NetworkService on one Volley RequestQueue that is created and started when the object
 * is built. initialize either restarts the queue or stops it, depending on a shared-preference
 * flag, and shutdown stops it. execute wraps each HttpRequest in a VolleyHttpRequest, lets
 * HttpInterceptors veto it, and adds it to the queue. A wrapping listener also lets those
 * interceptors see every success and status-coded failure. The queue's cache doubles as a
 * key-value store for data models encoded with kotlinx serialization. inject must run before any
 * method other than isInitialized, because the collaborators it sets are lateinit. The mutex
 * serializes initialize calls, and a volatile flag carries the initialized state between threads.
 */
package com.linkedin.audiencenetwork.networking.internal

import android.content.Context

import com.android.volley.Cache
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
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

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationException
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json

internal open class VolleyNetworkServiceImpl(
    private val appContext: Context,
    private val gson: Gson,
    @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT") private val defaultCoroutineContext: CoroutineContext,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    @CoroutineContextType("MAIN_COROUTINE_CONTEXT") private val mainCoroutineContext: CoroutineContext
) :
    NetworkService {
    /**
     * This field and the four below are set only by inject. Reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var liUncaughtExceptionHandler: LiUncaughtExceptionHandler

    private lateinit var logger: Logger

    private lateinit var telemetryService: TelemetryService

    private lateinit var mutex: Mutex

    private lateinit var clock: Clock

    override fun isInitialized(): Boolean {
        return isVolleyNetworkServiceInitialized
    }

    /**
     * Written from IO coroutines in initialize and shutdown, and read by isInitialized from any
     * thread.
     */
    @Volatile
    private var isVolleyNetworkServiceInitialized = false

    /**
     * Volley.newRequestQueue builds a disk cache in the app's cache directory and starts the
     * dispatchers right away, so appContext must be usable at construction.
     */
    private val queue = Volley.newRequestQueue(appContext)

    /**
     * On every path that returns normally, complete runs on the main context with true. If the
     * body throws first, complete is never called.
     */
    override fun initialize(complete: (success: Boolean) -> Unit) {
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug(LOG_TAG, {
                "initialize() called"
            })
            // mutex.unlock sits in the finally block, so it runs even if the body or the main-context
            // dispatch throws.
            mutex.lock()
            try {
                // A repeated call skips the queue work but still reaches complete below.
                if (isVolleyNetworkServiceInitialized) {
                    logger.debug(LOG_TAG, {
                        "Already initialized!"
                    })
                } else {
                    var toInitOrInitForShutdown = ""

                    // A missing preference reads as false. When it is true, the queue (which
                    // newRequestQueue has already started) is stopped, yet the service is still
                    // marked initialized.
                    if (appContext
                            .getSharedPreferences(
                                INIT_FOR_SHUTDOWN_SHARED_PREFS,
                                Context.MODE_PRIVATE
                            )
                            .getBoolean(INITIALIZATION_PREF_KEY, false)
                    ) {
                        // This value is used only in the log message.
                        toInitOrInitForShutdown = INITIALIZATION_FOR_SHUTDOWN_SCENARIO
                        queue.stop()
                    } else {
                        // Volley's start() first stops any running dispatchers, so this restarts
                        // the queue that newRequestQueue already started.
                        queue.start()
                    }
                    isVolleyNetworkServiceInitialized = true
                    logger.debug(LOG_TAG, {
                        "initialize($toInitOrInitForShutdown) success? $isVolleyNetworkServiceInitialized"
                    })
                }

                // The lock is still held here. A concurrent initialize therefore waits until
                // complete has returned on the main thread.
                withContext(mainCoroutineContext) {
                    complete(isVolleyNetworkServiceInitialized)
                }
            } finally {
                mutex.unlock()
            }
        }
    }

    /**
     * Runs asynchronously and without the mutex, so isInitialized may still report true just after
     * this returns.
     */
    override fun shutdown() {
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug(LOG_TAG, {
                "shutdown() called"
            })
            isVolleyNetworkServiceInitialized = false
            queue.stop()
        }
    }

    /**
     * Turns the single optional interceptor into a list of zero or one item and delegates to the
     * list overload.
     */
    override fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        interceptor: HttpInterceptor?
    ) {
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

        // VolleyHttpRequest calls this wrapper from an IO coroutine, so interceptors see responses
        // on that context before the caller's listener does.
        val localListener = object : HttpResponseListener<T> {
            override fun onSuccess(response: HttpResponse<T>) {
                httpInterceptors.forEach {
                    if (it.shouldIntercept(request)) {
                        it.intercept(response)
                    }
                }

                listener.onSuccess(response)
            }

            override fun onFailure(reason: String, statusCode: Int) {
                // Interceptors see the status code of a failed response too, e.g. a 401.
                httpInterceptors.forEach {
                    // A failure has no headers or body, so interceptors get only the status code.
                    if (it.shouldIntercept(request)) it.intercept(HttpResponse<T>(statusCode, null, null))
                }
                listener.onFailure(reason, statusCode)
            }
        }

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

        // With no interceptors, neither shouldIntercept nor intercept is called.
        if (httpInterceptors.isEmpty()) {
            logger.debug(LOG_TAG, { "No HttpInterceptor for the request, adding it directly to RequestQueue" })
            logger.debug(LOG_TAG, { "Executing network request: $request" })
            queue.add(volleyRequest)
            return
        }

        var requiresInterception = false

        // Once one interceptor matches, the remaining ones are not asked
        httpInterceptors.forEach {
            // Example: for [A false, B true, C], A and B are asked and C is not.
            if (requiresInterception || it.shouldIntercept(request)) {
                requiresInterception = true
            }
        }

        if (!requiresInterception) {
            logger.debug(LOG_TAG, { "HttpInterceptors doesn't require interception, adding the request to RequestQueue" })
            logger.debug(LOG_TAG, { "Executing network request: $request" })
            queue.add(volleyRequest)
            return
        }

        // Every interceptor is asked again, and each matching one runs intercept(request) in list
        // order. volleyRequest was built earlier, but VolleyHttpRequest reads request's headers
        // and body only when Volley sends it, so changes made here to the same request are used.
        httpInterceptors.forEach {
            if (it.shouldIntercept(request)) {
                val interceptedResponse = it.intercept(request)

                if (!interceptedResponse.proceed) {
                    logger.warn(LOG_TAG, { "One of the HttpInterceptors doesn't want to proceed, returning the request" })
                    // Called directly on the caller's thread, not through localListener, so
                    // interceptors never see this refusal. The return leaves execute, and the
                    // request is never queued.
                    listener.onFailure("One of the HttpInterceptors doesn't want to proceed, request is returned")
                    return
                }
            }
        }

        logger.debug(LOG_TAG, { "All of the HttpInterceptors want to proceed, adding the request to RequestQueue with headers: ${request.headers}" })
        logger.debug(LOG_TAG, { "Executing network request: $request" })
        queue.add(volleyRequest)
    }

    /**
     * Returns null when the key is absent or the entry has no bytes. Only SerializationException is caught, and null
     * is returned only if the report call itself returns.
     */
    override fun <T> getCachedDataModel(key: String, deserializer: DeserializationStrategy<T>): T? {
        return try {
            // The entry comes back whatever its ttl, because this method never checks expiry.
            val entry: Cache.Entry? = queue.cache[key]
            entry?.data?.let {
                // UTF-8, matching encodeToByteArray in putDataModelInCache.
                it.decodeToString()
            }?.let {
                Json.decodeFromString(
                    deserializer,
                    it
                )
            }
        } catch (e: SerializationException) {
            liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(
                LOG_TAG,
                throwable = e
            )
            null
        }
    }

    @Throws(SerializationException::class)
    override fun <T> putDataModelInCache(
        key: String,
        serializer: SerializationStrategy<T>,
        value: T,
        ttl: Long?
    ) {
        val cacheEntry = Cache.Entry()

        // The bytes come from Json and are read back by getCachedDataModel with the same Json,
        // so both sides must use matching serializers.
        cacheEntry.data = Json.encodeToString(serializer, value).encodeToByteArray()
        // Uses the injected clock rather than the system time.
        cacheEntry.lastModified = clock.currentTimestamp.timestampInMillis
        // Volley's Cache.Entry.isExpired compares ttl with System.currentTimeMillis() as an
        // absolute time. So when ttl is null, Long.MAX_VALUE makes the entry never expire.
        cacheEntry.ttl = (ttl ?: Long.MAX_VALUE)

        queue.cache.put(key, cacheEntry)
    }

    override fun removeDataFromCache(key: String): Boolean {
        // Reads the whole entry only to learn whether the key exists, and returns false for an
        // absent key.
        return if (queue.cache[key] == null) {
            false
        } else {
            queue.cache.remove(key)
            true
        }
    }

    /**
     * Must be called before initialize, shutdown, execute or the cache methods, since all of them
     * use these lateinit fields.
     */
    fun inject(
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
        logger: Logger,
        telemetryService: TelemetryService,
        mutex: Mutex,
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
        /**
         * Only read in this class. A true value under INITIALIZATION_PREF_KEY in this file makes
         * initialize stop the queue instead of starting it.
         */
        private const val INIT_FOR_SHUTDOWN_SHARED_PREFS = "init_for_shutdown_shared_preferences"
        private const val INITIALIZATION_PREF_KEY = "initialization_for_shutdown"
        private const val INITIALIZATION_FOR_SHUTDOWN_SCENARIO = "for_shutdown"
    }
}
