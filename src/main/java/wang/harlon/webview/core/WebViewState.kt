/*
 * Compose state shared by the UI and the platform WebView. The WebView side writes the title,
 * history flags and loading phase through the internal setters. The UI calls goBack and the
 * others, which only store a command. The holder also carries the JS bridge, its channel name and
 * a log store that is created only on request.
 */
package wang.harlon.webview.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import wang.harlon.webview.bridge.JsBridge
import wang.harlon.webview.logpanel.LogStore

/** 页面状态；goBack 等只把命令放进 [pendingCommand]，由 WebView 执行一次后消费。 */
class WebViewState(url: String) {
    var title by mutableStateOf("")
        internal set
    var canGoBack by mutableStateOf(false)
        internal set
    var canGoForward by mutableStateOf(false)
        internal set
    var loading: LoadingState by mutableStateOf(LoadingState.Initial)
        internal set
    /**
     * The first load also goes through this command path, because every new state starts with
     * LoadUrl of the given url pending.
     */
    var pendingCommand: WebViewCommand? by mutableStateOf(WebViewCommand.LoadUrl(url))
        private set

    val jsBridge = JsBridge()
    val bridgeChannel = "__kmpBridge"

    internal var logStore: LogStore? by mutableStateOf(null)
        private set
    /**
     * Filled by captureAndroidEnvironment and shown at the top of the log panel.
     */
    internal var environment: Map<String, String> by mutableStateOf(emptyMap())

    internal fun enableLogPanel() {
        // Calling this again keeps the existing store and its entries.
        if (logStore == null) logStore = LogStore()
    }

    /**
     * Only the latest command survives: a second call before the WebView consumes the first
     * replaces it.
     */
    fun goBack() { pendingCommand = WebViewCommand.GoBack }
    fun goForward() { pendingCommand = WebViewCommand.GoForward }
    fun reload() { pendingCommand = WebViewCommand.Reload }
    fun stopLoading() { pendingCommand = WebViewCommand.StopLoading }

    internal fun consumeCommand() { pendingCommand = null }
}
