/*
 * Robolectric tests that run the real screen inside ExampleActivity. start sets the config,
 * launches the activity and finds the WebView in its view tree. Tests then call the WebView's
 * captured clients to fake page events, and invoke its JavaScript interfaces by reflection as a
 * page would. Each check then looks at the Compose UI, the shadow's counters or the state. Every
 * start launches a fresh activity, so one test can try several configs.
 */
package wang.harlon.webview

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Environment.DIRECTORY_DOWNLOADS
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.material3.Text
import androidx.compose.ui.semantics.SemanticsProperties.ProgressBarRangeInfo
import androidx.compose.ui.test.SemanticsMatcher.Companion.keyIsDefined
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import valtelix.library.generated.resources.Res
import wang.harlon.webview.core.UserAgentStrategy
import wang.harlon.webview.core.WebViewConfig
import wang.harlon.webview.logpanel.LogShimMessage
import wang.harlon.webview.logpanel.parseLogShimMessage
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DebugShadowWebView::class])
class WebViewScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<ExampleActivity>
    private lateinit var activity: ExampleActivity
    private lateinit var web: WebView
    private val shadow get() = shadowOf(web)
    private val client get() = shadow.webViewClient
    private val chrome get() = shadow.webChromeClient

    private fun start(config: WebViewConfig = WebViewConfig()) {
        // The activity reads the companion config in onCreate, so it must be set before launch.
        ExampleActivity.config = config
        scenario = ActivityScenario.launch(ExampleActivity::class.java).onActivity { activity = it }
        // Lets composition create and add the WebView before the view tree is searched.
        compose.waitForIdle()
        web = find(activity.window.decorView)!!
    }

    /**
     * Depth-first search of the view tree; it returns the first WebView found.
     */
    private fun find(v: View): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    private fun call(name: String, method: String, vararg args: String) {
        val o = shadow.getJavascriptInterface(name)
        // Calls the first public method with the given name, as page script would, without linking
        // to the private inner classes.
        o.javaClass.methods.first { it.name == method }.apply { isAccessible = true }.invoke(o, *args)
        // Lets posted work and state changes settle before the caller asserts.
        compose.waitForIdle()
    }

    private fun click(description: String) {
        compose.onNodeWithContentDescription(description).performClick()
        compose.waitForIdle()
    }

    /**
     * Fakes a main-frame DNS-style failure with code -2 and "no host"; isForMainFrame must be true
     * or the client ignores it.
     */
    private fun fail() = client.onReceivedError(web, object : WebResourceRequest {
        override fun getUrl() = Uri.EMPTY
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = ""
        override fun getRequestHeaders() = mapOf<String, String>()
    }, object : WebResourceError() {
        override fun getErrorCode() = -2
        override fun getDescription() = "no host"
    })

    @Test
    fun showsPage() {
        start(WebViewConfig(defaultHttpHeaders = mapOf("X-A" to "1"), enableRemoteDebugging = true))
        // The flag is set through the shadow above because enableRemoteDebugging was on.
        assertTrue(DebugShadowWebView.enabled)
        // The first load uses the state's initial LoadUrl, together with the configured headers.
        assertEquals(ExampleActivity.URL, shadow.lastLoadedUrl)
        assertEquals(mapOf("X-A" to "1"), shadow.lastAdditionalHttpHeaders)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertEquals(false, web.settings.mediaPlaybackRequiresUserGesture)
        // Log panel and downloads are off by default.
        assertNull(shadow.getJavascriptInterface("__kmpLog") ?: shadow.getJavascriptInterface("__kmpDownloadNative"))
        assertNull(shadow.downloadListener)
        compose.onNodeWithText("Log").assertDoesNotExist()
        scenario.close()
        // Closing the activity destroys the WebView and removes the bridge channel.
        assertTrue(shadow.wasDestroyCalled())
        assertNull(shadow.getJavascriptInterface(activity.state.bridgeChannel))
    }

    @Test
    fun barsAndCommands() {
        start()
        // The page title shows in the top bar.
        chrome.onReceivedTitle(web, "Hello")
        compose.onNodeWithText("Hello").assertExists()
        client.onPageStarted(web, ExampleActivity.URL, null)
        // The bar appears only because onPageStarted set Loading first; progress alone would not.
        chrome.onProgressChanged(web, 50)
        compose.onNode(keyIsDefined(ProgressBarRangeInfo)).assertExists()
        click("停止")
        // A null pendingCommand after tapping 停止 (stop) shows the command was run and consumed.
        assertNull(activity.state.pendingCommand)
        listOf("a", "b", "c").forEach(shadow::pushEntryToHistory)
        // Three history entries make canGoBack true, and onPageFinished refreshes the flags and
        // hides the bar.
        client.onPageFinished(web, "c")
        compose.onNode(keyIsDefined(ProgressBarRangeInfo)).assertDoesNotExist()
        click("返回")
        click("后退")
        client.doUpdateVisitedHistory(web, "a", false)
        click("前进")
        click("刷新")
        // Expects two goBack calls, from the 返回 and 后退 taps, plus one forward and one reload.
        assertEquals(listOf(2, 1, 1), listOf(shadow.goBackInvocations, shadow.goForwardInvocations, shadow.reloadInvocations))
        shadow.setCanGoBack(false)
        client.doUpdateVisitedHistory(web, "b", false)
        click("关闭")
        // The 关闭 (close) tap reaches onCloseRequest, which finishes the activity.
        assertTrue(activity.isFinishing)
        start(WebViewConfig(titleOverride = "Fixed"))
        chrome.onReceivedTitle(web, "Hello")
        // titleOverride wins over the page's own title.
        compose.onNodeWithText("Fixed").assertExists()
    }

    @Test
    fun errorOverlay() {
        start()
        fail()
        compose.onNodeWithText("加载失败（-2）no host").assertExists()
        compose.onNodeWithText("重试").performClick()
        compose.waitForIdle()
        // The retry button reloads once.
        assertEquals(1, shadow.reloadInvocations)
        // With errorContent set, the custom composable replaces the default overlay and receives
        // the error.
        start(WebViewConfig(errorContent = { e, _ -> Text("custom ${e.code}") }))
        fail()
        compose.onNodeWithText("custom -2").assertExists()
    }

    @Test
    fun userAgent() {
        start()
        // The WebView's default user agent, the base each strategy below starts from.
        val base = web.settings.userAgentString
        mapOf(
            UserAgentStrategy.Append(" X") to "$base X",
            UserAgentStrategy.Prefix("P ") to "P $base",
            UserAgentStrategy.Override("O") to "O",
        ).forEach { (strategy, expected) ->
            start(WebViewConfig(userAgent = strategy))
            // Append puts the suffix after the base, Prefix puts it before, and Override replaces
            // the whole string.
            assertEquals(expected, web.settings.userAgentString)
        }
    }

    @Test
    fun jsBridge() {
        start()
        client.onPageFinished(web, ExampleActivity.URL)
        // The bridge shim is injected when a page finishes.
        assertTrue(shadow.lastEvaluatedJavascript.contains("window.kmpBridge={"))
        activity.state.jsBridge.register("echo") { "hi $it" }
        call(activity.state.bridgeChannel, "postMessage", """[1,"echo","x"]""")
        // The id and the handler's answer come back in the settle call.
        assertEquals("window.kmpBridge.settle(1,true,\"hi x\")", shadow.lastEvaluatedJavascript)
        call(activity.state.bridgeChannel, "postMessage", """[2,"nope",null]""")
        // An unknown handler name rejects with the dispatcher's message.
        assertEquals("window.kmpBridge.settle(2,false,\"No handler: nope\")", shadow.lastEvaluatedJavascript)
    }

    @Test
    fun logPanel() {
        start(WebViewConfig(enableLogPanel = true))
        // Sends two shim messages through the log channel, a console entry and an error entry.
        call("__kmpLog", "postMessage", """{"kind":"console","level":"log","args":["hello"]}""")
        call("__kmpLog", "postMessage", """{"kind":"error","message":"boom","src":"a.js","line":3,"col":1}""")
        compose.onNodeWithText("Log").performClick()
        // LogStore parses on a background dispatcher, so the test waits until both entries arrive.
        compose.waitUntil { activity.state.logStore!!.entries.size == 2 }
        compose.onNodeWithText("[log] hello").assertExists()
        compose.onNodeWithText("[error] boom (a.js:3:1)").assertExists()
        // Environment rows are listed too, starting with the Android version.
        compose.onNodeWithText("Android: ", substring = true).assertExists()
    }

    @Test
    fun parseRules() {
        assertEquals(
            LogShimMessage("console", args = listOf("a\"é\n")),
            parseLogShimMessage("""{"x":{"y":[1,"}"]},"kind":"console","args":["a\"\u00e9\n"]}"""),
        )
        // A complete object without kind yields null.
        assertNull(parseLogShimMessage("""{"level":"log"}"""))
        // Truncated input yields null instead of throwing.
        assertNull(parseLogShimMessage("""{"kind":"console","args":["a"""))
    }

    /**
     * A minimal single-file request for images; capture decides between the camera and the picker.
     */
    private fun params(capture: Boolean) = object : FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = capture
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent()
    }

    @Test
    fun fileChooser() {
        start()
        val shadowActivity = shadowOf(activity)
        var got: Array<Uri>? = null
        // true means the chooser took the callback.
        assertTrue(chrome.onShowFileChooser(web, { got = it }, params(false)))
        val request = shadowActivity.nextStartedActivityForResult.intent
        // A non-capture request starts the document picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        shadowActivity.receiveResult(request, RESULT_OK, Intent().setData(Uri.parse("content://f/1")))
        // The picked URI reaches the page's callback as a one-item array.
        assertEquals("content://f/1", got!!.single().toString())
        chrome.onShowFileChooser(web, { got = it }, params(false))
        shadowActivity.receiveResult(shadowActivity.nextStartedActivityForResult.intent, RESULT_CANCELED, null)
        // A cancelled picker answers null.
        assertNull(got)
        chrome.onShowFileChooser(web, { got = it }, params(true))
        // Camera permission is not held here, so a capture request asks for it first.
        assertEquals(listOf(CAMERA), shadowActivity.lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun mediaPermission() {
        // -1 and 0 are PackageManager's denied and granted results.
        for (answer in listOf(-1, 0)) {
            start()
            var granted: List<String>? = null
            chrome.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.EMPTY
                override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
                override fun grant(resources: Array<String>) { granted = resources.toList() }
                override fun deny() { granted = listOf() }
            })
            val asked = shadowOf(activity).lastRequestedPermission
            // Both resources map to permissions that are not held, so both are requested together.
            assertEquals(listOf(CAMERA, RECORD_AUDIO), asked.requestedPermissions.toList())
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(answer, answer))
            // Both denied gives a deny (empty list); both granted grants both resources.
            assertEquals(if (answer == 0) 2 else 0, granted!!.size)
        }
    }

    @Test
    fun downloads() {
        start(WebViewConfig(allowDownloads = true))
        // An https download goes to DownloadManager.
        shadow.downloadListener.onDownloadStart("https://h/f", "UA", "attachment; filename=\"a.pdf\"", "application/pdf", 0)
        val request = shadowOf(shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(0))
        // The name comes from Content-Disposition because no link name was stored.
        assertTrue(request.destination.path!!.endsWith("/a.pdf"))
        // The page's user agent is passed on as a request header.
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "UA" })
        val data = "data:text/plain;base64,aGk="
        // The name is stored under the data URL, as the click hook would do.
        call("__kmpDownloadNative", "setFileName", data, "n.txt")
        shadow.downloadListener.onDownloadStart(data, "UA", null, "text/plain", 0)
        // The data URL is decoded into the app's external Downloads folder under the stored name.
        assertEquals("hi", File(activity.getExternalFilesDir(DIRECTORY_DOWNLOADS), "n.txt").readText())
    }

    @Test
    fun resources() = runBlocking {
        // Reads a bundled file through the generated resource accessor to check that resources are
        // packaged.
        assertEquals("hello", Res.readBytes("files/hello.txt").decodeToString())
    }
}
