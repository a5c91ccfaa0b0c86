/*
 * Robolectric shadow that stores the WebView content debugging switch in a static field the tests
 * read. The field keeps its value across activities in the same run.
 */
package wang.harlon.webview;

import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Records the debugging switch, which ShadowWebView drops. */
@Implements(WebView.class)
public class DebugShadowWebView extends ShadowWebView {
    static boolean enabled;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean on) {
        enabled = on;
    }
}
