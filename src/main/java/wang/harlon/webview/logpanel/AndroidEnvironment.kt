/*
 * Fills the state's environment map with the Android release and SDK level, the device maker and
 * model, and the WebView's current user agent.
 */
package wang.harlon.webview.logpanel

import android.os.Build
import android.webkit.WebView
import wang.harlon.webview.core.WebViewState

internal fun captureAndroidEnvironment(webView: WebView, state: WebViewState) {
    state.environment = mapOf(
        "Android" to "${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})",
        "Device" to "${Build.MANUFACTURER} ${Build.MODEL}",
        "User agent" to webView.settings.userAgentString.orEmpty(),
    )
}
