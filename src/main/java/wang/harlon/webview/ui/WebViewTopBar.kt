/*
 * Shows a one-line top app bar whose title and navigation button are driven by WebViewState and
 * WebViewConfig. When the page can go back, the button goes back in the page's history; otherwise
 * it calls onCloseRequest.
 */
package wang.harlon.webview.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import wang.harlon.webview.core.CloseIconStyle
import wang.harlon.webview.core.WebViewConfig
import wang.harlon.webview.core.WebViewState

/**
 * 顶部栏：
 * - 默认显示关闭图标（× 或 ←，由 config.closeIconStyle 决定资源）
 * - canGoBack=true 时切换为 Back 箭头
 */
@Composable
fun WebViewTopBar(
    state: WebViewState,
    config: WebViewConfig,
    onCloseRequest: () -> Unit
) {
    // A non-null titleOverride takes priority over the page title, so the bar keeps a fixed title
    // while pages load.
    val resolvedTitle = config.titleOverride ?: state.title
    TopAppBar(
        title = { Text(resolvedTitle, overflow = TextOverflow.Ellipsis, maxLines = 1) },
        navigationIcon = {
            if (state.canGoBack) {
                // Going back stays inside the web view, and the host is not asked to close.
                IconButton(onClick = { state.goBack() }) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "返回"
                    )
                }
            } else {
                // This when has no else branch, so each new CloseIconStyle value needs its own
                // branch here.
                val vector = when (config.closeIconStyle) {
                    CloseIconStyle.Close -> Icons.Filled.Close
                    CloseIconStyle.ArrowBack -> Icons.AutoMirrored.Filled.ArrowBack
                }
                IconButton(onClick = onCloseRequest) {
                    Icon(vector, contentDescription = "关闭")
                }
            }
        }
    )
}
