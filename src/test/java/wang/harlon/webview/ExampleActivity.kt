/*
 * Test host activity that shows WebViewScreen with a fresh WebViewState for the example URL.
 * config lives in the companion, so a test sets it before launching. A close request finishes the
 * activity.
 */
package wang.harlon.webview

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import wang.harlon.webview.core.WebViewConfig
import wang.harlon.webview.core.WebViewState

/** The example: an app's activity hosting the screen. */
class ExampleActivity : ComponentActivity() {
    /**
     * Public so tests can read the title, commands, bridge and log store of the launched screen.
     */
    val state = WebViewState(URL)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { WebViewScreen(state = state, config = config, onCloseRequest = ::finish) }
    }

    companion object {
        const val URL = "https://example.com/"
        var config = WebViewConfig()
    }
}
