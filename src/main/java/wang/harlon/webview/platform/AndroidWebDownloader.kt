/*
 * Saves the files a page downloads, choosing the route by URL scheme. http(s) URLs are queued with
 * DownloadManager into the public Downloads folder, with the page's user agent and cookies. A
 * data: URL is decoded straight into the app's own external Downloads folder. For a blob: URL the
 * page is asked to run __kmpDlRead, and the file comes back as a data: URL through
 * Native.saveDataUrl. Names from a clicked link's download attribute come in through
 * Native.setFileName before the download starts.
 */
package wang.harlon.webview.platform

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebView
import org.json.JSONObject
import wang.harlon.webview.core.WebViewConfig
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** http(s) goes to DownloadManager; blob:/data: come back from the page as data: URLs and are saved as files. */
internal class AndroidWebDownloader(
    private val context: Context,
    config: WebViewConfig,
) {
    /**
     * Maps a link's URL to its download attribute. It is written from the JavaScript interface
     * thread and read on the WebView's thread.
     */
    private val names = ConcurrentHashMap<String, String>()

    /**
     * Data URLs from the page can arrive after dispose; this flag makes saveDataUrl drop them.
     */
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
        // remove makes each stored name apply to one download only; an empty download attribute
        // counts as no name.
        val name = names.remove(url)?.takeIf { it.isNotEmpty() }
        when {
            url.startsWith("data:") -> saveDataUrl(url, name.orEmpty())
            // Both arguments become JS string literals; the bytes come back later through
            // Native.saveDataUrl with the same name.
            url.startsWith("blob:") ->
                webView.evaluateJavascript("__kmpDlRead(${JSONObject.quote(url)},${JSONObject.quote(name.orEmpty())})", null)
            else -> {
                // With no stored name the file name comes from guessFileName; the test's
                // attachment; filename="a.pdf" gives a.pdf.
                val request = DownloadManager.Request(Uri.parse(url))
                    .setMimeType(mimeType)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS,
                        name ?: URLUtil.guessFileName(url, contentDisposition, mimeType),
                    )
                userAgent?.let { request.addRequestHeader("User-Agent", it) }
                // DownloadManager makes its own request, so the WebView's cookies for the URL are
                // copied onto it.
                CookieManager.getInstance().getCookie(url)?.let { request.addRequestHeader("Cookie", it) }
                // If the DownloadManager service is unavailable, nothing is queued.
                context.getSystemService(DownloadManager::class.java)?.enqueue(request)
            }
        }
    }

    fun dispose() {
        disposed = true
        names.clear()
    }

    private fun saveDataUrl(url: String, name: String) {
        if (disposed) return
        // For "data:text/plain;base64,aGk=" meta is "text/plain;base64" and body is everything
        // after the first comma.
        val meta = url.substring(5).substringBefore(',')
        val body = url.substringAfter(',')
        // A ";base64" marker selects Base64 decoding; otherwise the body is percent-decoded text.
        val bytes = if (meta.endsWith(";base64")) Base64.decode(body, Base64.DEFAULT) else Uri.decode(body).toByteArray()
        // File(name).name keeps only the last path segment of the page's name; an empty name is
        // guessed from the MIME type before any ';'.
        File(
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            File(name).name.ifEmpty { URLUtil.guessFileName(url, null, meta.substringBefore(';')) },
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
