/*
 * Sends a tracking event as an HTTP POST to the measurement endpoint and suspends until the
 * network layer reports back. The send method switches to the injected IO context and serializes
 * the wrapper's event body and event info into one JSON object under two fixed keys. It then
 * builds the request with HttpRequestGenerator and hands it to NetworkService with a callback
 * listener. That listener turns success or failure into a ResultWrapper, which resumes the waiting
 * coroutine.
 */
package com.linkedin.audiencenetwork.core.internal.tracking

import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.data.ResultWrapper
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.internal.networking.Routes
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpRequestBody
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.tracking.EventInfo
import com.linkedin.audiencenetwork.core.tracking.TrackingEvent
import com.linkedin.audiencenetwork.core.tracking.TrackingEventWrapper
import com.linkedin.audiencenetwork.core.tracking.TrackingService
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.serializer
import org.json.JSONObject

// JSON Strings
private const val TRACKING_EVENT_BODY_JSON_KEY = "eventBody"
private const val TRACKING_EVENT_INFO_JSON_KEY = "eventInfo"

/**
 * [TrackingService] implementation to send tracking events via [NetworkService]
 *
 * @param networkService [NetworkService] instance to use to execute the networking request to send tracking events.
 * @param ioCoroutineContext Coroutine context for the network call.
 * @param liUncaughtExceptionHandler [LiUncaughtExceptionHandler] class to use for uncaught exception.
 */
@Singleton
class TrackingServiceImpl @Inject constructor(
    private val networkService: NetworkService,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler
) : TrackingService {

    override suspend fun <Event: TrackingEvent> send(event: TrackingEventWrapper<Event>): ResultWrapper<Unit> {
        // The whole send, serialization included, runs in the IO context, and the ResultWrapper
        // produced by the suspended network call below is the value this block returns.
        return withContext(ioCoroutineContext) {
            val body = HttpRequestBody(Routes.APPLICATION_JSON_CONTENT_TYPE) {
                // With encodeDefaults enabled, properties still holding their default values are
                // written out too, so every field of the body and the info appears in the JSON.
                val json = Json { encodeDefaults = true }
                // The body type is generic, so its serializer is taken from the wrapper rather
                // than looked up by type here.
                val eventBody = json.encodeToJsonElement(event.eventBodySerializer, event.eventBody)
                val eventInfo = json.encodeToJsonElement(
                    json.serializersModule.serializer<EventInfo>(),
                    event.eventInfo
                )

                // The resulting string has the shape {"eventBody": {...}, "eventInfo": {...}}.
                buildJsonObject {
                    put(TRACKING_EVENT_BODY_JSON_KEY, eventBody)
                    put(TRACKING_EVENT_INFO_JSON_KEY, eventInfo)
                }.toString()
            }

            val request = HttpRequestGenerator.generate(
                httpMethod = HttpRequest.Method.POST,
                requestPath = Routes.LINKEDIN_TRACKING_PATH,
                httpRequestBody = body,
                authority = Routes.LINKEDIN_MEASURE_AUTHORITY,
                liUncaughtExceptionHandler = liUncaughtExceptionHandler
            )

            // Suspends the caller until one of the listener callbacks resumes it. Cancelling the
            // caller cancels this continuation.
            suspendCancellableCoroutine { continuation ->
                networkService.execute(request, object : HttpResponseListener<JSONObject> {
                    override fun onSuccess(response: HttpResponse<JSONObject>) {
                        // Skips resuming when the coroutine has already been cancelled or
                        // completed. The null argument means no extra cleanup runs on
                        // cancellation.
                        if (continuation.isActive) {
                            // The response payload is ignored; only the fact of success is
                            // reported.
                            continuation.resume(ResultWrapper.SuccessWithoutData, null)
                        }
                    }

                    override fun onFailure(reason: String, statusCode: Int) {
                        if (continuation.isActive) {
                            // The failure reason becomes the message, and the status code goes
                            // only into the debug text, e.g. a 500 gives "HTTP Status Code: 500".
                            continuation.resume(
                                ResultWrapper.Failure(reason, debugMessage = "HTTP Status Code: $statusCode"),
                                null
                            )
                        }
                    }
                }, JSONObject::class.java)
            }
        }
    }
}
