package com.linkedin.audiencenetwork.core.telemetry

import kotlinx.serialization.Serializable

enum class TelemetryEventSeverity { INFO, WARNING, CRITICAL }

enum class TelemetryEventType { NETWORK_REQUEST_RETRY_LIMIT_REACHED }

@Serializable
data class TelemetryEvent(
    val eventType: TelemetryEventType,
    val severity: TelemetryEventSeverity,
    val timestamp: Long,
    val details: String
)

/**
 * Buffers telemetry events per severity and sends them to the server.
 */
interface TelemetryService {
    fun reportEvent(event: TelemetryEvent, forceSend: Boolean = false)

    fun forceSendEvents()

    /** Drops the buffered events. */
    fun shutdown()
}
