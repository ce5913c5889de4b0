package com.linkedin.audiencenetwork.networking.internal

import com.android.volley.DefaultRetryPolicy
import com.android.volley.VolleyError
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService

/**
 * Custom retry policy for retrying failed requests.
 * Volley has a builtin DefaultRetryPolicy class but it does not check if HTTP errors should be retried.
 * This class will use the default Volley retry logic but add a check for valid HTTP error codes.
 */
internal class VolleyRetryPolicy(
    private var initialTimeoutMs: Int = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
    private val maxNumRetries: Int = 4,
    private val backoffMultiplier: Float = 2.0f,
    private val telemetryService: TelemetryService
) : DefaultRetryPolicy(initialTimeoutMs, maxNumRetries, backoffMultiplier) {
    /**
     * Check if an VolleyError should be retried. This is done by cross-referencing the error with a list of acceptable HTTP errors.
     * Errors without a network response are not retried.
     *
     * @param error the error received from the network request
     * @return a Boolean indicating if network request should be retried
     */
    private fun shouldRetry(error: VolleyError): Boolean {
        // No network response, such as a timeout, leaves this false, so the error is not retried.
        var acceptableHttpError = false
        error.networkResponse?.statusCode?.let {
            // 2xx and 304 are not errors worth repeating.
            if (it == 304 || it in 200..299) {
                return acceptableHttpError
            }
            when (it) {
                // Expected HTTP exceptions. Retrying will not resolve.
                400, 401, 403, 404 -> acceptableHttpError = false
                // HTTP 413 is a POST specific error.
                413 -> acceptableHttpError = false
                // Outside 4xx every code retries except 509: 500 and 503 retry, and so does 302.
                !in 400..499 -> acceptableHttpError = it != 509
                // Return Volley's default retry logic
                else -> acceptableHttpError = true
            }
        }

        // Other 4xx codes, such as 408 or 429, reach here as true.
        return acceptableHttpError
    }

    /**
     * Retries a failed network request based on the acceptable HTTP errors list.
     *
     * @param error the error received from the network request
     * @throws VolleyError if the error should not be retried or the retry limit is reached
     */
    @Throws(VolleyError::class)
    override fun retry(error: VolleyError) {
        if (shouldRetry(error)) {
            try {
                // Volley grows the timeout by the multiplier and throws once retries exceed
                // maxNumRetries. With the defaults that is 2500, then 7500, then 22500 ms, up to 4
                // retries.
                super.retry(error)
            } catch (e: VolleyError) {
                // Telemetry is sent only when the limit is hit, not for errors that are never
                // retried.
                telemetryService.reportEvent(
                    TelemetryEvent(
                        eventType = TelemetryEventType.NETWORK_REQUEST_RETRY_LIMIT_REACHED,
                        severity = TelemetryEventSeverity.WARNING,
                        timestamp = System.currentTimeMillis(),
                        details = "Network request retry limit reached."
                    )
                )
                // Rethrowing ends retrying and lets Volley deliver the error.
                throw e
            }
        } else {
            throw error
        }
    }
}
