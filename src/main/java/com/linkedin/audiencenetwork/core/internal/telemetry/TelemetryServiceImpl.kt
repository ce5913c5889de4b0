/*
 * Buffers telemetry events in three queues, one per severity, and posts each queue to the
 * telemetry route in batches. reportEvent logs the event, serializes it to a JsonObject and adds
 * it to the queue for its severity. It dispatches that queue once the queue reaches its threshold
 * or when forceSend is set. forceSendEvents dispatches all three queues, and construction
 * registers it as an app component callback. Each dispatch runs on the IO coroutine context, takes
 * a snapshot of the queue, and removes the snapshot's events only when the response succeeds.
 */
package com.linkedin.audiencenetwork.core.internal.telemetry

import com.linkedin.audiencenetwork.core.CoreService
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.internal.networking.Routes
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService

import java.util.concurrent.ConcurrentLinkedDeque
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

import org.json.JSONObject

private const val TAG = "TelemetryServiceImpl"

/**
 * A queue is dispatched once its size reaches this value, so more severe events go out in smaller
 * batches: the fifth buffered CRITICAL event triggers a send, while INFO waits for fifteen.
 */
private const val INFO_EVENTS_THRESHOLD = 15
private const val WARNING_EVENTS_THRESHOLD = 10
private const val CRITICAL_EVENTS_THRESHOLD = 5

