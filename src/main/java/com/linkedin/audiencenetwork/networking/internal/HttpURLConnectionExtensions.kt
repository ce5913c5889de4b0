package com.linkedin.audiencenetwork.networking.internal

import java.net.HttpURLConnection

/**
 * Simple extension to support the Kotlin `use` function for a generic [HttpURLConnection].
 */
internal object HttpURLConnectionExtensions {
    /**
     * disconnect() runs even when block throws, so the connection is released before the exception
     * propagates.
     */
    inline fun HttpURLConnection.use(block: (HttpURLConnection) -> Unit) {
        try {
            block(this)
        } finally {
            disconnect()
        }
    }
}
