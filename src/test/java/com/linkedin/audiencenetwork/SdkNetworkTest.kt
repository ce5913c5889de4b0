/*
 * Robolectric tests that point every SDK route at a test server and check the network layer end to
 * end: the access-token cycle, telemetry batching, tracking sends, both NetworkService
 * implementations, the Volley cache, a start meant only for shutdown, and the retry policy. Routes
 * and the HttpURLConnection flag are process-wide, so startServer sets them before each test and
 * stopServer resets them afterwards. Requests go through execute, which builds a POST with
 * HttpRequestGenerator, stores the listener's answer in an Outcome and waits on the main looper
 * for it. exercise runs one set of interceptor and parsing checks against either service, after
 * fetching a token so the auth interceptor has one to attach. The server's received list shows
 * what actually left the SDK.
 */
package com.linkedin.audiencenetwork

import testsupport.awaitMain
import testsupport.onLooper
import android.content.ComponentCallbacks2
import android.content.Context
import android.net.Uri
import com.android.volley.NetworkResponse
import com.android.volley.VolleyError
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.LinkedInAudienceNetworkConfig
import com.linkedin.audiencenetwork.core.ServiceProviderUtils.initializeForShutdown
import com.linkedin.audiencenetwork.core.ServiceProviderUtils.initializeProvider
import com.linkedin.audiencenetwork.core.Timestamp
import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.linkedin.audiencenetwork.core.data.ResultWrapper
import com.linkedin.audiencenetwork.core.internal.CoreServiceProvider
import com.linkedin.audiencenetwork.core.internal.bindings.CoreComponent
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.internal.networking.Routes
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.networking.ContentType
import com.linkedin.audiencenetwork.core.networking.HttpInterceptResult
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import com.linkedin.audiencenetwork.core.tracking.EventInfo
import com.linkedin.audiencenetwork.core.tracking.TrackingEvent
import com.linkedin.audiencenetwork.core.tracking.TrackingEventWrapper
import com.linkedin.audiencenetwork.networking.NetworkServiceProvider
import com.linkedin.audiencenetwork.networking.internal.HttpURLConnectionServiceImpl
import com.linkedin.audiencenetwork.networking.internal.VolleyNetworkServiceImpl
import com.linkedin.audiencenetwork.networking.internal.VolleyRetryPolicy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.Serializable
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.LanStandInServer

/**
 * The payload type for tracking sends; it is Serializable so its generated serializer can go into
 * TrackingEventWrapper, and the server sees its adId under eventBody.
 */
@Serializable
data class AdClick(val adId: String) : TrackingEvent

