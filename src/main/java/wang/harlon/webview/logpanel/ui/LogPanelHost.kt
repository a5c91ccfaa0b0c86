package wang.harlon.webview.logpanel.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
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

/** DevTools 浮层：右下角的按钮打开日志面板（环境信息与日志条目），再点关闭。 */
@Composable
internal fun LogPanelHost(store: LogStore, environment: Map<String, String>, modifier: Modifier = Modifier) {
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        if (open) {
            Surface(Modifier.fillMaxWidth().fillMaxHeight(0.5f).align(Alignment.BottomCenter), tonalElevation = 6.dp) {
                LazyColumn(Modifier.padding(8.dp)) {
                    item { TextButton(onClick = { open = false }) { Text("Close") } }
                    items(environment.entries.toList()) { (key, value) ->
                        Text("$key: $value", style = MaterialTheme.typography.labelSmall)
                    }
                    items(store.entries) { m ->
                        val text = if (m.kind == "console") {
                            "[${m.level}] ${m.args.joinToString(" ")}"
                        } else {
                            "[${m.kind}] ${m.message} (${m.src}:${m.line}:${m.col})"
                        }
                        val color = if (m.kind == "console" && m.level != "error") {
                            MaterialTheme.colorScheme.onSurface
                        } else {
                            MaterialTheme.colorScheme.error
                        }
                        Text(text, color = color, style = MaterialTheme.typography.bodySmall)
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
