/*
 * Copies the WebView's progress and title into WebViewState. File chooser and media requests go to
 * launchers looked up through the lambdas at call time, so they may be attached after the client
 * is built or cleared before it stops being used.
 */
package wang.harlon.webview.platform

import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import wang.harlon.webview.core.LoadingState
import wang.harlon.webview.core.WebViewConfig
import wang.harlon.webview.core.WebViewState

internal class SdkWebChromeClient(
    private val state: WebViewState,
    config: WebViewConfig,
    private val fileChooser: () -> FileChooserLauncher?,
    private val mediaPermission: () -> MediaPermissionLauncher?,
) : WebChromeClient() {
    override fun onProgressChanged(view: WebView, newProgress: Int) {
        // Progress counts only while a load is running, so a late report cannot turn Finished or
        // Error back into Loading; 50 becomes 0.5f.
        if (state.loading is LoadingState.Loading) state.loading = LoadingState.Loading(newProgress / 100f)
    }

    override fun onReceivedTitle(view: WebView, title: String?) {
        state.title = title.orEmpty()
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
    ): Boolean = fileChooser()?.onShowFileChooser(filePathCallback, fileChooserParams) ?: false

    override fun onPermissionRequest(request: PermissionRequest) {
        // With no launcher the request is denied rather than left unanswered.
        mediaPermission()?.onPermissionRequest(request) ?: request.deny()
    }
}
