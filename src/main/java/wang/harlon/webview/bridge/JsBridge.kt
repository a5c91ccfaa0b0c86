package wang.harlon.webview.bridge

import java.util.concurrent.ConcurrentHashMap

/** Kotlin handlers that a page calls with `kmpBridge.call(name, arg)`; they run off the main thread. */
class JsBridge {
    private val handlers = ConcurrentHashMap<String, (String?) -> String?>()

    fun register(name: String, handler: (String?) -> String?) {
        handlers[name] = handler
    }

    internal fun dispatch(name: String, arg: String?): String? =
        (handlers[name] ?: throw IllegalArgumentException("No handler: $name"))(arg)
}
