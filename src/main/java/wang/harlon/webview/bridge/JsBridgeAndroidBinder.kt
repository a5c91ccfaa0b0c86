/*
 * Connects page JavaScript to JsBridge handlers through one named JavaScript interface, added
 * under channelName as soon as the binder is built. injectShim defines window.kmpBridge in the
 * page: each call gets the next id, its promise's resolve and reject are kept under that id, and
 * [id, name, arg] is posted to the channel. NativeChannel.postMessage runs the handler and
 * evaluates kmpBridge.settle with the same id. dispose removes the interface.
 */
package wang.harlon.webview.bridge

import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject
import wang.harlon.webview.logpanel.MiniJsonReader

/** A page's `[id, name, arg]` call goes to [dispatcher]; the answer or error settles the page's promise. */
internal class JsBridgeAndroidBinder(
    private val webView: WebView,
    private val dispatcher: JsBridge,
    private val channelName: String,
) {
    init {
        webView.addJavascriptInterface(NativeChannel(), channelName)
    }

    /**
     * The shim returns early when window.kmpBridge already exists, so injecting it again into the
     * same page keeps the promises still waiting.
     */
    fun injectShim() {
        webView.evaluateJavascript(
            """(function(){if(window.kmpBridge)return;var n=0,p={},c=window['$channelName'];
window.kmpBridge={call:function(name,arg){var id=++n;return new Promise(function(ok,fail){p[id]=[ok,fail];
c.postMessage(JSON.stringify([id,name,arg==null?null:String(arg)]))})},
settle:function(id,ok,v){var f=p[id];delete p[id];if(f)f[ok?0:1](ok?v:new Error(v))}};})();""",
            null,
        )
    }

    fun dispose() {
        webView.removeJavascriptInterface(channelName)
    }

    private inner class NativeChannel {
        @JavascriptInterface
        @Suppress("unused")
        fun postMessage(json: String) {
            // No whitespace is skipped, so the message must be in the compact [id,name,arg] form
            // JSON.stringify emits; a malformed message throws here, outside runCatching, and no
            // settle is sent.
            val r = MiniJsonReader(json)
            r.expect('[')
            val id = r.readNumberOrNull()
            r.expect(',')
            val name = r.readString()
            r.expect(',')
            val arg = r.readStringOrNull()
            r.expect(']')
            // A missing handler throws IllegalArgumentException inside dispatch, so it rejects the
            // promise with "No handler: name" like any handler failure.
            val result = runCatching { dispatcher.dispatch(name, arg) }
            val value = result.getOrElse { it.message ?: it.toString() }
            // JSONObject.quote makes a JS string literal and a null value prints as null;
            // [1,"echo","x"] with a handler returning "hi x" gives settle(1,true,"hi x").
            val script = "window.kmpBridge.settle($id,${result.isSuccess},${value?.let(JSONObject::quote)})"
            // This method runs on a background thread, but evaluateJavascript must run on the
            // WebView's thread, so the script is posted.
            webView.post { webView.evaluateJavascript(script, null) }
        }
    }
}
