package com.linkedin.audiencenetwork.networking.internal

import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.networking.internal.HttpURLConnectionHelper.addFieldsInRequest
import com.linkedin.audiencenetwork.networking.internal.HttpURLConnectionHelper.handleNetworkResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationStrategy
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.CoroutineContext

internal class HttpURLConnectionServiceImpl(
    val gson: Gson,
    @CoroutineContextType("MAIN_COROUTINE_CONTEXT")
    private val mainCoroutineContext: CoroutineContext,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext
) : NetworkService {

    /**
     * Volatile so isInitialized() on any thread sees the flag written from the IO context.
     */
    @Volatile
    private var isHttpURLConnectionServiceInitialized = false
    lateinit var logger: Logger
    /**
     * These lateinit fields stay unset until inject() runs; using the service before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var liUncaughtExceptionHandler: LiUncaughtExceptionHandler
    private lateinit var mutex: Mutex

    fun inject(
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
        logger: Logger,
        mutex: Mutex
    ) {
        this.liUncaughtExceptionHandler = liUncaughtExceptionHandler
        this.logger = logger
        this.mutex = mutex
    }

    override fun initialize(complete: (initializationSucceeded: Boolean) -> Unit) {
        CoroutineScope(context = ioCoroutineContext).launch {
            logger.debug(TAG) { "initialize() called" }
            // The mutex makes the check-and-set atomic across concurrent initialize() calls, so
            // only one of them sets the flag.
            mutex.withLock {
                if (isHttpURLConnectionServiceInitialized) {
                    // Already initialized; the current state is still reported below
                    logger.debug(TAG) { "Already initialized!" }
                } else {
                    isHttpURLConnectionServiceInitialized = true
                }
                // The callback runs on the main context while the lock is still held, so a second
                // initialize() waits until it returns.
                withContext(context = mainCoroutineContext) {
                    complete.invoke(isHttpURLConnectionServiceInitialized)
                }
            }
        }
    }

    override fun shutdown() {
        CoroutineScope(context = ioCoroutineContext).launch {
            logger.debug(TAG) { "shutdown() called" }
            // Cleared asynchronously and without the mutex, so isInitialized() can still return
            // true just after shutdown() returns.
            isHttpURLConnectionServiceInitialized = false
        }
    }

    override fun isInitialized() = isHttpURLConnectionServiceInitialized

    override fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptors: List<HttpInterceptor>
    ) {
        logger.debug(TAG) { "execute(${request.url}) called" }
        val ioCoroutineScope = CoroutineScope(context = ioCoroutineContext)
        // Interceptors and the request itself run on the IO context
        ioCoroutineScope.launch {
            // Interceptors run in list order; the first one that refuses stops the rest, and no
            // connection is opened.
            httpInterceptors.forEach {
                if (it.shouldIntercept(request)) {
                    val httpInterceptResult = it.intercept(request)
                    if (!httpInterceptResult.proceed) {
                        logger.warn(TAG) { "One of the HttpInterceptors doesn't want to proceed, returning the request" }
                        listener.onFailure(
                            "One of the HttpInterceptors doesn't want to proceed, returning the request"
                        )
                        return@launch
                    }
                }
            }
            // Wraps the caller's listener so matching interceptors see a successful response
            // before the caller does; failures pass straight through.
            val httpObserverResponseListener = object : HttpResponseListener<T> {
                override fun onFailure(reason: String, code: Int) {
                    listener.onFailure(reason, code)
                }

                override fun onSuccess(response: HttpResponse) {
                    httpInterceptors.forEach {
                        // shouldIntercept() is asked again here, so an interceptor can see the
                        // response without having been consulted for the request.
                        if (it.shouldIntercept(request)) {
                            it.intercept(response)
                        }
                    }

                    listener.onSuccess(response)
                }
            }

            URL(request.url).openConnection().let {
                // Only http and https URLs give an HttpURLConnection; any other scheme makes this
                // cast throw.
                val urlConnection = it as HttpURLConnection
                // Request fields must be set before connect(), since they can't be changed once
                // connected.
                urlConnection.addFieldsInRequest(request)
                try {
                    // Process the response
                    urlConnection.connect()
                    urlConnection.handleNetworkResponse(
                        responseClass,
                        httpObserverResponseListener,
                        gson,
                        logger
                    )
                } catch (exception: Exception) {
                    logger.error(TAG) { "Something went wrong. Reason: ${exception.message}" }
                } finally {
                    // Runs on every path, including after an exception, so the connection is
                    // always released.
                    urlConnection.disconnect()
                }
            }
        }
    }

    /**
     * Always null because nothing is ever stored.
     */
    override fun <T> getCachedDataModel(
        key: String,
        deserializer: KSerializer<T>
    ): T? {
        // Caching isn't supported by this implementation
        return null
    }

    override fun <T> putDataModelInCache(
        key: String,
        serializer: SerializationStrategy<T>,
        value: T,
        ttl: Long?
    ) {
        // Caching isn't supported by this implementation
    }

    override fun removeDataFromCache(key: String): Boolean {
        // Caching isn't supported by this implementation
        return true
    }

    /**
     * Executes the request with at most one [HttpInterceptor]
     *
     * @param request [HttpRequest] object used to construct the HTTP request
     * @param listener This is the callback the caller passes down to get the response
     * @param responseClass Model class
     * @param interceptor An optional [HttpInterceptor]
     *
     */
    override fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        interceptor: HttpInterceptor?
    ) {
        execute(
            request = request,
            listener = listener,
            responseClass = responseClass,
            httpInterceptors = if (interceptor != null) listOf(interceptor) else emptyList()
        )
    }

    companion object {
        private const val TAG = "HttpURLConnectionServiceImpl"
    }
}
