/*
 * Runs the SDK's main calls twice against a local LanStandInServer, first with the Volley network
 * service and then with the HttpURLConnection one, and prints each outcome. Each round starts the
 * core provider, writes and reads back a value in the key-value store, fetches an access token,
 * forces a telemetry event out, checks the server's received list for it, and then sends one
 * tracking event. Both route hosts point at the server's authority for the whole run.
 */
package com.linkedin.audiencenetwork

import testsupport.awaitMain
import testsupport.onLooper
import com.linkedin.audiencenetwork.core.LinkedInAudienceNetworkConfig
import com.linkedin.audiencenetwork.core.ServiceProviderUtils.initializeProvider
import com.linkedin.audiencenetwork.core.internal.CoreServiceProvider
import com.linkedin.audiencenetwork.core.internal.networking.Routes
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import com.linkedin.audiencenetwork.core.tracking.EventInfo
import com.linkedin.audiencenetwork.core.tracking.TrackingEvent
import com.linkedin.audiencenetwork.core.tracking.TrackingEventWrapper
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.Serializable
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.LanStandInServer

@Serializable
data class ExampleEvent(val name: String) : TrackingEvent

/**
 * The SDK's short example, run under Robolectric against the stand-in server on loopback, once over
 * each HTTP stack. Run: mvn -B -ntp test -Dtest=SdkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class SdkExample {
    @Test
    fun run() {
        // use closes the server only after both rounds have finished.
        LanStandInServer().use { server ->
            Routes.LINKEDIN_HOST = server.authority()
            // Both hosts are set before any provider starts, so the SDK's requests in both rounds
            // are aimed at the local server.
            Routes.LINKEDIN_MEASURE_AUTHORITY = server.authority()
            for (httpURLConnection in listOf(false, true)) {
                LinkedInAudienceNetworkConfig.httpURLConnectionEnabled = httpURLConnection
                val started = onLooper {
                    CoreServiceProvider.initializeProvider(
                        RuntimeEnvironment.getApplication(), "1.0", "example-api-key", null,
                        Dispatchers.Default, Dispatchers.Main, Dispatchers.IO, LogcatLoggingLevel.INFO, true, null
                    )
                }
                // coreComponent is only set by a successful initialize. After a failed round it
                // still holds the previous round's component, and after a failed first round it is
                // null, so !! throws.
                val core = CoreServiceProvider.coreComponent!!
                println("== ${core.networkService().javaClass.simpleName}: initializeProvider -> $started")

                val store = core.keyValueStore()
                onLooper { store.put("greeting", "hello") }
                println("KeyValueStore greeting -> ${onLooper { store.getString("greeting") }}")

                println("Access token -> ${onLooper { core.authenticationService().fetchAccessToken() }?.token}")

                // Count of requests before the event, so the checks below only look at what
                // arrived after it.
                val sent = server.received.size
                core.telemetryService().reportEvent(
                    TelemetryEvent(TelemetryEventType.NETWORK_REQUEST_RETRY_LIMIT_REACHED, TelemetryEventSeverity.INFO,
                        System.currentTimeMillis(), "example"),
                    forceSend = true
                )
                awaitMain { server.received.drop(sent).any { it.path == "/lanSdkTelemetryEvents" } }
                println("Telemetry accepted by the server -> " +
                    server.received.drop(sent).any { it.path == "/lanSdkTelemetryEvents" })

                val result = onLooper {
                    core.trackingService().send(
                        TrackingEventWrapper(ExampleEvent("install"), ExampleEvent.serializer(), EventInfo("install", 1L))
                    )
                }
                println("Tracking send -> $result")
            }
        }
    }
}
