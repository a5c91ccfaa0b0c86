/*
 * Buttons here only queue commands on WebViewState; the WebView runs them. Back and forward are
 * enabled from canGoBack and canGoForward. While a load runs, the refresh slot shows stop instead,
 * so the two never appear together. The Chinese content descriptions are the labels the tests use
 * to find each button.
 */
package wang.harlon.webview.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import wang.harlon.webview.core.LoadingState
import wang.harlon.webview.core.WebViewState

/** 底部栏：后退、前进、刷新（加载中为停止）。 */
@Composable
fun WebViewBottomBar(state: WebViewState) {
    BottomAppBar {
        IconButton(onClick = { state.goBack() }, enabled = state.canGoBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "后退")
        }
        IconButton(onClick = { state.goForward() }, enabled = state.canGoForward) {
            Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "前进")
        }
        // Initial, Finished and Error all show refresh, so a failed page can be reloaded from
        // here.
        if (state.loading is LoadingState.Loading) {
            IconButton(onClick = { state.stopLoading() }) {
                Icon(Icons.Filled.Close, contentDescription = "停止")
            }
        } else {
            IconButton(onClick = { state.reload() }) {
                Icon(Icons.Filled.Refresh, contentDescription = "刷新")
            }
        }
    }
}
