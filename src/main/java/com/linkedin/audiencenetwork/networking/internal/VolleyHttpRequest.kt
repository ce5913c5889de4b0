/*
 * Adapts an HttpRequest into a Volley Request whose result is an HttpResponse<T>. Volley calls
 * getBody, getBodyContentType and getHeaders to build the outgoing call. It then calls
 * parseNetworkResponse in its network dispatcher to turn the raw bytes into T, picking the
 * decoding from responseClass. The parsed value or the error then reaches deliverResponse or
 * deliverError. Both hand the listener call to a new coroutine on the IO context instead of
 * running it on Volley's delivery thread.
 */
package com.linkedin.audiencenetwork.networking.internal

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import java.io.ByteArrayInputStream
import java.nio.charset.Charset
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

private const val TAG = "VolleyHttpRequest"

/**
 * The method is passed as its enum ordinal, so HttpRequest's method enum must be declared in the
 * same order as Volley's Request.Method integers (GET = 0, POST = 1, and so on). The empty lambda
 * is Volley's own error listener, which goes unused because deliverError is overridden.
 */
internal class VolleyHttpRequest<T>(
    private val request: HttpRequest,
    val listener: HttpResponseListener<T>,
    private val responseClass: Class<T>,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler?,
    private val logger: Logger?,
    private val gson: Gson,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
    telemetryService: TelemetryService
) : Request<HttpResponse<T>>(request.method.ordinal, request.url, { }) {

    init {
        // Setup retry policy
        if (request.shouldRetryRequest) {
            // With the defaults in VolleyRetryPolicy (Volley's 2500 ms timeout, 4 retries,
            // multiplier 2), the timeout grows as 2500, 7500, 22500 ms. Only errors that its
            // status check accepts are retried.
            setRetryPolicy(VolleyRetryPolicy(telemetryService = telemetryService))
            // Without these two flags Volley fails connection errors and 5xx responses at once,
            // and the retry policy is never consulted for them.
            setShouldRetryConnectionErrors(true)
            setShouldRetryServerErrors(true)
        }
    }

    override fun deliverError(error: VolleyError?) {
        // Each call builds a fresh scope that nothing cancels. A null error launches a coroutine
        // that calls nothing.
        CoroutineScope(ioCoroutineContext).launch {
            error?.let {
                // A status code exists only when the server answered. Timeouts and connection
                // failures have no networkResponse and take the one-argument onFailure.
                it.networkResponse?.statusCode?.let { status ->
                    listener.onFailure(it.stackTraceToString(), status)
                } ?: run {
                    listener.onFailure(it.stackTraceToString())
                }
            }
        }
    }

    /**
     * Returns a [ByteArray] of the POST body
     * @return Request body, or an empty array if there is none
     */
    override fun getBody(): ByteArray =
        request.body?.contentBlock?.invoke()?.toByteArray(Charset.defaultCharset())
            ?: ByteArray(0)

    /**
     * Returns the content type of the POST body
     * @return Content type of the request body
     */
    override fun getBodyContentType(): String =
        request.body?.contentType
            ?: super.getBodyContentType()

    /**
     * HttpRequest headers
     * @return HttpRequest headers
     */
    override fun getHeaders(): MutableMap<String, String> =
        request.headers

    /**
     * Parses the http response if there is any
     * @param response HTTP response
     * @return The parsed response as a [Response]
     */
    override fun parseNetworkResponse(response: NetworkResponse?): Response<HttpResponse<T>?> =
        try {
            // A null response becomes a ParseError, which Volley routes to deliverError.
            response
                ?.let {
                    logger?.debug(TAG, {
                        "parseNetworkResponse() called; response: ${response.data}"
                    })
                    // Calls the private two-argument overload below, which does the type-specific
                    // decoding.
                    parseNetworkResponse(response, responseClass).let { parsedResponse ->
                        Response.success(
                            HttpResponse(
                                response.statusCode,
                                response.headers,
                                parsedResponse
                            ),
                            HttpHeaderParser.parseCacheHeaders(response)
                        )
                    }
                }
                ?: Response.error(ParseError(response))
        } catch (e: Exception) {
            // JSONException or Gson parse failures are reported here and turned into a ParseError,
            // so the listener receives onFailure instead of a crash in the dispatcher.
            liUncaughtExceptionHandler?.reportNonFatalAndThrowInDebug(TAG, throwable = e)
            Response.error(ParseError(e))
        }

    /**
     * On response callback
     * @param response the parsed response
     */
    override fun deliverResponse(response: HttpResponse<T>) {
        // Runs the listener off Volley's delivery thread, on the IO context.
        CoroutineScope(ioCoroutineContext).launch {
            listener.onSuccess(response)
        }
    }

    /**
     * Tries to parse a network response to the given type
     * @param response NetworkResponse to convert
     * @return parsed response
     */
    @Suppress("UNCHECKED_CAST")
    @Throws(JSONException::class)
    private fun parseNetworkResponse(
        response: NetworkResponse,
        responseClass: Class<T>
    ): T? =
        when {
            // isInstance("") is also true for supertypes of String, so the order of these branches
            // matters. For example, responseClass = Any::class.java lands here and yields a
            // String.
            responseClass.isInstance("") -> {
                logger?.debug(TAG, {
                    "Parsing response as String"
                })
                // Decoded with the platform default charset.
                String(response.data)
            }
            responseClass.isInstance(JSONObject()) -> {
                logger?.debug(TAG, {
                    "Parsing response as JSONObject"
                })
                // An empty body gives null, because JSONObject("") would throw JSONException.
                String(response.data)
                    .takeIf { it.isNotEmpty() }
                    ?.let {
                        JSONObject(it)
                    }
            }
            DataModel::class.java.isAssignableFrom(responseClass) -> {
                logger?.debug(TAG, {
                    "Parsing response as ${responseClass.simpleName} data model"
                })
                // Gson returns null for an empty body, and it throws on malformed JSON, which the
                // outer catch handles.
                @Suppress("SwallowedException")
                gson.fromJson(
                    String(response.data),
                    responseClass
                )
            }
            ByteArray::class.java.isAssignableFrom(responseClass) -> {
                logger?.debug(TAG, {
                    "Parsing response as ByteArray"
                })
                // Hands back Volley's response byte array as it is.
                response.data
            }
            else -> {
                logger?.debug(TAG, {
                    "Parsing response as ByteArrayInputStream"
                })
                // Any other class gets a stream. The cast to T? is unchecked at runtime, so a
                // class that is not a supertype of ByteArrayInputStream fails only where the
                // caller uses the value.
                ByteArrayInputStream(response.data)
            }
        } as T?
}
