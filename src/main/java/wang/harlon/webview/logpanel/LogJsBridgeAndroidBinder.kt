package wang.harlon.webview.logpanel

import android.webkit.JavascriptInterface
import android.webkit.WebView

/**
 * Android（[android.webkit.WebView]）の ingestion 経路を束ねる。
 *
 * shim を JS 側に注入するところと、`__kmpLog` の `JavascriptInterface` で
 * 受け取った JSON を [LogStore] へ流すところをこの 1 クラスに閉じ込めている。
 *
 * `__kmpLog` はコンストラクタで登録する。
 */
internal class LogJsBridgeAndroidBinder(
    private val webView: WebView,
    private val store: LogStore,
) {
    init {
        // Registered at construction; WebView exposes it only to pages loaded afterwards.
        webView.addJavascriptInterface(NativeChannel(), "__kmpLog")
    }

    /** shim を注入する。 */
    fun injectShim() {
        webView.evaluateJavascript(buildLogShim("__kmpLog"), null)
    }

    /** dispose 時に `__kmpLog` 経路を解除する。 */
    fun dispose() {
        webView.removeJavascriptInterface("__kmpLog")
    }

    private inner class NativeChannel {
        @JavascriptInterface
        @Suppress("unused")
        fun postMessage(json: String) {
            // Bridge calls arrive off the main thread, so ingestion is handed off asynchronously.
            store.ingestAsync(json)
        }
    }
}
