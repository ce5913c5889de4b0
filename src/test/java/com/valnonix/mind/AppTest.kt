/*
 * Robolectric tests drive the game activity through its WebView client, back-key handling, debug
 * toggle, JavaScript bridge, tracker logs and zip extraction, asserting on the shadows' recorded
 * state. The top-level helpers launch the activity, reach its WebView and the bridge object
 * registered as "webNativeBridge", and gather the log messages under the "SolarEngine" tag.
 * Results that the activity posts to the main looper are waited for with awaitMain, which idles
 * the looper until a condition holds or a timeout passes. For that reason, a check on an
 * asynchronous answer follows the call that triggers it rather than being read at once.
 */
package com.valnonix.mind

import android.content.Context
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.widget.FrameLayout
import app.R
import com.valnonix.mind.utils.ChannelUtils
import com.valnonix.mind.utils.ZipUtil
import com.valnonix.mind.webview.CommonWebView
import com.valnonix.mind.webview.WebEvent
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import testsupport.awaitMain

/**
 * Sibling resources are addressed by replacing "index.html" in this URL, so they share its host
 * and folder.
 */
const val GAME_URL = "https://game.example/apk-games/Ragdoll-Drop/index.html"

/**
 * setup() runs create, start, postCreate, resume and visible in order, so a test gets a resumed,
 * visible activity.
 */
fun launchGame(): ActivityController<WebviewActivity> = Robolectric.buildActivity(WebviewActivity::class.java).setup()

val WebviewActivity.webView: CommonWebView get() = findViewById(R.id.webView)
/**
 * The cast fails the test with an exception if the WebView has no interface registered under that
 * name.
 */
val WebviewActivity.bridge: WebEvent get() = shadowOf(webView).getJavascriptInterface("webNativeBridge") as WebEvent
fun WebviewActivity.splashGone() = findViewById<View>(R.id.splash_view).visibility == View.GONE
/**
 * All messages are joined with newlines, so a contains check or a Regex count covers every logged
 * line at once.
 */
fun trackerLogs() = ShadowLog.getLogsForTag("SolarEngine").joinToString("\n") { it.msg }

@RunWith(RobolectricTestRunner::class)
class AppTest {

