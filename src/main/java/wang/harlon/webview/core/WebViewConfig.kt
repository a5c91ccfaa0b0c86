/*
 * Per-screen options with defaults: the bars, title, close icon, error content, user agent,
 * request headers, and the debugging, log panel and download extras, which are all off.
 */
package wang.harlon.webview.core

import androidx.compose.runtime.Composable

/**
 * errorContent receives the error and a retry action; when it is null the screen uses
 * DefaultErrorView.
 */
data class WebViewConfig(
    val showTopBar: Boolean = true,
    val showProgressBar: Boolean = true,
    val showBottomBar: Boolean = true,
    val titleOverride: String? = null,
    val closeIconStyle: CloseIconStyle = CloseIconStyle.Close,
    val errorContent: (@Composable (LoadingState.Error, () -> Unit) -> Unit)? = null,
    val userAgent: UserAgentStrategy = UserAgentStrategy.Default,
    val defaultHttpHeaders: Map<String, String> = emptyMap(),
    val enableRemoteDebugging: Boolean = false,
    val enableLogPanel: Boolean = false,
    val allowDownloads: Boolean = false,
)
