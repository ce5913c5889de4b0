/*
 * Runs a block with the connection and always disconnects it afterwards, even if the block throws.
 */
package com.linkedin.audiencenetwork.core.internal.networking

import java.net.HttpURLConnection

object HttpURLConnectionExtensions {
    inline fun HttpURLConnection.use(block: (HttpURLConnection) -> Unit) {
        try {
            block(this)
        } finally {
            this.disconnect()
        }
    }
}
