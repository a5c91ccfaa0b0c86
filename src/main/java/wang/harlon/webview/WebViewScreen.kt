/*
 * Builds the full web page screen from a Scaffold, with an optional top bar and progress bar
 * stacked in the top slot, an optional bottom bar, and the platform WebView as content. Every
 * piece reads the same state object. An error view covers the WebView while loading is in error,
 * and a log panel covers everything when the state has a log store.
 */
package wang.harlon.webview

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import wang.harlon.webview.core.LoadingState
import wang.harlon.webview.core.WebViewConfig
import wang.harlon.webview.core.WebViewState
import wang.harlon.webview.logpanel.ui.LogPanelHost
import wang.harlon.webview.platform.PlatformWebView
import wang.harlon.webview.ui.WebViewBottomBar
import wang.harlon.webview.ui.WebViewProgressBar
import wang.harlon.webview.ui.WebViewTopBar

/**
 * 主内容。包含 Top/Bottom bar 全套 UI + 平台 WebView。
 */
@Composable
public fun WebViewScreen(
    state: WebViewState,
    config: WebViewConfig = WebViewConfig(),
    modifier: Modifier = Modifier,
    onCloseRequest: () -> Unit
) {
    // The caller's modifier comes first and fillMaxSize is chained after it.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            Column {
                if (config.showTopBar) {
                    WebViewTopBar(
                        state = state,
                        config = config,
                        onCloseRequest = onCloseRequest
                    )
                }
                // Only the loading value is passed, so the progress bar cannot reach the rest of
                // the state.
                if (config.showProgressBar) {
                    WebViewProgressBar(state = state.loading)
                }
            }
        },
        bottomBar = {
            if (config.showBottomBar) {
                WebViewBottomBar(state = state)
            }
        },
        content = { innerPadding ->
            Box(
                modifier = Modifier
                    .padding(innerPadding)
                    .fillMaxSize()
            ) {
                // Drawn first in the Box, so the error view and log panel below stack on top of
                // it.
                PlatformWebView(
                    state = state,
                    config = config,
                    modifier = Modifier.fillMaxSize()
                )

                // 错误展示（在 WebView 之上覆盖一层）
                val loading = state.loading
                // state.loading is read once into a local so Kotlin can smart-cast it to Error for
                // the renderer.
                if (loading is LoadingState.Error) {
                    // A caller-supplied errorContent wins, and the built-in default is used only
                    // when it is null.
                    val renderer = config.errorContent ?: ComposableSingletons.defaultErrorContent
                    // remember(state) keeps one retry lambda across recompositions until a
                    // different state is passed.
                    renderer(loading, remember(state) { { state.reload() } })
                }

                // DevTools 浮层（仅在存在 logStore 时显示）
                state.logStore?.let { store ->
                    LogPanelHost(
                        store = store,
                        environment = state.environment,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
        }
    )
}
