/*
 * Builds HttpRequest objects for the SDK's network calls from a method, a path and maps of
 * headers, query parameters and body parameters. generate picks a GET or POST builder, and both
 * start from generateHttpRequest, which assembles an https URL and the default headers, then lets
 * caller headers replace them. The POST builder also adds a method-override header on most paths
 * and attaches a body: the given one, or one serialized from bodyParameters according to
 * requestContentType. An unsupported method or content type is reported through the exception
 * handler, and the request falls back to GET or to a JSON body.
 */
package com.linkedin.audiencenetwork.core.internal.networking

import android.net.Uri
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpRequestBody
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "HttpRequestGenerator"

object HttpRequestGenerator {
    fun generate(
        httpMethod: HttpRequest.Method,
        requestPath: String,
        headers: Map<String, String> = emptyMap(),
        requestContentType: String = Routes.APPLICATION_JSON_CONTENT_TYPE,
        responseContentType: String = Routes.APPLICATION_JSON_CONTENT_TYPE,
        queryParameters: Map<String, String> = emptyMap(),
        bodyParameters: Map<String, String> = emptyMap(),
        httpRequestBody: HttpRequestBody? = null,
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
        authority: String? = null,
        shouldRetryRequest: Boolean = false
    ): HttpRequest {
        val httpRequest: HttpRequest
        when (httpMethod) {
            HttpRequest.Method.GET -> {
                httpRequest = generateGetRequest(
                    requestPath,
                    headers,
                    requestContentType,
                    responseContentType,
                    queryParameters,
                    authority,
                    shouldRetryRequest
                )
            }
            HttpRequest.Method.POST -> {
                httpRequest = generatePostRequest(
                    requestPath,
                    headers,
                    requestContentType,
                    responseContentType,
                    queryParameters,
                    bodyParameters,
                    httpRequestBody,
                    liUncaughtExceptionHandler,
                    authority,
                    shouldRetryRequest
                )
            }
            else -> {
                // If the handler returns, the request is built as a GET, so bodyParameters and
                // httpRequestBody are dropped for any method other than GET or POST.
                liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(
                    TAG,
                    { "Unsupported HTTP method: $httpMethod, assuming GET in production" }
                )
                httpRequest = generateGetRequest(
                    requestPath,
                    headers,
                    requestContentType,
                    responseContentType,
                    queryParameters,
                    authority,
                    shouldRetryRequest
                )
            }
        }
        return httpRequest
    }

    private fun generateGetRequest(
        requestPath: String,
        headers: Map<String, String> = emptyMap(),
        requestContentType: String,
        responseContentType: String,
        queryParameters: Map<String, String>,
        authority: String?,
        shouldRetryRequest: Boolean
    ): HttpRequest {
        val httpRequest = generateHttpRequest(
            requestPath,
            headers,
            requestContentType,
            responseContentType,
            queryParameters,
            authority,
            shouldRetryRequest
        )
        // generateHttpRequest leaves the method unset, so each builder must set it after the
        // shared construction.
        httpRequest.method = HttpRequest.Method.GET
        return httpRequest
    }

    private fun generateHttpRequest(
        requestPath: String,
        headers: Map<String, String> = emptyMap(),
        requestContentType: String,
        responseContentType: String,
        queryParameters: Map<String, String>,
        authority: String?,
        shouldRetryRequest: Boolean
    ): HttpRequest {
        // When authority is null, Routes.LINKEDIN_HOST is used. encodedPath takes requestPath as
        // already encoded, so the caller must percent-encode any reserved characters in it.
        val uriBuilder = Uri.Builder()
            .scheme(Routes.HTTPS_SCHEME)
            .encodedAuthority(authority ?: Routes.LINKEDIN_HOST)
            .encodedPath(requestPath)
        // Parameters are appended in the map's iteration order. Map keys are unique, so each name
        // appears at most once.
        for (param in queryParameters) {
            uriBuilder.appendQueryParameter(param.key, param.value)
        }
        // The authority (host and port) goes in as given. The URL keeps the percent-encoding that
        // appendQueryParameter added, so a value such as "a&b" stays one parameter.
        val url = uriBuilder.build().toString()
        val httpRequest = HttpRequest(url)

        // These paths are sent without a Content-Type header
        if (requestPath != Routes.AUTH_TOKEN_PATH &&
            requestPath != Routes.ODP_PROXY_GRAPH_MODELS_PATH &&
            requestPath != Routes.LAN_SDK_TELEMETRY_EVENTS_PATH
        ) {
            httpRequest.headers[Routes.REQUEST_CONTENT_TYPE_KEY] = requestContentType
        }
        // The protocol version header is set on every request, whatever the path.
        httpRequest.headers[Routes.RESTLI_PROTOCOL_VERSION_KEY] = Routes.RESTLI_PROTOCOL_VERSION_VALUE

        // Only the graph models path goes out without the response content type header.
        if (requestPath != Routes.ODP_PROXY_GRAPH_MODELS_PATH) {
            httpRequest.headers[Routes.RESPONSE_CONTENT_TYPE_KEY] = responseContentType
        }

        // Caller headers are written last, so they replace any default with the same key. For
        // example, an entry for REQUEST_CONTENT_TYPE_KEY overrides requestContentType in the
        // header, but the body is still serialized from requestContentType.
        for ((key, value) in headers) {
            httpRequest.headers[key] = value
        }
        // The flag is only stored on the request. It is not used anywhere else in this builder.
        httpRequest.shouldRetryRequest = shouldRetryRequest
        return httpRequest
    }

