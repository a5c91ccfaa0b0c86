package wang.harlon.webview.bridge

import java.util.concurrent.ConcurrentHashMap

/**
 * Named Kotlin handlers that page scripts call with `window.kmpBridge.call(name, arg)`, which
 * resolves to the handler's answer. Handlers run off the main thread.
 */
class JsBridge {
    private val handlers = ConcurrentHashMap<String, (String?) -> String?>()

    fun register(name: String, handler: (String?) -> String?) {
        handlers[name] = handler
    }

    internal fun dispatch(name: String, arg: String?): String? =
        (handlers[name] ?: throw IllegalArgumentException("No handler: $name"))(arg)
}
