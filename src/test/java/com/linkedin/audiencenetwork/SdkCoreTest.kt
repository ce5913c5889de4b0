/*
 * Robolectric tests that start the SDK core through initializeProvider and then check, through the
 * CoreComponent it leaves behind, the key-value store, the WorkManager scheduling helpers, the
 * data and timestamp types and the client JSON. Each test that needs the core calls start first,
 * which runs initialization through onLooper and fails unless it answers true. RecordingWorker
 * counts its runs in a companion field, which the worker test resets before scheduling and reads
 * once the work has finished. The store tests write and read back inside one runBlocking block, so
 * values kept in files are still on disk for the later reads and removals.
 */
package com.linkedin.audiencenetwork

import testsupport.awaitMain
import testsupport.onLooper
import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.linkedin.audiencenetwork.core.ServiceProviderUtils.initializeForShutdown
import com.linkedin.audiencenetwork.core.ServiceProviderUtils.initializeProvider
import com.linkedin.audiencenetwork.core.Timestamp
import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.data.DataModelBuilder
import com.linkedin.audiencenetwork.core.data.DataValue
import com.linkedin.audiencenetwork.core.data.ListDataBuilder
import com.linkedin.audiencenetwork.core.internal.CoreServiceProvider
import com.linkedin.audiencenetwork.core.internal.bindings.CoreComponent
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.work.CustomizedWorker
import com.linkedin.audiencenetwork.core.work.LinkedInAudienceNetworkWorker
import com.linkedin.audiencenetwork.core.work.LinkedInAudienceNetworkWorker.Companion.cancelWork
import com.linkedin.audiencenetwork.core.work.LinkedInAudienceNetworkWorker.Companion.scheduleWork
import java.io.ByteArrayInputStream
import java.util.concurrent.TimeUnit
import javax.inject.Provider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A CustomizedWorker whose doWork only raises the shared counter and succeeds, so the test can see
 * how many times WorkManager actually ran it.
 */
class RecordingWorker(appContext: Context, workerParams: WorkerParameters) :
    CustomizedWorker<Unit>(appContext, workerParams) {
    override suspend fun doWork(): ListenableWorker.Result {
        runs++
        return ListenableWorker.Result.success()
    }

    companion object {
        /**
         * Volatile because doWork runs on a worker thread while the test thread resets and reads
         * the count.
         */
        @Volatile
        var runs = 0
    }
}