    private fun generatePostRequest(
        requestPath: String,
        headers: Map<String, String> = emptyMap(),
        requestContentType: String,
        responseContentType: String,
        queryParameters: Map<String, String>,
        bodyParameters: Map<String, String>,
        httpRequestBody: HttpRequestBody? = null,
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
        authority: String?,
        shouldRetryRequest: Boolean
    ): HttpRequest {
        val httpRequest = generateHttpRequest(
            requestPath,
            headers,
            requestContentType,
            responseContentType,
            queryParameters,
            authority,
            shouldRetryRequest
        )
        // The method is set after the shared headers, so the method-override header below sits on
        // top of those defaults.
        httpRequest.method = HttpRequest.Method.POST

        // These are the same three paths that skip the Content-Type header. Every other POST
        // carries a header asking the server to treat it as a GET, while the request still goes
        // out as a POST with a body.
        if (requestPath != Routes.AUTH_TOKEN_PATH &&
            requestPath != Routes.ODP_PROXY_GRAPH_MODELS_PATH &&
            requestPath != Routes.LAN_SDK_TELEMETRY_EVENTS_PATH
        ) {
            httpRequest.headers[Routes.HTTP_METHOD_OVERRIDE_KEY] = "GET"
        }

        // A body passed in by the caller wins, and bodyParameters are then ignored.
        // requestContentType still sets the Content-Type header, so it should match the supplied
        // body.
        httpRequest.body = httpRequestBody ?: generateRequestBody(
            requestPath,
            requestContentType,
            bodyParameters,
            liUncaughtExceptionHandler
        )
        return httpRequest
    }

    private fun generateRequestBody(
        requestPath: String,
        requestContentType: String,
        bodyParameters: Map<String, String>,
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler
    ): HttpRequestBody {
        // The content type is matched as an exact string, so a value with extra parameters such as
        // a charset suffix falls through to the else branch.
        when (requestContentType) {
            Routes.APPLICATION_FORM_URL_ENCODED_CONTENT_TYPE -> return HttpRequestBody(requestContentType) {
                // Pairs are joined as key=value with "&", in map iteration order. Keys and values
                // are form-encoded, and an empty map gives an empty body.
                bodyParameters.entries.map {
                    "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}"
                }.joinToString(separator = "&")
            }
            // The body is built inside a lambda, so the JSON parsing below happens whenever
            // HttpRequestBody invokes it.
            Routes.APPLICATION_JSON_CONTENT_TYPE -> return HttpRequestBody(requestContentType) {
                val json = JSONObject()
                bodyParameters.entries.forEach { entry ->
                    val key = entry.key
                    val value = entry.value
                    // The value under LAN_SDK_CLIENT_KEY is parsed into a nested object, and the
                    // value under EVENTS_KEY into an array. For example, "{\"a\":1}" is embedded
                    // as an object, not as a quoted string. A malformed value makes org.json throw
                    // JSONException.
                    if (key == Routes.LAN_SDK_CLIENT_KEY) {
                        json.put(key, JSONObject(value))
                    } else if (key == Routes.EVENTS_KEY) {
                        json.put(key, JSONArray(value))
                    } else {
                        json.put(key, value)
                    }
                }
                json.toString()
            }
            // Access token requests carry a JSON body under the text/plain content type
            Routes.APPLICATION_TEXT_PLAIN_CONTENT_TYPE -> return if (requestPath == Routes.AUTH_TOKEN_PATH) {
                HttpRequestBody(requestContentType) {
                    val json = JSONObject()
                    bodyParameters.entries.forEach { entry ->
                        val key = entry.key
                        val value = entry.value
                        if (key == Routes.LAN_SDK_CLIENT_KEY) {
                            json.put(key, JSONObject(value))
                        } else {
                            json.put(key, value)
                        }
                    }
                    json.toString()
                }
            } else {
                // Each pair becomes one key=value line with no encoding. A value that contains a
                // newline or "=" is therefore ambiguous to the reader, and an empty map gives an
                // empty body.
                HttpRequestBody(requestContentType) {
                    bodyParameters.entries.joinToString("\n") { "${it.key}=${it.value}" }
                }
            }
            else -> {
                // The body's type switches to JSON here, but the Content-Type header that
                // generateHttpRequest set from requestContentType is left unchanged.
                liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(
                    TAG,
                    { "Unsupported requestContentType: $requestContentType assuming application/json in production" }
                )
                return HttpRequestBody(Routes.APPLICATION_JSON_CONTENT_TYPE) {
                    val json = JSONObject()
                    // Every value is stored as a plain string. Neither the client key nor the
                    // events key is parsed, as they are in the JSON branch.
                    bodyParameters.entries.forEach { json.put(it.key, it.value) }
                    json.toString()
                }
            }
        }
    }
}
