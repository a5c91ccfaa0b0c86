/*
 * Shows a determinate full-width bar with the 0–1 progress only while a load is running, and
 * nothing in any other phase.
 */
package wang.harlon.webview.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import wang.harlon.webview.core.LoadingState

@Composable
fun WebViewProgressBar(state: LoadingState) {
    if (state is LoadingState.Loading) {
        LinearProgressIndicator(progress = { state.progress }, modifier = Modifier.fillMaxWidth())
    }
}