@RunWith(RobolectricTestRunner::class)
class SdkCoreTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Starts the core with fixed client settings and returns its component; graceful sets
     * handleSdkCrashesGracefully, which decides whether a failed file read answers null or throws,
     * as the strict-store test shows.
     */
    private fun start(graceful: Boolean = true): CoreComponent {
        val started = onLooper {
            CoreServiceProvider.initializeProvider(
                appContext = context,
                clientVersion = "4.1.1",
                clientApiKey = "test-key",
                customNetworkServiceImpl = null,
                defaultCoroutineContext = Dispatchers.Default,
                mainCoroutineContext = Dispatchers.Main,
                ioCoroutineContext = Dispatchers.IO,
                logcatLoggingLevel = LogcatLoggingLevel.DEBUG,
                handleSdkCrashesGracefully = graceful,
                prefixTag = null
            )
        }
        assertTrue(started)
        // Unwrapped with !! so a component still null after a true answer fails the test at once.
        return CoreServiceProvider.coreComponent!!
    }

    @Test
    fun `initializeProvider starts the core and its services answer`() {
        val component = start()
        assertTrue(CoreServiceProvider.isInitialized())
        assertNotNull(CoreServiceProvider.getService())
        assertTrue(component.networkService().isInitialized())
        // The client application id reported by the component is the host app's package name.
        assertEquals(context.packageName, component.clientApplicationId())
        assertEquals(component.keyValueStore(), component.keyValueStore())
        // Already initialized: initializeForShutdown answers true and leaves the shutdown flag off.
        assertTrue(onLooper { CoreServiceProvider.initializeForShutdown(context, Dispatchers.Default) })
        // The default given to getBoolean is true, so this passes only if the flag was written as
        // false, not if it is merely absent.
        assertFalse(
            context.getSharedPreferences("init_for_shutdown_shared_preferences", Context.MODE_PRIVATE)
                .getBoolean("initialization_for_shutdown", true)
        )
    }

    @Test
    fun `values of each kind round-trip through the key-value store, large ones through files`() {
        val store = start().keyValueStore()
        // 2 * 1024 * 1024 = 2,097,152 bytes, the size the store is expected to keep in a file; the
        // modulo makes the content vary, so a shifted or truncated read would not compare equal.
        val large = ByteArray(2 * 1024 * 1024) { (it % 251).toByte() }
        // The JSON counterpart: one string of 2,097,152 'x' characters, so its serialised form is
        // larger still.
        val largeJson = JSONObject().put("blob", "x".repeat(2 * 1024 * 1024))
        runBlocking {
            assertTrue(store.put("s", "text"))
            assertTrue(store.put("b", true))
            assertTrue(store.put("i", 42))
            // 42 shl 40 is 42 × 1,099,511,627,776 = 46,179,488,366,592, far past Int range, so
            // this checks that a long comes back whole.
            assertTrue(store.put("l", 42L shl 40))
            assertTrue(store.put("f", 1.5f))
            // A set needs its element class; String is accepted here, while the next test shows an
            // Int set being refused.
            assertTrue(store.put("set", setOf("a", "b"), String::class))
            assertTrue(store.put("json", JSONObject().put("k", "v")))
            assertTrue(store.put("bytes", byteArrayOf(0, -1, 7)))
            // Two kinds of stream: a plain ByteArrayInputStream and a buffered one marked with
            // Int.MAX_VALUE as read limit; each must come back in full.
            assertTrue(store.put("stream", ByteArrayInputStream("streamed".toByteArray())))
            assertTrue(store.put("buffered", "buffered".byteInputStream().buffered().apply { mark(Int.MAX_VALUE) }))
            // A DataModel value, read back by its class and compared by equality.
            assertTrue(store.put("model", Timestamp(5L, "UTC")))
            assertTrue(store.put("largeBytes", large))
            assertTrue(store.put("largeJson", largeJson))
            assertTrue(store.put("largeStream", ByteArrayInputStream(large)))

            assertEquals("text", store.getString("s"))
            assertEquals(true, store.getBoolean("b"))
            assertEquals(42, store.getInt("i"))
            assertEquals(42L shl 40, store.getLong("l"))
            assertEquals(1.5f, store.getFloat("f"))
            assertEquals(setOf("a", "b"), store.getSet("set", String::class))
            assertEquals("v", store.getJSONObject("json")!!.getString("k"))
            assertArrayEquals(byteArrayOf(0, -1, 7), store.getByteArray("bytes"))
            assertEquals("streamed", store.getInputStream("stream")!!.readBytes().decodeToString())
            assertEquals("buffered", store.getInputStream("buffered")!!.readBytes().decodeToString())
            assertEquals(Timestamp(5L, "UTC"), store.getDataModel("model", Timestamp::class))
            assertArrayEquals(large, store.getByteArray("largeBytes"))
            assertEquals(largeJson.getString("blob"), store.getJSONObject("largeJson")!!.getString("blob"))
            assertArrayEquals(large, store.getInputStream("largeStream")!!.readBytes())

            // A value of another type under the key reads as absent; a new value replaces a file.
            assertNull(store.getInt("s"))
            assertTrue(store.put("largeBytes", byteArrayOf(1)))
            // Reading back the one-byte array shows the earlier 2 MB file no longer answers this
            // key.
            assertArrayEquals(byteArrayOf(1), store.getByteArray("largeBytes"))

            assertTrue(store.remove("s"))
            assertFalse(store.contains("s"))
            // A second remove of the same key answers false, so remove reports whether anything
            // was there.
            assertFalse(store.remove("s"))
            // clear empties small and file-backed values alike: the long and the 2 MB JSON both
            // read as null afterwards.
            assertTrue(store.clear())
            assertNull(store.getLong("l"))
            assertNull(store.getJSONObject("largeJson"))
        }
    }

    @Test
    fun `a type the stores cannot hold is refused, and a failed file read throws when crashes are not handled gracefully`() {
        val store = start().keyValueStore()
        runBlocking {
            // An Int set is refused with false rather than an exception.
            assertFalse(store.put("ints", setOf(1, 2), Int::class))
            assertTrue(store.put("blob", ByteArray(2 * 1024 * 1024)))
            // A byte blob asked for as JSON cannot be parsed; with graceful handling the read
            // answers null.
            assertNull(store.getJSONObject("blob"))
        }
        // Starting again with graceful off gives a store that still finds "blob", because its file
        // stays on disk across the restart.
        val strict = start(graceful = false).keyValueStore()
        // The same failed parse now comes out of runBlocking as IllegalStateException.
        assertThrows(IllegalStateException::class.java) { runBlocking { strict.getJSONObject("blob") } }
    }

    @Test
    fun `a large value under a dotted key is found, removed, and gone from disk`() {
        val store = start().keyValueStore()
        // Searches all of filesDir for a file whose name starts with the key, so it finds the
        // value's file whatever folder or suffix the store uses.
        fun onDisk() = context.filesDir.walk().any { it.name.startsWith("user.avatar") }
        runBlocking {
            assertTrue(store.put("user.avatar", ByteArray(2 * 1024 * 1024)))
            assertTrue(store.contains("user.avatar") && onDisk())
            assertTrue(store.remove("user.avatar"))
            // After remove, neither the store nor the file system still holds the value.
            assertFalse(store.contains("user.avatar") || onDisk())
        }
    }

    @Test
    fun `a scheduled worker runs through LinkedInAudienceNetworkWorker and cancelWork stops one`() {
        val component = start()
        // Wraps the component's WorkManager in a javax.inject Provider, the receiver that
        // scheduleWork and cancelWork are called on.
        val workManager = Provider<WorkManager> { component.workManager() }
        val logger = component.logcatLogger()
        val handler = component.liUncaughtExceptionHandler()
        // Reset because the counter is a companion field that outlives any single test.
        RecordingWorker.runs = 0
        // The request is built for LinkedInAudienceNetworkWorker while the type argument names
        // RecordingWorker; the run count below shows that RecordingWorker's doWork is what
        // executes. The result is a flow of WorkInfo, and a null result would mean the work was
        // refused.
        val flow = workManager.scheduleWork<RecordingWorker>(
            OneTimeWorkRequest.Builder(LinkedInAudienceNetworkWorker::class.java),
            ExistingWorkPolicy.REPLACE, logger, handler
        )!!
        // Collects WorkInfo updates until a finished state arrives, giving up after 15 seconds so
        // a stalled queue fails the test instead of hanging it.
        val done = onLooper { withTimeout(15_000) { flow.first { it.state.isFinished } } }
        assertEquals(WorkInfo.State.SUCCEEDED, done.state)
        assertEquals(1, RecordingWorker.runs)

        // A one-hour initial delay keeps this work pending, so the only way it can finish is by
        // being cancelled.
        val delayed = workManager.scheduleWork<RecordingWorker>(
            OneTimeWorkRequest.Builder(LinkedInAudienceNetworkWorker::class.java).setInitialDelay(1, TimeUnit.HOURS),
            ExistingWorkPolicy.REPLACE, logger, handler
        )!!
        // Cancels by the worker type argument, not through the returned flow or a request id.
        workManager.cancelWork<RecordingWorker>(logger)
        assertEquals(WorkInfo.State.CANCELLED, onLooper { withTimeout(15_000) { delayed.first { it.state.isFinished } } }.state)
        // Still 1: the cancelled work never reached doWork.
        assertEquals(1, RecordingWorker.runs)

        // The guard: work built for another worker class is not scheduled.
        assertNull(
            workManager.scheduleWork<RecordingWorker>(
                OneTimeWorkRequest.Builder(OtherWorker::class.java), ExistingWorkPolicy.REPLACE, logger, handler
            )
        )
    }

    /**
     * A plain Worker, used only to build a request for a class other than
     * LinkedInAudienceNetworkWorker.
     */
    class OtherWorker(context: Context, params: WorkerParameters) : androidx.work.Worker(context, params) {
        override fun doWork() = Result.success()
    }

    @Test
    fun `data values compare by value, lists element by element, latest by time`() {
        val t1 = Timestamp(100, "UTC")
        val t2 = Timestamp(300, "UTC")
        // Equality ignores the timestamp: value 1 at time 100 equals value 1 at time 300.
        assertEquals(DataValue.IntValue(1, t1), DataValue.IntValue(1, t2))
        // The wrapper class matters too, so an IntValue and a LongValue that both hold 1 differ.
        assertNotEquals(DataValue.IntValue(1, t1), DataValue.LongValue(1, t1))
        val list = DataValue.ListIntValue(listOf(DataValue.IntValue(1, t2), DataValue.IntValue(2, t1)))
        val same = DataValue.ListIntValue(listOf(DataValue.IntValue(1, t1), DataValue.IntValue(2, t2)))
        // Lists compare element by element on value, so the swapped timestamps still give equal
        // lists with equal hash codes.
        assertEquals(list, same)
        assertEquals(list.hashCode(), same.hashCode())
        assertNotEquals(list, DataValue.ListIntValue(listOf(DataValue.IntValue(9, t1), DataValue.IntValue(2, t2))))
        // A shorter list differs, and so does a null list, even when the values present match.
        assertNotEquals(list, DataValue.ListIntValue(listOf(DataValue.IntValue(2, t1))))
        assertNotEquals(list, DataValue.ListIntValue(null))
        assertEquals(DataValue.ListStringValue(emptyList()), DataValue.ListStringValue(emptyList()))
        // Two null lists compare equal, as do two empty ones.
        assertEquals(DataValue.ListIntValue(null), DataValue.ListIntValue(null))
        // latest picks the element with the largest time: value 1 at 300 beats value 2 at 100,
        // whatever their positions; an empty list has no latest.
        assertEquals(1, list.latest!!.value)
        assertNull(DataValue.ListStringValue(emptyList()).latest)
    }

    @Test
    fun `timestamps compare, shift and convert to local time`() {
        // 1,000,000 ms of epoch time, tagged with a fixed offset of two hours.
        val t = Timestamp(1_000_000, "GMT+02:00")
        // The difference uses the stored millis: |1,000,000 − 1,000,500| = 500.
        assertEquals(500, t.getAbsoluteDifferenceInMillis(Timestamp(1_000_500)))
        assertTrue((t + 1).isGreaterThan(t))
        assertTrue((t - 1).isLessThan(t))
        assertTrue(t.isGreaterThanOrEqualsTo(t) && t.isLessThanOrEqualsTo(t))
        // Adding millis keeps the time zone of the left operand.
        assertEquals("GMT+02:00", (t + 5).timeZone)
        // toLocal adds the zone's offset: 1,000,000 + 2 × 3,600,000 = 8,200,000.
        assertEquals(8_200_000, t.toLocal())
        // An unrecognised zone id adds nothing, as if the offset were zero.
        assertEquals(1_000_000, Timestamp(1_000_000, "Not/AZone").toLocal())
    }

    @Test
    fun `ListDataBuilder reads typed lists and refuses wrong types`() {
        // Whole numbers in the array are widened, so 3 comes back as 3.0f next to 1.5f.
        assertEquals(listOf(3.0f, 1.5f), ListDataBuilder.get<Float>(JSONArray("[3, 1.5]")))
        assertEquals(listOf("a"), ListDataBuilder.get<String>(JSONArray("[\"a\"]")))
        // A null array reads as an empty list rather than an error.
        assertEquals(emptyList<Int>(), ListDataBuilder.get<Int>(null))
        // Asking for Long throws JSONException even though 1 is a valid integer.
        assertThrows(JSONException::class.java) { ListDataBuilder.get<Long>(JSONArray("[1]")) }
        // Asking for AccessToken from an empty object without a builder also throws.
        assertThrows(JSONException::class.java) { ListDataBuilder.get<AccessToken>(JSONArray("[{}]")) }
        // A builder whose JSONObject overload reads the "t" field into a Timestamp; its other
        // overloads answer null.
        val builder = object : DataModelBuilder {
            override fun build(response: JSONObject): DataModel = Timestamp(response.getLong("t"))
            override fun build(response: JSONArray): DataModel? = null
            override suspend fun build(): DataModel? = null
            override suspend fun buildWithRestLiEncoding(): String? = null
        }
        // With a builder, each object element goes through build(JSONObject), so {"t":7} becomes
        // Timestamp(7).
        assertEquals(listOf(Timestamp(7)), ListDataBuilder.get<Timestamp>(JSONArray("[{\"t\":7}]"), builder))
    }

    @Test
    fun `the client JSON carries the session id, the device and the publisher`() {
        val component = start()
        // Parses the string the data provider builds, so the checks apply to the JSON text itself
        // and not to an object model.
        val client = JSONObject(component.lanSdkDataProvider().getLanSdkClientInJSONFormat())
        assertEquals(component.authenticationService().getClientSessionUUID(), client.getString("id"))
        assertEquals(client.getString("id"), component.authenticationService().getClientSessionUUID())
        val device = client.getJSONObject("device")
        assertEquals("ANDROID", device.getString("clientType"))
        assertEquals("Android OS", device.getString("osName"))
        assertEquals("35", device.getString("osVersion"))
        val publisher = client.getJSONObject("sdkPublisher").getJSONObject("mobilePublisher")
        assertEquals(context.packageName, publisher.getString("appId"))
        // appVersion echoes the clientVersion passed in start.
        assertEquals("4.1.1", publisher.getString("appVersion"))
        assertEquals("0.0.6", publisher.getString("sdkVersion"))
    }
}
