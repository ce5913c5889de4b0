/*
 * Drives the app's real startup inside a JVM test. It copies one property into the app's
 * remote-config property, resolves the launcher activity from the package manager, sets up the
 * manifest's content providers, and then builds and resumes that activity. After one snapshot it
 * advances the paused main looper in 100 ms steps while real time passes too, then takes a second
 * snapshot. Each snapshot walks the view tree twice, once to print it and once to paint it, and
 * both walks skip views that are not VISIBLE together with their children.
 */
package com.valnonix.mind

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric, its host here: launches the manifest's launcher activity with
 * BaseApplication, runs the splash and ad flows with the stand-ins for some seconds, prints the views
 * on screen at the start and after those seconds, and writes them to target/screen-start.png and
 * target/screen.png (each view drawn as its box, background colour and text).
 * Run: mvn -B -ntp test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    @Suppress("UNCHECKED_CAST")
    fun start() {
        // Copies -DtpnNativeAds, or "true" when it is unset, into remoteconfig.tpnNativeAds before
        // any of the app's code runs.
        System.setProperty("remoteconfig.tpnNativeAds", System.getProperty("tpnNativeAds", "true"))
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: error("no launcher activity in the manifest")
        println("Application: ${context.javaClass.name}; launcher: ${intent.component?.className}")
        // Android starts the manifest's content providers (here androidx.startup's, which starts the
        // process lifecycle); Robolectric leaves that to its caller.
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers
            ?.forEach { Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority) }
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            .setup().get()
        snapshot(activity, "at start", File("target/screen-start.png"))
        val seconds = System.getProperty("seconds", "1.5").toDouble()
        // With the default 1.5 s this makes 15 steps; the count is truncated, so 0.25 s gives 2
        // steps, which is 0.2 s.
        repeat((seconds * 10).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Real time passes alongside the looper's clock, so work on other threads keeps
            // roughly in step with the main thread's timers.
            Thread.sleep(100)
        }
        snapshot(activity, "after $seconds s", File("target/screen.png"))
    }

    private fun snapshot(activity: Activity, label: String, png: File) {
        println("== Views on screen $label")
        val root = activity.window.decorView
        printTree(root, "")
        ImageIO.write(render(root), "png", png)
        println("Screen written to ${png.absolutePath}")
    }

    /**
     * Ids of zero or below have no entry. An id that is not a resource makes getResourceEntryName
     * throw, which gives an empty name.
     */
    private fun name(view: View) =
        if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""

    private fun printTree(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val extra = when (view) {
            is WebView -> " url=${shadowOf(view).lastLoadedUrl}"
            is TextView -> " text=\"${view.text}\""
            else -> ""
        }
        println("$indent${view.javaClass.simpleName} ${name(view)} [${view.left},${view.top} ${view.width}x${view.height}]$extra")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTree(view.getChildAt(i), "$indent  ")
    }

    private fun render(root: View): BufferedImage {
        // BufferedImage rejects a zero width or height, so a view that has not been laid out still
        // gives a 1x1 image.
        val image = BufferedImage(maxOf(root.width, 1), maxOf(root.height, 1), BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        fun draw(view: View, x: Int, y: Int) {
            if (view.visibility != View.VISIBLE) return
            (view.background as? ColorDrawable)?.let { g.color = Color(it.color, true); g.fillRect(x, y, view.width, view.height) }
            if (view is TextView && view.text.isNotEmpty()) {
                g.color = Color(view.currentTextColor, true)
                g.font = g.font.deriveFont(view.textSize)
                // drawString places the baseline at y, so adding the text size puts the first line
                // roughly below the top padding.
                g.drawString(view.text.toString(), x + view.paddingLeft, y + view.paddingTop + view.textSize.toInt())
            }
            g.color = Color.GRAY
            // drawRect covers width + 1 pixels, hence the - 1.
            g.drawRect(x, y, view.width - 1, view.height - 1)
            if (view is ViewGroup) for (i in 0 until view.childCount) {
                val child = view.getChildAt(i)
                // left and top are relative to the parent, so adding them to the parent's origin
                // gives the child's place in the image; scroll and translation are not applied.
                draw(child, x + child.left, y + child.top)
            }
        }
        draw(root, 0, 0)
        g.dispose()
        return image
    }
}