@RunWith(RobolectricTestRunner::class)
class SdkNetworkTest {
    private lateinit var server: LanStandInServer
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = LanStandInServer()
        // The main host and the measure authority both go to the server, so token, telemetry,
        // event and tracking calls all land there.
        Routes.LINKEDIN_HOST = server.authority()
        Routes.LINKEDIN_MEASURE_AUTHORITY = server.authority()
    }

    @After
    fun stopServer() {
        server.close()
        // The flag is global config; resetting it stops a test that sets it from switching later
        // tests to HttpURLConnection.
        LinkedInAudienceNetworkConfig.httpURLConnectionEnabled = false
    }

    /**
     * The same initialization as in the core tests, with positional arguments and the "TEST"
     * prefix tag; it fails unless initialization answers true.
     */
    private fun start(): CoreComponent {
        assertTrue(onLooper {
            CoreServiceProvider.initializeProvider(
                context, "4.1.1", "test-key", null, Dispatchers.Default, Dispatchers.Main, Dispatchers.IO,
                LogcatLoggingLevel.DEBUG, true, "TEST"
            )
        })
        return CoreServiceProvider.coreComponent!!
    }

    /**
     * The requests the server got on one path, in arrival order, so last() is the newest.
     */
    private fun received(path: String) = server.received.filter { it.path == path }

    /**
     * Filled in by the listener, possibly off the test thread, hence Volatile; done turns true
     * once either a response or a failure code has arrived.
     */
    private class Outcome<T> {
        @Volatile var response: HttpResponse<T>? = null
        @Volatile var failureCode: Int? = null
        val done get() = response != null || failureCode != null
    }

    /**
     * The request carries the core's uncaught-exception handler, so a core must already be
     * started. answered says whether a reply is expected: the wait lasts up to 20 s for one, or 1
     * s to confirm none comes.
     */
    private fun <T> execute(
        service: NetworkService, interceptor: HttpInterceptor?, responseClass: Class<T>, path: String = "/event",
        body: Map<String, String> = mapOf("k" to "v"), answered: Boolean = true
    ): Outcome<T> {
        val outcome = Outcome<T>()
        val request = HttpRequestGenerator.generate(
            httpMethod = HttpRequest.Method.POST,
            requestPath = path,
            bodyParameters = body,
            liUncaughtExceptionHandler = CoreServiceProvider.coreComponent!!.liUncaughtExceptionHandler()
        )
        service.execute(request, object : HttpResponseListener<T> {
            override fun onSuccess(response: HttpResponse<T>) { outcome.response = response }
            override fun onFailure(reason: String, statusCode: Int) { outcome.failureCode = statusCode }
        }, responseClass, interceptor)
        // awaitMain answers false on timeout, so with answered = false this passes only if neither
        // callback fired within one second.
        assertEquals(answered, awaitMain(if (answered) 20_000 else 1_000) { outcome.done })
        return outcome
    }

    /**
     * Intercepts every request and refuses it, so a refusal can be checked without any traffic.
     */
    private val refusing = object : HttpInterceptor {
        override fun shouldIntercept(httpRequest: HttpRequest) = true
        override fun intercept(httpRequest: HttpRequest) = HttpInterceptResult(proceed = false, errorMessage = "no")
        override fun <T> intercept(httpResponse: HttpResponse<T>) = Unit
    }

    /** An interceptor that lets the request pass, one that refuses, a parsed JSON response. */
    private fun exercise(service: NetworkService, component: CoreComponent) {
        // A token is fetched first so the auth interceptor has one to attach.
        val auth = component.authenticationService()
        onLooper { auth.fetchAccessToken() }
        val passed = execute(service, component.authHttpInterceptor(), JSONObject::class.java)
        assertEquals(200, passed.response!!.statusCode)
        assertTrue(passed.response!!.body!!.getJSONObject("value").getBoolean("accepted"))
        // The Authorization header holds the stored token after a "Bearer " prefix.
        assertEquals("Bearer ${auth.getAccessToken()!!.token}", received("/event").last().authorization)
        val before = server.received.size
        // A refused request fails with code -1, and the unchanged count below shows it never
        // reached the server.
        assertEquals(-1, execute(service, refusing, JSONObject::class.java).failureCode)
        assertEquals(before, server.received.size)
        // Calls the token path directly, with no interceptor, and parses the body into
        // AccessToken.
        val token = execute(
            service, null, AccessToken::class.java, "/lanSdkAccessTokens", mapOf("grant_type" to "client_credentials")
        )
        assertEquals(3600L, token.response!!.body!!.expiresInSeconds)
        assertTrue(token.response!!.body!!.token.startsWith("stand-in-token-"))
    }

    @Test
    fun `the token is fetched, kept, attached, and refetched after a 401`() {
        val component = start()
        val auth = component.authenticationService()
        val token = onLooper { auth.fetchAccessToken() }!!
        // The token returned by the fetch is also the one the service keeps.
        assertEquals(token, auth.getAccessToken())
        // The token request body carries grant_type, the API key from start as clientSecret, and
        // the client JSON with the session id.
        val body = JSONObject(received("/lanSdkAccessTokens").last().body)
        assertEquals("client_credentials", body.getString("grant_type"))
        assertEquals("test-key", body.getString("clientSecret"))
        assertEquals(auth.getClientSessionUUID(), body.getJSONObject("lanSdkClient").getString("id"))

        // The server stops accepting the tokens it has issued, so the next request with the kept
        // token gets 401.
        server.forgetTokens()
        assertEquals(401, execute(component.networkService(), component.authHttpInterceptor(), JSONObject::class.java).failureCode)
        // The 401 leads to a refetch that is not awaited by the request; this waits until the kept
        // token has changed.
        assertTrue(awaitMain { auth.getAccessToken().let { it != null && it.token != token.token } })
        // A request with the new token then succeeds.
        assertEquals(200, execute(component.networkService(), component.authHttpInterceptor(), JSONObject::class.java).response!!.statusCode)

        auth.revokeAccessToken()
        assertNull(auth.getAccessToken())
    }

    @Test
    fun `telemetry goes out at the threshold, on force-send and on a component callback, and a failed send keeps it`() {
        // Goes through component(), which just starts the core.
        val telemetry = component().telemetryService()
        fun event(severity: TelemetryEventSeverity, n: Int) =
            TelemetryEvent(TelemetryEventType.NETWORK_REQUEST_RETRY_LIMIT_REACHED, severity, n.toLong(), "event $n")
        // Four CRITICAL events stay queued: 300 ms later nothing has gone out.
        repeat(4) { telemetry.reportEvent(event(TelemetryEventSeverity.CRITICAL, it)) }
        Thread.sleep(300)
        assertTrue(received("/lanSdkTelemetryEvents").isEmpty())
        // The fifth event starts the send, and all five go out in one batch together with the
        // client JSON.
        telemetry.reportEvent(event(TelemetryEventSeverity.CRITICAL, 4))
        assertTrue(awaitMain { received("/lanSdkTelemetryEvents").size == 1 })
        val batch = JSONObject(received("/lanSdkTelemetryEvents")[0].body)
        assertEquals(5, batch.getJSONArray("events").length())
        assertEquals("ANDROID", batch.getJSONObject("lanSdkClient").getJSONObject("device").getString("clientType"))

        // forceSend sends at once, even for a single INFO event.
        telemetry.reportEvent(event(TelemetryEventSeverity.INFO, 5), forceSend = true)
        assertTrue(awaitMain { received("/lanSdkTelemetryEvents").size == 2 })

        val host = Routes.LINKEDIN_HOST
        // Port 1 on localhost refuses connections, so this forced send fails and event 6 has to
        // stay queued.
        Routes.LINKEDIN_HOST = "localhost:1"
        telemetry.reportEvent(event(TelemetryEventSeverity.WARNING, 6), forceSend = true)
        // A real sleep lets the failing send finish on its own thread, and the looper is then
        // drained for half a second.
        Thread.sleep(1000)
        awaitMain(500) { false }
        // The host is restored before the callback, so the next send can succeed.
        Routes.LINKEDIN_HOST = host
        // A memory-trim callback on the application triggers the next send, which must carry event
        // 6 kept from the failed one.
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        assertTrue(awaitMain { received("/lanSdkTelemetryEvents").any { it.body.contains("event 6") } })

        // An event reported while a send awaits its answer is kept for the next one.
        val sends = received("/lanSdkTelemetryEvents").size
        // Polls every 20 ms, for at most 10 s of wall time, until the batch with event 7 has
        // reached the server.
        telemetry.reportEvent(event(TelemetryEventSeverity.INFO, 7), forceSend = true)
        val deadline = System.currentTimeMillis() + 10_000
        while (received("/lanSdkTelemetryEvents").size == sends && System.currentTimeMillis() < deadline) Thread.sleep(20)
        telemetry.reportEvent(event(TelemetryEventSeverity.INFO, 8))
        awaitMain(500) { false }
        // forceSendEvents sends what is queued without adding an event; event 8 must be in that
        // later batch.
        telemetry.forceSendEvents()
        assertTrue(awaitMain { received("/lanSdkTelemetryEvents").any { it.body.contains("event 8") } })
    }

    /**
     * Starts a core; used by the telemetry test.
     */
    private fun component() = start()

    @Test
    fun `a tracking event is sent and a failure is answered as Failure`() {
        val tracking = start().trackingService()
        val event = TrackingEventWrapper(AdClick("ad-1"), AdClick.serializer(), EventInfo("click", 5))
        // A successful send answers SuccessWithoutData; the server sees the serialised AdClick
        // under eventBody and the EventInfo name under eventInfo.
        assertEquals(ResultWrapper.SuccessWithoutData, onLooper { tracking.send(event) })
        val body = JSONObject(received("/event").last().body)
        assertEquals("ad-1", body.getJSONObject("eventBody").getString("adId"))
        assertEquals("click", body.getJSONObject("eventInfo").getString("eventName"))

        // Tracking goes to the measure authority, so pointing only that at the refused port makes
        // the send answer Failure.
        Routes.LINKEDIN_MEASURE_AUTHORITY = "localhost:1"
        assertTrue(onLooper { tracking.send(event) } is ResultWrapper.Failure)
    }

    @Test
    fun `tracking over HttpURLConnection to an unreachable host answers Failure`() {
        // Set before start because the component picks its network service during initialization,
        // as the next line checks.
        LinkedInAudienceNetworkConfig.httpURLConnectionEnabled = true
        val component = start()
        assertTrue(component.networkService() is HttpURLConnectionServiceImpl)
        Routes.LINKEDIN_MEASURE_AUTHORITY = "localhost:1"
        val event = TrackingEventWrapper(AdClick("ad-1"), AdClick.serializer(), EventInfo("click", 5))
        assertTrue(onLooper(5_000) { component.trackingService().send(event) } is ResultWrapper.Failure)
    }

    @Test
    fun `HttpURLConnection service executes with interceptors and fetches`() {
        val component = start()
        // Here the flag is set after start, so the component keeps the service it already has, and
        // a separate HttpURLConnection service is built by hand.
        LinkedInAudienceNetworkConfig.httpURLConnectionEnabled = true
        val service = NetworkServiceProvider.createNetworkService(
            context, Gson(), Dispatchers.Default, Dispatchers.Main, Dispatchers.IO
        ) as HttpURLConnectionServiceImpl
        // The hand-built service gets its dependencies injected before initialize: the core's
        // exception handler, logger, telemetry and clock, plus a fresh Mutex.
        NetworkServiceProvider.inject(
            service, component.liUncaughtExceptionHandler(), component.logcatLogger(),
            component.telemetryService(), Mutex(), component.clock()
        )
        var initialized: Boolean? = null
        // initialize reports through a callback, which is captured here and awaited before any
        // request is made.
        service.initialize { initialized = it }
        assertTrue(awaitMain { initialized == true } && service.isInitialized())
        exercise(service, component)

        // Query values travel encoded, and a body over several lines comes back as sent.
        val generated = HttpRequestGenerator.generate(
            httpMethod = HttpRequest.Method.GET, requestPath = "/event", queryParameters = mapOf("q" to "a&b=c #%"),
            liUncaughtExceptionHandler = component.liUncaughtExceptionHandler()
        )
        // &, =, space, # and % are percent-encoded in the query, so parsing the URL gives back the
        // raw value.
        assertEquals("a&b=c #%", Uri.parse(generated.url).getQueryParameter("q"))
        val form = HttpRequestGenerator.generate(
            httpMethod = HttpRequest.Method.POST, requestPath = "/event", requestContentType = "application/x-www-form-urlencoded",
            bodyParameters = mapOf("q" to "a&b=c"), liUncaughtExceptionHandler = component.liUncaughtExceptionHandler()
        )
        // A form body encodes & as %26 and = as %3D, so "a&b=c" becomes "q=a%26b%3Dc".
        assertEquals("q=a%26b%3Dc", form.body!!.contentBlock())
        val fetched = onLooper {
            service.fetchSuspend(
                HttpRequest.Method.POST, "https://${server.authority()}/event", mapOf("q" to "a&b=c"), null,
                ContentType.APPLICATION_JSON, "{}", String::class.java, isAuthRequest = true
            )
        }
        assertEquals(LanStandInServer.ACCEPTED, fetched.body)
        // The query map of fetchSuspend travels in the URL with the same encoding, as the server's
        // recorded query shows.
        assertEquals("q=a%26b%3Dc", received("/event").last().query)
        val refused = onLooper {
            service.fetchSuspend(
                HttpRequest.Method.GET, "https://localhost:1/event", null, null, ContentType.APPLICATION_JSON,
                null, String::class.java, isAuthRequest = false
            )
        }
        // A refused connection gives statusCode -1 rather than an exception.
        assertEquals(-1, refused.statusCode)
        service.shutdown()
        // The test waits for isInitialized to turn false rather than checking right after
        // shutdown.
        assertTrue(awaitMain { !service.isInitialized() })
    }

    @Test
    fun `Volley service executes with interceptors and keeps its cache`() {
        val component = start()
        // With the flag off, the component's own service is the Volley implementation.
        val service = component.networkService() as VolleyNetworkServiceImpl
        exercise(service, component)

        // Puts a Timestamp under key "t" with its serializer; reading it back takes the same
        // serializer.
        service.putDataModelInCache("t", Timestamp.serializer(), Timestamp(5, "UTC"), null)
        assertEquals(Timestamp(5, "UTC"), service.getCachedDataModel("t", Timestamp.serializer()))
        // remove answers true only when something was stored; a second call answers false, and a
        // later read gives null.
        assertTrue(service.removeDataFromCache("t"))
        assertFalse(service.removeDataFromCache("t"))
        assertNull(service.getCachedDataModel("t", Timestamp.serializer()))
    }

    @Test
    fun `a Volley service initialized for shutdown sends nothing`() {
        // Shutting down the network service takes the whole core down, as the wait on
        // isInitialized shows.
        start().networkService().shutdown()
        assertTrue(awaitMain { !CoreServiceProvider.isInitialized() })
        // The shutdown-only start answers true and puts a component back in place, whose network
        // service is used next.
        assertTrue(onLooper { CoreServiceProvider.initializeForShutdown(context, Dispatchers.Default) })
        val before = server.received.size
        execute(CoreServiceProvider.coreComponent!!.networkService(), null, JSONObject::class.java, answered = false)
        Thread.sleep(500)
        // The extra 500 ms confirms nothing reached the server late either.
        assertEquals(before, server.received.size)
    }

    @Test
    fun `the retry policy retries server errors only, and reports the retry limit`() {
        // Collects what the policy reports, in place of the core's telemetry.
        val reported = mutableListOf<TelemetryEvent>()
        val telemetry = object : TelemetryService {
            override fun reportEvent(event: TelemetryEvent, forceSend: Boolean) { reported += event }
            override fun forceSendEvents() = Unit
            override fun shutdown() = Unit
        }
        // A VolleyError carrying a NetworkResponse with the given status and an empty body.
        fun error(code: Int) = VolleyError(NetworkResponse(code, ByteArray(0), false, 0, emptyList()))
        // At most two retries: each retry call either returns and counts one, or throws the error
        // back.
        val policy = VolleyRetryPolicy(maxNumRetries = 2, telemetryService = telemetry)
        // None of these codes is retried: client errors, success, not-modified, and 509, which
        // shows the retried set is not simply every 5xx code.
        for (code in listOf(400, 401, 403, 404, 413, 509, 200, 304)) {
            assertThrows(VolleyError::class.java) { policy.retry(error(code)) }
        }
        // An error with no response, like this timeout, is not retried either, and the count stays
        // 0.
        assertThrows(VolleyError::class.java) { policy.retry(VolleyError("timeout")) }
        assertEquals(0, policy.currentRetryCount)
        // 500 and 429 are both retried, which brings the count up to the limit of 2.
        policy.retry(error(500))
        policy.retry(error(429))
        assertEquals(2, policy.currentRetryCount)
        // A third retriable error beyond the limit throws and reports exactly one retry-limit
        // telemetry event.
        assertThrows(VolleyError::class.java) { policy.retry(error(503)) }
        assertEquals(TelemetryEventType.NETWORK_REQUEST_RETRY_LIMIT_REACHED, reported.single().eventType)
        // After the two retries, currentTimeout no longer equals 2500.
        assertNotEquals(2500, policy.currentTimeout)
    }
}
