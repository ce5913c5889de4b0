package com.linkedin.audiencenetwork.networking.internal

import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import org.json.JSONObject

private const val TAG = "HttpURLConnectionHelper"

/**
 * Helper functionality for [HttpURLConnectionServiceImpl].
 */
internal object HttpURLConnectionHelper {

    /**
     * This method exists to map the response headers of a [connection] to a [Map]
     * object where the keys are header names, and values are the header values.
     * @param connection The [HttpURLConnection] from which to extract the headers.
     * @return A [Map] containing the header names and header values.
     */
    private fun getResponseHeaders(connection: HttpURLConnection): Map<String, String> {
        val responseHeaders: MutableMap<String, String> = mutableMapOf()
        for (header in connection.headerFields) {
            // Some header names can be null. For example, when the response code is 200, the
            // the response will have a header called "null"
            // - "null": ["HTTP/1.1 200 OK"]
            header.key?.let { headerKey ->
                for (headerValue in header.value) {
                    // A repeated header name overwrites the earlier entry, so only the last value
                    // of a multi-valued header is kept.
                    responseHeaders[headerKey] = headerValue
                }
            }
        }
        return responseHeaders
    }

    /**
     * Parse the response as a given data model
     *
     * @param connection is the HttpURLConnection instance
     *
     * @return generic response type
     */
    private fun <T> parseNetworkResponse(
        connection: HttpURLConnection,
        responseClass: Class<T>,
        gson: Gson?,
        logger: Logger?
    ): T {
        // The whole body, line terminators included.
        val inputString = BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() }

        return when {
            // Branches are tried in order. isInstance with a sample value tests whether
            // responseClass can hold that type, so a class that accepts both String and JSONObject
            // takes the String branch.
            responseClass.isInstance(inputString) -> {
                logger?.debug(TAG, { "Parsing response as String" })
                inputString
            }
            // An empty body gives null instead of throwing from JSONObject("").
            responseClass.isInstance(JSONObject()) -> {
                logger?.debug(TAG, { "Parsing response as JSONObject" })
                @Suppress("UNCHECKED_CAST")
                if (inputString.isNotEmpty()) JSONObject(inputString) as T else null
            }
            // If gson is null, the result is null rather than a parsed model.
            DataModel::class.java.isAssignableFrom(responseClass) -> {
                logger?.debug(TAG, { "Parsing response as ${responseClass.simpleName} data model" })
                @Suppress("UNCHECKED_CAST")
                gson?.fromJson(inputString, responseClass)
            }
            ByteArray::class.java.isAssignableFrom(responseClass) -> {
                logger?.debug(TAG, { "Parsing response as ByteArray" })
                // Kotlin's toByteArray() encodes as UTF-8.
                inputString.toByteArray()
            }
            else -> {
                // Every other responseClass gets a ByteArrayInputStream. The final cast to T is
                // unchecked, so a mismatch surfaces where the caller uses the value.
                logger?.debug(TAG, { "Parsing response as ByteArrayInputStream" })
                // Convert the string to bytes and return the byte array input stream
                inputString.toByteArray().inputStream()
            }
        } as T
    }

    /**
     * Adds the method, headers and content body in the request
     *
     * @param connection is HttpURLConnection instance which needs to be updated
     * @param request is the HttpRequest instance from which fields needs to be copied to the
     * request
     */
    @Suppress("ExpressionBodySyntax")
    fun addFieldsInRequest(connection: HttpURLConnection, request: HttpRequest) {
        // Method and headers must be set before outputStream is requested. Getting the stream
        // connects, and HttpURLConnection rejects these setters after connecting.
        connection.requestMethod = request.method.toString()

        // Add the request headers
        for (header in request.headers) {
            connection.setRequestProperty(header.key, header.value)
        }

        // Add the request body
        request.body?.contentBlock?.invoke()?.let { bodyString ->
            connection.doOutput = true
            connection.outputStream.use { outputStream ->
                BufferedWriter(OutputStreamWriter(outputStream)).use { bufferedWriter ->
                    bufferedWriter.write(bodyString)
                    bufferedWriter.flush()
                }
            }
        }
    }

    /**
     * Calls the [HttpResponseListener] on success or failure based on the status code
     *
     * @param connection is HttpURLConnection instance which needs to be updated
     * @param responseListener is the HttpResponseListener instance which will be called
     * @param gson optional Gson instance for parsing the response
     * @param logger optional Logger instance
     */
    fun <T> handleNetworkResponse(
        connection: HttpURLConnection,
        responseClass: Class<T>,
        responseListener: HttpResponseListener<T>,
        gson: Gson?,
        logger: Logger?
    ) {
        // Call the response listener
        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
            // Only exactly 200 counts as success. Any other code, including other 2xx, goes to
            // onFailure.
            val httpResponse = HttpResponse(
                statusCode = connection.responseCode,
                headers = getResponseHeaders(connection = connection),
                body = parseNetworkResponse(
                    connection = connection,
                    responseClass = responseClass,
                    gson = gson,
                    logger = logger
                )
            )
            // No context switch happens here. The listener runs on the thread that called this
            // method.
            responseListener.onSuccess(httpResponse)
        } else {
            val failureMessage =
                "Something went wrong. Received status code ${connection.responseCode} instead of 200."
            responseListener.onFailure(failureMessage, connection.responseCode)
        }
    }
}
