/*
 * Describes the SDK's HTTP requests and responses apart from the HTTP stack. HttpRequestBuilder
 * gathers query parameters, headers and a lazily built body and produces an HttpRequest. A
 * NetworkService runs that request, optionally with interceptors that can stop it and see its
 * response. It reports back through an HttpResponseListener with either a typed response or a
 * failure reason and status code.
 */
package com.linkedin.audiencenetwork.core.networking

import android.net.Uri
import java.net.URI
import javax.inject.Qualifier
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy

/**
 * A request of the SDK; [Method] is in the order of Volley's method codes, since its ordinal is one.
 */
class HttpRequest(val url: String) {
    /**
     * POST.ordinal is 1 and PATCH.ordinal is 7, so entries may not be reordered or inserted.
     */
    enum class Method { GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE, PATCH }

    var method: Method = Method.GET
    val headers: MutableMap<String, String> = mutableMapOf()
    var body: HttpRequestBody? = null
    /**
     * Starts false and HttpRequestBuilder never sets it, so a retry has to be asked for on the
     * built request.
     */
    var shouldRetryRequest: Boolean = false

    /**
     * Leaves out the body, whose text is only built when the request is sent.
     */
    override fun toString() = "HttpRequest(method=$method, url=$url, headers=$headers)"
}

/**
 * A request body; [contentBlock] builds its text when the request is sent.
 */
class HttpRequestBody(val contentType: String, val contentBlock: () -> String)

data class HttpResponse<T>(
    val statusCode: Int,
    val headers: Map<String, String>?,
    val body: T?
)

interface HttpResponseListener<T> {
    fun onSuccess(response: HttpResponse<T>)

    /** [statusCode] is [NO_STATUS_CODE] when no response arrived. */
    fun onFailure(reason: String, statusCode: Int = NO_STATUS_CODE)

    companion object {
        // Below any real HTTP status, so it cannot be confused with one.
        const val NO_STATUS_CODE = -1
    }
}

/**
 * What an [HttpInterceptor] says of a request: [proceed] true lets it go on.
 */
data class HttpInterceptResult(val proceed: Boolean, val errorMessage: String?)

interface HttpInterceptor {
    fun shouldIntercept(httpRequest: HttpRequest): Boolean

    fun intercept(httpRequest: HttpRequest): HttpInterceptResult

    fun <T> intercept(httpResponse: HttpResponse<T>)
}

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class HttpInterceptorType(val value: String)

enum class ContentType(private val value: String) {
    APPLICATION_JSON("application/json"),
    APPLICATION_FORM_URL_ENCODED("application/x-www-form-urlencoded"),
    TEXT_PLAIN("text/plain");

    override fun toString() = value
}

/**
 * Builds an [HttpRequest] from a method, a URI and what is added to it.
 */
class HttpRequestBuilder(private val method: HttpRequest.Method, private val uri: URI) {
    private val queryParameters = mutableMapOf<String, String>()
    private val headers = mutableMapOf<String, String>()
    private var body: HttpRequestBody? = null

    /**
     * Keys added again overwrite earlier values, as with header.
     */
    fun addQueryParameters(parameters: Map<String, String>) = apply { queryParameters.putAll(parameters) }

    fun addHeaders(headers: Map<String, String>) = apply { this.headers.putAll(headers) }

    fun header(name: String, value: String) = apply { headers[name] = value }

    /**
     * Reads Content-Type at the time of the call, so header("Content-Type", ...) must come before
     * body(); otherwise the body is typed application/json.
     */
    fun body(contentBlock: () -> String) =
        apply { body = HttpRequestBody(headers["Content-Type"] ?: ContentType.APPLICATION_JSON.toString(), contentBlock) }

    fun build(): HttpRequest {
        val url = Uri.parse(uri.toString()).buildUpon()
            .apply { queryParameters.forEach { (key, value) -> appendQueryParameter(key, value) } }
            .build().toString()
        return HttpRequest(url).also {
            it.method = method
            // Headers are copied into the request's own map; the body object is shared.
            it.headers.putAll(headers)
            it.body = body
        }
    }
}

/**
 * The network layer of the SDK.
 */
interface NetworkService {
    fun initialize(complete: (initializationSucceeded: Boolean) -> Unit)

    fun shutdown()

    fun isInitialized(): Boolean

    fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        interceptor: HttpInterceptor? = null
    )

    fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptors: List<HttpInterceptor>
    )

    fun <T> getCachedDataModel(key: String, deserializer: DeserializationStrategy<T>): T?

    fun <T> putDataModelInCache(key: String, serializer: SerializationStrategy<T>, value: T, ttl: Long?)

    fun removeDataFromCache(key: String): Boolean
}
