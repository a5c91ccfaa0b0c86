/*
 * One-shot navigation requests that WebViewState queues and the WebView runs once before clearing
 * them.
 */
package wang.harlon.webview.core

sealed interface WebViewCommand {
    data object GoBack : WebViewCommand
    data object GoForward : WebViewCommand
    data object Reload : WebViewCommand
    data object StopLoading : WebViewCommand
    data class LoadUrl(val url: String) : WebViewCommand
}
