package wang.harlon.webview.logpanel

import androidx.compose.runtime.mutableStateListOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class LogStore {
    // One message at a time, so the entries keep the order the page sent them in.
    private val scope = CoroutineScope(Dispatchers.Default.limitedParallelism(1))

    val entries = mutableStateListOf<LogShimMessage>()

    /** Parses [json] off the caller's thread; what does not parse is dropped. */
    fun ingestAsync(json: String) {
        scope.launch { parseLogShimMessage(json)?.let { entries += it } }
    }
}
