/*
 * Mutable slots so callbacks built once can reach the current WebView, binders, downloader and
 * launchers. The WebView itself changes only through attach and detach.
 */
package wang.harlon.webview.platform

import android.webkit.WebView
import wang.harlon.webview.bridge.JsBridgeAndroidBinder
import wang.harlon.webview.logpanel.LogJsBridgeAndroidBinder

internal class WebViewHolder {
    var binder: JsBridgeAndroidBinder? = null
    var logBinder: LogJsBridgeAndroidBinder? = null
    var downloader: AndroidWebDownloader? = null
    var webView: WebView? = null
        private set

    fun attach(view: WebView) { webView = view }
    fun detach() { webView = null }
}

internal class LauncherHolder {
    var fileChooser: FileChooserLauncher? = null
    var mediaPermission: MediaPermissionLauncher? = null
}
