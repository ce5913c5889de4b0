package com.linkedin.audiencenetwork.core.internal.networking

import android.net.Uri
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpRequestBody
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "HttpRequestGenerator"

/**
 * Builds HttpRequest objects for the LinkedIn host unless an authority is given.
 */
object HttpRequestGenerator {
    fun generate(
        httpMethod: HttpRequest.Method,
        requestPath: String,
        headers: Map<String, String> = emptyMap(),
        requestContentType: String = "application/json",
        responseContentType: String = "application/json",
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
                // In debug builds this throws. In production it reports and falls through to a
                // GET, so a body is never sent for unsupported methods.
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
        val uriBuilder = Uri.Builder()
            .scheme("https")
            .encodedAuthority(authority ?: Routes.LINKEDIN_HOST)
            .encodedPath(requestPath)
        for (param in queryParameters) {
            uriBuilder.appendQueryParameter(param.key, param.value)
        }
        // The authority (host and port) goes in as given. The URL keeps the percent-encoding that
        // appendQueryParameter added, so a value such as "a&b" stays one parameter.
        val url = uriBuilder.build().toString()
        val httpRequest = HttpRequest(url)

        // These paths are sent without a Content-Type header
        if (requestPath != "/lanSdkAccessTokens" &&
            requestPath != "/odpProxyModels" &&
            requestPath != "/lanSdkTelemetryEvents"
        ) {
            httpRequest.headers["Content-Type"] = requestContentType
        }
        httpRequest.headers["X-RestLi-Protocol-Version"] = "2.0.0"

        if (requestPath != "/odpProxyModels") {
            httpRequest.headers["Accept"] = responseContentType
        }

        // Caller headers are applied last, so they replace the defaults set above, including
        // Content-Type and Accept.
        for ((key, value) in headers) {
            httpRequest.headers[key] = value
        }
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
        httpRequest.method = HttpRequest.Method.POST

        // This path list matches the Content-Type exclusion list in generateHttpRequest. Every
        // other POST is marked to be handled as a GET.
        if (requestPath != "/lanSdkAccessTokens" &&
            requestPath != "/odpProxyModels" &&
            requestPath != "/lanSdkTelemetryEvents"
        ) {
            httpRequest.headers["X-HTTP-Method-Override"] = "GET"
        }

        // An explicit body takes precedence, and bodyParameters are then ignored.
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
        when (requestContentType) {
            "application/x-www-form-urlencoded" -> return HttpRequestBody(requestContentType) {
                // Pairs are joined as key=value with "&", in map iteration order. Keys and values
                // are form-encoded, and an empty map gives an empty body.
                bodyParameters.entries.map {
                    "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}"
                }.joinToString(separator = "&")
            }
            "application/json" -> return HttpRequestBody(requestContentType) {
                val json = JSONObject()
                bodyParameters.entries.forEach { entry ->
                    val key = entry.key
                    val value = entry.value
                    // The "lanSdkClient" value must be JSON object text and the "events" value
                    // JSON array text. The org.json parsers throw JSONException otherwise.
                    if (key == "lanSdkClient") {
                        json.put(key, JSONObject(value))
                    } else if (key == "events") {
                        json.put(key, JSONArray(value))
                    } else {
                        json.put(key, value)
                    }
                }
                json.toString()
            }
            // Access token requests carry a JSON body under the text/plain content type
            "text/plain" -> return if (requestPath == "/lanSdkAccessTokens") {
                HttpRequestBody(requestContentType) {
                    val json = JSONObject()
                    bodyParameters.entries.forEach { entry ->
                        val key = entry.key
                        val value = entry.value
                        if (key == "lanSdkClient") {
                            json.put(key, JSONObject(value))
                        } else {
                            json.put(key, value)
                        }
                    }
                    json.toString()
                }
            } else {
                HttpRequestBody(requestContentType) {
                    // Other plain-text bodies use one key=value pair per line.
                    bodyParameters.entries.joinToString("\n") { "${it.key}=${it.value}" }
                }
            }
            else -> {
                // In debug builds this throws. In production the body is sent as JSON with every
                // value kept as a string, with no nested parsing.
                liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(
                    TAG,
                    { "Unsupported requestContentType: $requestContentType assuming application/json in production" }
                )
                return HttpRequestBody("application/json") {
                    val json = JSONObject()
                    bodyParameters.entries.forEach { json.put(it.key, it.value) }
                    json.toString()
                }
            }
        }
    }
}
