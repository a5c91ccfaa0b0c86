/*
 * The default error overlay, shown over the WebView. It gives the error code in full-width
 * parentheses followed by the description, as in "加载失败（-2）no host", and a 重试 (retry) button that
 * calls onRetry; the test shows that tap reaching one reload.
 */
package wang.harlon.webview.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import wang.harlon.webview.core.LoadingState

/** 默认错误页：错误描述与重试按钮，覆盖在 WebView 之上。 */
@Composable
fun DefaultErrorView(error: LoadingState.Error, onRetry: () -> Unit) {
    Surface(Modifier.fillMaxSize()) {
        Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text("加载失败（${error.code}）${error.description}")
            Button(onClick = onRetry) { Text("重试") }
        }
    }
}