    /**
     * Only the URL and the main-frame flag vary; the default of true matters to onReceivedError,
     * which treats main-frame and sub-resource failures differently.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun `the game screen loads the game URL and answers its files from the unpacked package`() {
        // The splash is checked before the main looper first runs, since its 1 s timeout runs on
        // the wall clock and a slow start may already have ended it.
        val controller = Robolectric.buildActivity(WebviewActivity::class.java).create()
        assertEquals(View.VISIBLE, controller.get().findViewById<View>(R.id.splash_view).visibility)
        // Only create() has run so far, so the remaining lifecycle steps are done here by hand.
        val activity = controller.start().postCreate(null).resume().visible().get()
        val webView = activity.webView
        assertEquals(GAME_URL, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        val client = shadowOf(webView).webViewClient
        // The !! asserts that the page is served from the package; interception answers null for
        // anything it does not serve.
        val page = client.shouldInterceptRequest(webView, request(GAME_URL))!!
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.readBytes().decodeToString().contains("Ragdoll Drop"))
        assertEquals("application/javascript", client.shouldInterceptRequest(webView, request(GAME_URL.replace("index.html", "game.js")))!!.mimeType)
        // Each null case falls through to the network: a file absent from the package, a path that
        // climbs out of the game folder with "../", and the same path on another host.
        assertNull(client.shouldInterceptRequest(webView, request(GAME_URL.replace("index.html", "missing.js"))))
        assertNull(client.shouldInterceptRequest(webView, request(GAME_URL.replace("index.html", "../../secret"))))
        assertNull(client.shouldInterceptRequest(webView, request("https://other.example/apk-games/Ragdoll-Drop/index.html")))

        // A link to another site opens outside the app, never in the WebView that carries the bridge.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/page")))
        // The WebView's last URL is unchanged, which shows the foreign link was not loaded in it
        // but handed to an activity intent.
        assertEquals(GAME_URL, shadowOf(webView).lastLoadedUrl)
        assertEquals("https://other.example/page", shadowOf(activity).nextStartedActivity.dataString)
        // A same-site page is also overridden, but the client loads it into this WebView itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(GAME_URL.replace("index.html", "level.html"))))
        assertEquals(GAME_URL.replace("index.html", "level.html"), shadowOf(webView).lastLoadedUrl)

        // A failed load of the game page itself shows the loading view, whose tap reloads the game only while online.
        val loading = activity.findViewById<View>(R.id.loadingView)
        // A failed sub-resource (mainFrame = false) leaves the loading view hidden.
        client.onReceivedError(webView, request(GAME_URL.replace("index.html", "game.js"), mainFrame = false), null)
        assertEquals(View.GONE, loading.visibility)
        client.onReceivedError(webView, request(GAME_URL), null)
        assertEquals(View.VISIBLE, loading.visibility)
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The current network is kept so that it can be restored after the offline tap.
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // Loading a blank page first makes any reload of the game show up as a change in
        // lastLoadedUrl.
        webView.loadUrl("about:blank")
        loading.performClick()
        assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)
        shadowOf(connectivity).setActiveNetworkInfo(network)
        loading.performClick()
        assertEquals(GAME_URL, shadowOf(webView).lastLoadedUrl)
        client.onPageStarted(webView, GAME_URL, null)
        assertEquals(View.GONE, loading.visibility)
    }

    /** The back key as the window hands it on: down, then up while the down is tracked. */
    private fun pressBack(activity: WebviewActivity) {
        val down = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, down)
        // The activity's onKeyDown sets FLAG_START_TRACKING on the event only if it calls
        // startTracking, so the up event is sent only then, carrying FLAG_TRACKING as the
        // framework would.
        if (down.flags and KeyEvent.FLAG_START_TRACKING != 0) {
            val up = KeyEvent.changeFlags(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK), KeyEvent.FLAG_TRACKING)
            activity.onKeyUp(KeyEvent.KEYCODE_BACK, up)
        }
    }

    @Test
    fun `back goes back in foreign pages, asks twice on the game page, then exits`() {
        val activity = launchGame().get()
        val webView = shadowOf(activity.webView)
        webView.pushEntryToHistory(GAME_URL)
        webView.pushEntryToHistory("https://other.example/page")
        pressBack(activity)
        // With a foreign page on top of the history, back calls goBack once instead of finishing.
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.isFinishing)

        webView.pushEntryToHistory(GAME_URL)
        // This advances the main looper clock by 3 s, so delayed tasks posted since launch, such
        // as the splash timeout, have run before back is judged on the game page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        pressBack(activity)
        // On the game page, the first back only shows this toast, and the second finishes the
        // activity.
        assertEquals(activity.getString(R.string.string6), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        pressBack(activity)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun `back is held while a native ad fills its container and goes first to a page that asked for it`() {
        val activity = launchGame().get()
        val container = activity.findViewById<FrameLayout>(R.id.nativeContainer)
        // Any child in the native container holds the back press, so the activity keeps running.
        container.addView(View(activity))
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        // The container is emptied so that the later back presses are not held by it.
        container.removeAllViews()

        // Registration answers "{}" on success; the callback is then evaluated on the main looper,
        // which is why the check waits with awaitMain.
        assertEquals("{}", activity.bridge.registerEventCallback("{\"eventName\":\"event_back_press\",\"callBack\":\"onBack\"}"))
        activity.onBackPressed()
        assertTrue(awaitMain { shadowOf(activity.webView).lastEvaluatedJavascript == "onBack()" })
        assertFalse(activity.isFinishing)

        // With the callback unregistered, back falls to its default and finishes the activity.
        activity.bridge.unregisterEventCallback("{\"eventName\":\"event_back_press\",\"callBack\":\"onBack\"}")
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun `three taps on the splash toggle flip debug mode`() {
        val activity = launchGame().get()
        val toggle = activity.findViewById<View>(R.id.debugToggle)
        // Debug mode is compared against the value read here, because its state can outlive a
        // single test.
        val before = ChannelUtils.isDebugMode()
        // Two taps leave the mode as it was, and the third flips it; three more taps restore the
        // starting value.
        repeat(2) { toggle.performClick() }
        assertEquals(before, ChannelUtils.isDebugMode())
        toggle.performClick()
        assertEquals(!before, ChannelUtils.isDebugMode())
        assertEquals(if (before) "Debug mode disabled" else "Debug mode enabled", ShadowToast.getTextOfLatestToast())
        repeat(3) { toggle.performClick() }
        assertEquals(before, ChannelUtils.isDebugMode())
    }

    @Test
    fun `the page's bridge calls answer and events reach the page's callbacks`() {
        val activity = launchGame().get()
        val bridge = activity.bridge
        val webView = activity.webView
        assertEquals("4.1.1", JSONObject(bridge.getBaseParams()).getString("version_name"))
        assertTrue(bridge.isFeatureSupported("ad_reward"))
        assertFalse(bridge.isFeatureSupported("ad_banner"))
        // Unknown or unsupported ad types answer "ERROR" rather than "{}".
        assertEquals("ERROR", bridge.loadAd("ad_unknown", "p1"))
        assertEquals("ERROR", bridge.showAd("ad_banner", "s1"))
        assertFalse(bridge.isAdAlready("ad_unknown"))
        assertEquals("{}", bridge.loadAd("ad_reward", "p1"))
        // loadAd answers "{}" at once, but readiness arrives later on the main looper.
        assertTrue(awaitMain { bridge.isAdAlready("ad_reward") })
        assertFalse(bridge.isAdInCooling("ad_interstitial"))
        // A registration without eventName and callBack answers "ERROR".
        assertEquals("ERROR", bridge.registerEventCallback("{}"))
        assertEquals("{}", bridge.registerEventCallback("{\"eventName\":\"event_splash_close\",\"callBack\":\"onSplash\"}"))
        // Just after setup the splash is not yet closed; it closes once the looper runs, and the
        // registered callback is then called with no arguments.
        assertFalse(bridge.isSplashClose())
        assertTrue(awaitMain { bridge.isSplashClose() })
        assertTrue(awaitMain { shadowOf(webView).lastEvaluatedJavascript == "onSplash()" })
        assertEquals("{}", bridge.callFunc("onGame", "{\"a\":1}"))
        // The argument is passed as a quoted JSON string, so {"a":1} becomes onGame("{\"a\":1}").
        assertTrue(awaitMain { shadowOf(webView).lastEvaluatedJavascript == "onGame(\"{\\\"a\\\":1}\")" })
        assertEquals("{}", bridge.showAd("ad_reward", "s2"))
        assertTrue(awaitMain { trackerLogs().contains("onRewardAdReward") })
        // Unlike registration, unregistering with text that is not JSON still answers "{}".
        assertEquals("{}", bridge.unregisterEventCallback("not json"))
    }

    @Test
    fun `the screen, session and permission events are tracked and ads wait while paused`() {
        val controller = launchGame()
        val activity = controller.get()
        assertTrue(trackerLogs().contains("eventName=screen_view"))
        assertTrue(trackerLogs().contains("eventName=session_start"))
        activity.onRequestPermissionsResult(7, arrayOf("android.permission.CAMERA"), intArrayOf(0))
        // The request code is logged as the string "7" inside a JSON object.
        assertTrue(trackerLogs().contains("\"request_code\":\"7\""))

        val bridge = activity.bridge
        bridge.loadAd("ad_reward", "p")
        assertTrue(awaitMain { bridge.isAdAlready("ad_reward") })
        controller.pause()
        bridge.showAd("ad_reward", "s")
        // This only runs the looper for 300 ms; the condition is false, so it returns after the
        // full wait.
        awaitMain(300) { false }
        assertFalse(trackerLogs().contains("onRewardAdShow"))
        controller.resume()
        // Two session starts are counted: one from the launch and one from this resume.
        assertEquals(2, Regex("eventName=session_start").findAll(trackerLogs()).count())
        bridge.showAd("ad_reward", "s")
        assertTrue(awaitMain { trackerLogs().contains("onRewardAdShow") })
    }

    @Test
    fun `unzip keeps entries inside the target and removes MACOS folders`() {
        val dir = Files.createTempDirectory("unzip").toFile()
        // Directory entries (ending in "/") get no data, and file entries hold their own name as
        // content; naming the file by entry count keeps the two archives apart.
        fun zip(vararg entries: String): String {
            val file = File(dir, "p${entries.size}.zip")
            ZipOutputStream(file.outputStream()).use { out ->
                entries.forEach { out.putNextEntry(ZipEntry(it)); if (!it.endsWith("/")) out.write(it.toByteArray()); out.closeEntry() }
            }
            return file.path
        }
        val target = File(dir, "out")
        target.mkdirs()
        // The backslash entry is expected to unpack as nested folders a/b/c.txt, while the MACOSX
        // entries are not left in the target.
        ZipUtil.unzip(zip("game/", "game/index.html", "a\\b\\c.txt", "MACOSX/", "MACOSX/junk"), target.path)
        assertEquals("game/index.html", File(target, "game/index.html").readText())
        assertTrue(File(target, "a/b/c.txt").isFile)
        assertFalse(File(target, "MACOSX").exists())
        // An entry that climbs out of the target throws IOException, and nothing is written beside
        // the target.
        assertThrows(IOException::class.java) { ZipUtil.unzip(zip("../evil.txt", "x"), target.path) }
        assertFalse(File(dir, "evil.txt").exists())

        // An entry whose data cannot be read fails the unzip and leaves no cut-off file behind.
        val broken = File(dir, "broken.zip")
        ZipOutputStream(broken.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("level.txt"))
            // The fixed seed makes the archive the same on each run, and 200,000 random letters
            // from 'a' to 'p' compress poorly enough that bytes 2,000 to 3,999 fall inside the
            // entry's compressed data.
            val random = java.util.Random(1)
            out.write(ByteArray(200_000) { ('a' + random.nextInt(16)).code.toByte() })
            out.closeEntry()
        }
        val bytes = broken.readBytes()
        // Overwriting that range with a filler byte corrupts the deflate stream, so reading the
        // entry fails partway through.
        bytes.fill(0x55, 2_000, 4_000)
        broken.writeBytes(bytes)
        assertThrows(IOException::class.java) { ZipUtil.unzip(broken.path, target.path) }
        // No partly written level.txt remains, and the target is still a listable folder.
        assertFalse(File(target, "level.txt").exists())
        assertNotNull(target.listFiles())
    }
}
