package wang.harlon.webview.bridge

import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject
import wang.harlon.webview.logpanel.MiniJsonReader

/**
 * Registers [channelName] on the WebView; a page's `{"id","name","arg"}` call goes to [dispatcher]
 * and its answer, or error, settles the page's promise of that id.
 */
internal class JsBridgeAndroidBinder(
    private val webView: WebView,
    private val dispatcher: JsBridge,
    private val channelName: String,
) {
    init {
        webView.addJavascriptInterface(NativeChannel(), channelName)
    }

    fun injectShim() {
        webView.evaluateJavascript(
            """(function(){if(window.kmpBridge)return;var n=0,p={},c=window['$channelName'];
window.kmpBridge={call:function(name,arg){var id=++n;return new Promise(function(ok,fail){p[id]=[ok,fail];
c.postMessage(JSON.stringify({id:id,name:name,arg:arg==null?null:String(arg)}))})},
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
            var id: Long? = null
            var name = ""
            var arg: String? = null
            val r = MiniJsonReader(json)
            r.skipWs()
            r.expect('{')
            while (true) {
                r.skipWs()
                val key = r.readString()
                r.skipWs()
                r.expect(':')
                r.skipWs()
                when (key) {
                    "id" -> id = r.readNumberOrNull()
                    "name" -> name = r.readString()
                    "arg" -> arg = r.readStringOrNull()
                    else -> r.skipValue()
                }
                r.skipWs()
                if (r.peek() == '}') break
                r.expect(',')
            }
            val result = runCatching { dispatcher.dispatch(name, arg) }
            val value = result.getOrNull() ?: result.exceptionOrNull()?.let { it.message ?: it.toString() }
            val script = "window.kmpBridge.settle($id,${result.isSuccess},${value?.let(JSONObject::quote)})"
            webView.post { webView.evaluateJavascript(script, null) }
        }
    }
}
