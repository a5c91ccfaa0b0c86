package wang.harlon.webview

import androidx.compose.runtime.Composable
import wang.harlon.webview.core.LoadingState
import wang.harlon.webview.ui.DefaultErrorView

/**
 * Shared composable lambda instances.
 */
internal object ComposableSingletons {
    // Default error content: shows the error with a retry action.
    val defaultErrorContent: @Composable (LoadingState.Error, () -> Unit) -> Unit =
        { e, retry ->
            DefaultErrorView(e, retry)
        }
}
