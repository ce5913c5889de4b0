package com.linkedin.audiencenetwork.networking.internal

import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.networking.Routes
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.ContentType
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpRequestBuilder
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.networking.internal.HttpURLConnectionExtensions.use
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy

private const val TAG = "HttpURLConnectionServiceImpl"

/**
 * Network service implementation that makes requests using [HttpURLConnection] under the hood.
 *
 * @param gson instance of the [Gson]
 * @param mainCoroutineContext to be used for listener callbacks
 * @param ioCoroutineContext to be used for io work
 */
@Suppress("LongParameterList")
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
    /**
     * Set only by inject(). Auth requests touch it before then throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var mutex: Mutex

    fun inject(
        exceptionHandler: LiUncaughtExceptionHandler,
        logger: Logger,
        mutex: Mutex
    ) {
        this.liUncaughtExceptionHandler = exceptionHandler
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
                    // Interceptors see the status code of a failed response too, e.g. a 401.
                    httpInterceptors.forEach {
                        if (it.shouldIntercept(request)) it.intercept(HttpResponse<T>(code, null, null))
                    }
                    listener.onFailure(reason, code)
                }

                override fun onSuccess(response: HttpResponse<T>) {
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
                try {
                    // Request fields must be set before connect(), since they can't be changed once
                    // connected. Writing the body connects, so a failure here reaches the listener.
                    HttpURLConnectionHelper.addFieldsInRequest(urlConnection, request)
                    // Process the response
                    urlConnection.connect()
                    HttpURLConnectionHelper.handleNetworkResponse(
                        urlConnection,
                        responseClass,
                        httpObserverResponseListener,
                        gson,
                        logger
                    )
                } catch (exception: Exception) {
                    logger.error(TAG) { "Something went wrong. Reason: ${exception.message}" }
                    listener.onFailure("Something went wrong. Reason: ${exception.message}")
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
        deserializer: DeserializationStrategy<T>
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

    /**
     * Uses the [HttpURLConnection] to make the network call
     *
     * @param httpMethod is the HTTP Method of the request
     * @param url is the URL of the request
     * @param queryParams is the query parameters in the request
     * @param headers is the headers in the request
     * @param contentType is the content type of the request
     * @param body is the body of the request
     * @param httpResponseListener is the lambda which will be triggered on completion of call
     * @param isAuthRequest is the flag to specify whether request is auth request or not
     */
    suspend fun <T> fetchSuspend(
        httpMethod: HttpRequest.Method,
        url: String,
        queryParams: Map<String, String>?,
        headers: Map<String, String>?,
        contentType: ContentType,
        body: String?,
        responseClass: Class<T>,
        isAuthRequest: Boolean
    ): HttpResponse<T> = withContext(ioCoroutineContext) {
        // Acquire lock if request is auth request
        if (isAuthRequest) {
            // Suspends until no auth request holds the mutex, then releases it at once. fetch()
            // below takes the lock again for the actual request.
            mutex.withLock {
                // Do nothing as the lock is only needed for synchronization
            }
        }

        // Make the request
        suspendCoroutine { continuation ->
            // An HTTPResponseListener whose sole purpose is to fulfill the continuation, with the
            // response on success and with a response holding only the status code on failure.
            val continuationListener = object : HttpResponseListener<T> {

                override fun onSuccess(response: HttpResponse<T>) {
                    // A continuation may be resumed only once; a second resume throws
                    // IllegalStateException.
                    continuation.resume(response)
                }

                override fun onFailure(message: String, statusCode: Int) {
                    continuation.resume(HttpResponse(statusCode, null, null))
                }
            }

            // Make the fetch() request
            fetch(
                httpMethod = httpMethod,
                url = url,
                queryParams = queryParams,
                headers = headers,
                contentType = contentType,
                body = body,
                responseClass = responseClass,
                responseListener = continuationListener,
                isAuthRequest = isAuthRequest
            )
        }
    }

    /**
     * Returns as soon as the work is launched. URI and URL parsing errors throw from this call
     * itself. Errors during the request are reported through onFailure on mainCoroutineContext.
     * The new CoroutineScope is not tied to the caller's scope, so cancelling the caller does not
     * cancel the request.
     */
    fun <T> fetch(
        httpMethod: HttpRequest.Method,
        url: String,
        queryParams: Map<String, String>?,
        headers: Map<String, String>?,
        contentType: ContentType,
        body: String?,
        responseClass: Class<T>,
        responseListener: HttpResponseListener<T>,
        isAuthRequest: Boolean
    ) {
        logger.debug(TAG, {
            "HttpMethod: $httpMethod\nUrl: $url\nQueryParams: $queryParams\n" +
                "Headers: $headers\nContentType: $contentType\nBody: $body\n" +
                "ResponseClass: $responseClass\nAuthRequest: $isAuthRequest"
        })

        // Builds custom HttpRequest instance based on the parameters
        val httpRequest = HttpRequestBuilder(
            method = httpMethod,
            uri = URI(url)
        ).apply {
            // Null query parameters or headers mean none are added.
            queryParams?.let {
                addQueryParameters(parameters = it)
            }

            headers?.let {
                addHeaders(headers = it)
            }

            // Always sent, taken from contentType.
            header(
                name = Routes.REQUEST_CONTENT_TYPE_KEY,
                value = contentType.toString()
            )

            // The body is stored as a lambda and only evaluated when addFieldsInRequest writes it.
            body?.let {
                body(
                    contentBlock = {
                        it
                    }
                )
            }
        }.build()

        // Convert the HttpRequest to a URL to create the HttpURLConnection
        val connection = URL(httpRequest.url).openConnection() as HttpURLConnection

        // Create a new coroutine because making a network request is a blocking operation
        // and calling it on the main thread may result in ANRs.
        CoroutineScope(ioCoroutineContext).launch {
            // Acquire lock if request is auth request
            if (isAuthRequest) {
                // Auth requests run one at a time. The lock is held across connect, response
                // parsing and the listener callback.
                logger.debug(TAG, { "HttpURLConnection got locked" })
                mutex.withLock {
                    // The catch sits inside withLock, so the failure callback also runs before the
                    // lock is released.
                    try {
                        connection.use {
                            // Copy the method, headers and body of the request
                            HttpURLConnectionHelper.addFieldsInRequest(connection = it, request = httpRequest)

                            // Open the connection
                            it.connect()

                            // Handling the response
                            HttpURLConnectionHelper.handleNetworkResponse(
                                connection = it,
                                responseClass = responseClass,
                                responseListener = responseListener,
                                gson = gson,
                                logger = logger,
                            )
                        }
                    } catch (e: Throwable) {
                        // Only the failure path switches to mainCoroutineContext. onSuccess is
                        // called on ioCoroutineContext.
                        withContext(mainCoroutineContext) {
                            liUncaughtExceptionHandler.reportError(
                                tag = TAG,
                                throwable = Error(e)
                            )
                            responseListener.onFailure("An Exception occurred with message: ${e.message}")
                        }
                    }
                }
                // Logged on both the success and failure paths, after withLock has released the
                // mutex.
                logger.debug(TAG, { "HttpURLConnection lock got released" })
            } else {
                // Non-auth requests never touch the mutex. They run concurrently with each other
                // and with an auth request in progress.
                try {
                    connection.use {
                        // Copy the method, headers and body of the request
                        HttpURLConnectionHelper.addFieldsInRequest(connection = it, request = httpRequest)

                        // Open the connection
                        it.connect()

                        // Handling the response
                        HttpURLConnectionHelper.handleNetworkResponse(
                            connection = it,
                            responseClass = responseClass,
                            responseListener = responseListener,
                            gson = gson,
                            logger = logger,
                        )
                    }
                } catch (e: Throwable) {
                    withContext(mainCoroutineContext) {
                        liUncaughtExceptionHandler.reportError(
                            tag = TAG,
                            throwable = Error(e)
                        )
                        responseListener.onFailure("An Exception occurred with message: ${e.message}")
                    }
                }
            }
        }
    }
}
