package com.linkedin.audiencenetwork.core.tracking

import com.linkedin.audiencenetwork.core.data.ResultWrapper
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationStrategy

/** The body of a tracking event; its serializer travels in [TrackingEventWrapper]. */
interface TrackingEvent

/** What is sent with every tracking event beside its body. */
@Serializable
data class EventInfo(
    val eventName: String,
    val timestampInMillis: Long
)

class TrackingEventWrapper<Event : TrackingEvent>(
    val eventBody: Event,
    val eventBodySerializer: SerializationStrategy<Event>,
    val eventInfo: EventInfo
)

interface TrackingService {
    suspend fun <Event : TrackingEvent> send(event: TrackingEventWrapper<Event>): ResultWrapper<Unit>
}
