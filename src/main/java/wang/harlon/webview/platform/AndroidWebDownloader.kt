package wang.harlon.webview.platform

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.WebView
import org.json.JSONObject
import wang.harlon.webview.core.WebViewConfig
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * http(s) downloads go to the system DownloadManager; blob: and data: URLs, which it cannot fetch,
 * come back from the page as base64 data: URLs through [jsInterface] and are saved as files.
 */
internal class AndroidWebDownloader(
    private val context: Context,
    @Suppress("unused") private val config: WebViewConfig,
) {
    /** `<a download>` names the page reported, by URL. */
    private val names = ConcurrentHashMap<String, String>()

    @Volatile
    private var disposed = false

    fun jsInterface(): Any = Native()

    fun onDownloadStart(
        webView: WebView,
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
    ) {
        val name = names.remove(url)?.takeIf { it.isNotEmpty() }
        when {
            url.startsWith("data:") -> saveDataUrl(url, name.orEmpty())
            url.startsWith("blob:") ->
                webView.evaluateJavascript("__kmpDlRead(${JSONObject.quote(url)},${JSONObject.quote(name.orEmpty())})", null)
            else -> {
                val request = DownloadManager.Request(Uri.parse(url))
                    .setMimeType(mimeType)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS,
                        name ?: URLUtil.guessFileName(url, contentDisposition, mimeType),
                    )
                userAgent?.let { request.addRequestHeader("User-Agent", it) }
                CookieManager.getInstance().getCookie(url)?.let { request.addRequestHeader("Cookie", it) }
                context.getSystemService(DownloadManager::class.java)?.enqueue(request)
            }
        }
    }

    fun dispose() {
        disposed = true
        names.clear()
    }

    /** Decodes a `data:[mime][;base64],body` URL into the app's Downloads folder. */
    private fun saveDataUrl(url: String, name: String) {
        if (disposed) return
        val comma = url.indexOf(',')
        val meta = url.substring(5, comma)
        val body = url.substring(comma + 1)
        val bytes = if (meta.endsWith(";base64")) Base64.decode(body, Base64.DEFAULT) else Uri.decode(body).toByteArray()
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(meta.substringBefore(';')) ?: "bin"
        File(
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            File(name).name.ifEmpty { "download-${System.currentTimeMillis()}.$extension" },
        ).writeBytes(bytes)
    }

    private inner class Native {
        @JavascriptInterface
        fun setFileName(url: String, name: String) {
            names[url] = name
        }

        @JavascriptInterface
        fun saveDataUrl(dataUrl: String, name: String) {
            this@AndroidWebDownloader.saveDataUrl(dataUrl, name)
        }
    }
}
