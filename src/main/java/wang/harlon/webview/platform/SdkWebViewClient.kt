/*
 * Drives WebViewState.loading through a page's life: Loading(0) on start, Error for a failed
 * main-frame load, and Finished on finish unless an error came first. The back and forward flags
 * are read from the WebView on each history update and again after each finish.
 * onPageFinishedExtra then runs the host's per-page work; in the tests the bridge shim appears
 * after onPageFinished.
 */
package wang.harlon.webview.platform

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import wang.harlon.webview.core.LoadingState
import wang.harlon.webview.core.WebViewState

internal class SdkWebViewClient(
    private val state: WebViewState,
    private val onPageFinishedExtra: (WebView, String?) -> Unit,
) : WebViewClient() {
    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        state.loading = LoadingState.Loading(0f)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Failures of subresources such as images or scripts leave the loading state alone.
        if (request.isForMainFrame) {
            state.loading = LoadingState.Error(error.errorCode, error.description.toString(), request.url.toString())
        }
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
        state.canGoBack = view.canGoBack()
        state.canGoForward = view.canGoForward()
    }

    override fun onPageFinished(view: WebView, url: String?) {
        // onPageFinished follows an error too; the error stays until the next page starts.
        if (state.loading !is LoadingState.Error) state.loading = LoadingState.Finished
        // Refreshes the back and forward flags, since history can change by the time the page
        // finishes.
        doUpdateVisitedHistory(view, url, false)
        onPageFinishedExtra(view, url)
    }
}
