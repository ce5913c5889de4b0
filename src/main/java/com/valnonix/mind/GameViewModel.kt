/*
 * Keeps an unpacked copy of the bundled game package in app storage and serves the game's web
 * requests from it. handleIntent must run first: it extracts the package when index.html is
 * missing and records the folder that interceptRequest reads from. attach stores a weak reference
 * to the activity so that refresh can reload its WebView.
 */
package com.valnonix.mind

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.lifecycle.ViewModel
import app.R
import com.valnonix.mind.utils.ZipUtil
import java.io.File
import java.io.FileInputStream
import java.lang.ref.WeakReference

/**
 * 游戏：从随包的游戏包解压本地副本，并用它响应游戏地址的资源请求
 */
class GameViewModel : ViewModel() {

    private var activityRef: WeakReference<Activity>? = null
    private var gameDir: File? = null

    /** 启动时准备游戏的本地副本 */
    fun handleIntent(intent: Intent?) {
        val app = BaseApplication.getApplication()
        val dir = File(app.filesDir, GAME_DIR)
        if (!File(dir, "index.html").isFile) {
            val zip = File(app.cacheDir, GAME_PACKAGE)
            // unzip is given file paths, so the asset is first copied to a cache file, which is
            // deleted after extraction.
            app.assets.open(GAME_PACKAGE).use { input -> zip.outputStream().use { input.copyTo(it) } }
            dir.mkdirs()
            ZipUtil.unzip(zip.path, dir.path)
            zip.delete()
        }
        gameDir = dir
    }

    fun attach(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    /** 重新加载游戏 */
    fun refresh() {
        // Does nothing once the activity has been collected or if it has no view with that id.
        activityRef?.get()?.findViewById<WebView>(R.id.webView)?.reload()
    }

    /** 游戏地址下的文件由本地副本响应，其他请求返回 null */
    fun interceptRequest(uri: Uri?): WebResourceResponse? {
        val root = gameDir ?: return null
        if (uri == null || uri.host != GAME_HOST) return null
        val path = uri.path?.takeIf { it.startsWith(GAME_PATH) } ?: return null
        // Example: a request on the game host for /apk-games/Ragdoll-Drop/js/main.js maps to
        // js/main.js under the copy.
        val file = File(root, path.removePrefix(GAME_PATH))
        // Directories, missing files and paths that resolve outside the copy, for example through
        // .., return null, which leaves the request to the WebView.
        if (!file.isFile || !file.canonicalPath.startsWith(root.canonicalPath + File.separator)) return null
        return WebResourceResponse(mimeType(file.extension), "UTF-8", FileInputStream(file))
    }

    /**
     * Matching ignores case, so PNG gives image/png. Unlisted extensions, such as wasm, give
     * application/octet-stream.
     */
    private fun mimeType(extension: String) = when (extension.lowercase()) {
        "html", "htm" -> "text/html"
        "js" -> "application/javascript"
        "css" -> "text/css"
        "json" -> "application/json"
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        else -> "application/octet-stream"
    }

    companion object {
        const val GAME_HOST = "game.example"
        private const val GAME_PATH = "/apk-games/Ragdoll-Drop/"
        private const val GAME_PACKAGE = "game.zip"
        private const val GAME_DIR = "game"
    }
}