@Singleton
internal class TelemetryServiceImpl
@Inject
constructor(
    @ModuleType("CORE_MODULE") private val logger: Logger,
    coreService: CoreService,
    private val networkService: NetworkService,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    private val lanSdkDataProvider: Provider<LanSdkDataProvider>
) : TelemetryService {
    // Concurrent deques, since callers add events on their own threads while the IO coroutines
    // read and remove them. They have no cap, and a queue keeps growing while sends fail.
    private val infoEventsBufferQueue = ConcurrentLinkedDeque<JsonObject>()
    private val warningEventsBufferQueue = ConcurrentLinkedDeque<JsonObject>()
    private val criticalEventsBufferQueue = ConcurrentLinkedDeque<JsonObject>()

    // Any app component callback from coreService therefore flushes every non-empty queue,
    // whatever the thresholds.
    init {
        // Add app component callbacks
        coreService.addAppComponentCallback { forceSendEvents() }
    }

    // Picks the log level from the severity, and a severity outside these three is not logged.
    private fun logEvent(event: TelemetryEvent, forceSend: Boolean) {
        when (event.severity) {
            TelemetryEventSeverity.INFO -> logger.info(TAG) { "reportEvent(forceSend: $forceSend) called for $event" }
            TelemetryEventSeverity.WARNING -> logger.warn(TAG) { "reportEvent(forceSend: $forceSend) called for $event" }
            TelemetryEventSeverity.CRITICAL -> logger.error(TAG) { "reportEvent(forceSend: $forceSend) called for $event" }
            else -> Unit
        }
    }

    // Returns without launching anything when the queue is empty, so forced flushes of idle queues
    // cost nothing.
    private fun sendEvents(eventsBufferQueue: ConcurrentLinkedDeque<JsonObject>) {
        if (eventsBufferQueue.isEmpty()) return

        CoroutineScope(ioCoroutineContext).launch {
            // The client JSON is fetched anew through the Provider on each dispatch, off the
            // caller's thread.
            val lanSdkClientInJSONFormat = lanSdkDataProvider.get().getLanSdkClientInJSONFormat()
            // This copy is the batch, so events added after it are left out of this request and
            // stay queued for a later dispatch.
            val events = eventsBufferQueue.toList()

            // The events go in the body as the string form of the list, that is, bracketed and
            // comma-separated JSON texts; two events become "[{...}, {...}]".
            val httpRequest =
                HttpRequestGenerator.generate(
                    httpMethod = HttpRequest.Method.POST,
                    requestPath = Routes.LAN_SDK_TELEMETRY_EVENTS_PATH,
                    headers = mapOf(Routes.RESTLI_METHOD_KEY to Routes.RESTLI_ACTION),
                    requestContentType = Routes.APPLICATION_JSON_CONTENT_TYPE,
                    queryParameters = mapOf(Routes.RESTLI_ACTION to Routes.RESTLI_SUBMIT),
                    bodyParameters =
                        mapOf(
                            Routes.LAN_SDK_CLIENT_KEY to lanSdkClientInJSONFormat,
                            Routes.EVENTS_KEY to events.toString()
                        ),
                    liUncaughtExceptionHandler = liUncaughtExceptionHandler
                )

            // The listener captures this snapshot and this queue, so a response affects only the
            // events it carried.
            networkService.execute(
                httpRequest,
                object : HttpResponseListener<JSONObject> {
                    override fun onSuccess(response: HttpResponse<JSONObject>) {
                        logger.debug(TAG) { "onSuccess(response: $response)" }
                        // Removes only after success, and only the events sent. On failure they
                        // stay buffered and are sent again with the next dispatch of this
                        // severity, as are events reported meanwhile.
                        events.forEach { eventsBufferQueue.removeFirstOccurrence(it) }
                    }

                    // A failure is only logged, and no retry is scheduled here.
                    override fun onFailure(reason: String, httpStatusCode: Int) {
                        logger.warn(TAG) { "Failed to send events to the server; reason: $reason, httpStatusCode: $httpStatusCode" }
                    }
                },
                JSONObject::class.java
            )
        }
    }

    // Ignores the thresholds. The three launches run independently, so their requests may finish
    // in any order. The logged sizes are read before each coroutine takes its snapshot and can
    // differ from what is sent.
    override fun forceSendEvents() {
        logger.debug(TAG) { "forceSendEvents() called" }

        logger.debug(TAG) { "Dispatching ${infoEventsBufferQueue.size} INFO events to the server" }
        sendEvents(infoEventsBufferQueue)

        logger.debug(TAG) { "Dispatching ${warningEventsBufferQueue.size} WARNING events to the server" }
        sendEvents(warningEventsBufferQueue)

        logger.debug(TAG) { "Dispatching ${criticalEventsBufferQueue.size} CRITICAL events to the server" }
        sendEvents(criticalEventsBufferQueue)
    }

    override fun reportEvent(event: TelemetryEvent, forceSend: Boolean) {
        logEvent(event, forceSend)

        // Serialization happens before the severity check, so it runs even for an event that is
        // never buffered.
        val serializedEvent = Json.encodeToJsonElement(TelemetryEvent.serializer(), event).jsonObject

        // With no else branch, a severity outside the three is dropped without being buffered or
        // sent.
        when {
            event.severity == TelemetryEventSeverity.INFO -> {
                infoEventsBufferQueue.add(serializedEvent)
                // The size is checked after adding, so it includes the new event: with 14 INFO
                // events buffered, the 15th triggers a send of all 15. While sends fail, the queue
                // stays at or above the threshold, so each new INFO event dispatches again.
                if (infoEventsBufferQueue.size >= INFO_EVENTS_THRESHOLD || forceSend) {
                    logger.debug(TAG) { "Dispatching ${infoEventsBufferQueue.size} INFO events to the server" }
                    sendEvents(infoEventsBufferQueue)
                }
            }
            event.severity == TelemetryEventSeverity.WARNING -> {
                warningEventsBufferQueue.add(serializedEvent)
                if (warningEventsBufferQueue.size >= WARNING_EVENTS_THRESHOLD || forceSend) {
                    logger.debug(TAG) { "Dispatching ${warningEventsBufferQueue.size} WARNING events to the server" }
                    sendEvents(warningEventsBufferQueue)
                }
            }
            event.severity == TelemetryEventSeverity.CRITICAL -> {
                criticalEventsBufferQueue.add(serializedEvent)
                if (criticalEventsBufferQueue.size >= CRITICAL_EVENTS_THRESHOLD || forceSend) {
                    logger.debug(TAG) { "Dispatching ${criticalEventsBufferQueue.size} CRITICAL events to the server" }
                    sendEvents(criticalEventsBufferQueue)
                }
            }
        }
    }

    // The clearing is launched rather than done inline, so shutdown returns before the queues are
    // empty. In-flight sends are not cancelled; if one succeeds afterwards, its removals find
    // nothing to remove.
    override fun shutdown() {
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug(TAG) { "shutdown() called" }

            infoEventsBufferQueue.clear()
            warningEventsBufferQueue.clear()
            criticalEventsBufferQueue.clear()
        }
    }
}
