/*
 * A log overlay whose open flag lives only in this composable, through remember. Closed, it shows
 * a Log button at the bottom end; open, it shows a full-size list with a Close button, the
 * environment rows and then each log entry.
 */
package wang.harlon.webview.logpanel.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import wang.harlon.webview.logpanel.LogStore

/** DevTools 浮层：右下角按钮打开日志面板（环境信息与日志条目），Close 关闭。 */
@Composable
internal fun LogPanelHost(store: LogStore, environment: Map<String, String>, modifier: Modifier = Modifier) {
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        if (open) {
            Surface(Modifier.fillMaxSize()) {
                LazyColumn(Modifier.padding(8.dp)) {
                    item { TextButton(onClick = { open = false }) { Text("Close") } }
                    // Environment rows keep the map's iteration order, one "key: value" line each.
                    items(environment.entries.toList()) { Text("${it.key}: ${it.value}") }
                    // store.entries is a snapshot list, so entries that LogStore appends from its
                    // background coroutine recompose the list.
                    items(store.entries) {
                        // Console entries show the level and the args joined by spaces, as in
                        // "[log] hello". Every other kind shows message and source, as in "[error]
                        // boom (a.js:3:1)"; missing parts print as null.
                        Text(
                            if (it.kind == "console") "[${it.level}] ${it.args.joinToString(" ")}"
                            else "[${it.kind}] ${it.message} (${it.src}:${it.line}:${it.col})",
                        )
                    }
                }
            }
        } else {
            SmallFloatingActionButton(onClick = { open = true }, Modifier.align(Alignment.BottomEnd).padding(16.dp)) {
                Text("Log")
            }
        }
    }
}
