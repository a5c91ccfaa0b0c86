/*
 * Reads one JSON object pair by pair with MiniJsonReader into local fields, skipping unrecognised
 * keys, then builds a LogShimMessage; anything thrown while reading becomes null through
 * runCatching.
 */
package wang.harlon.webview.logpanel

/**
 * shim が `postMessage` する JSON 文字列を [LogShimMessage] にパースする。
 *
 * `kind` が無い場合は null を返す。
 * 未知フィールドは無視する。例外は呼び出し側へ伝播しない（null を返す）。
 */
@Suppress("CyclomaticComplexMethod", "LongMethod", "ReturnCount")
internal fun parseLogShimMessage(json: String): LogShimMessage? = runCatching {
    val r = MiniJsonReader(json)
    r.skipWs()
    r.expect('{')
    var kind: String? = null
    var level: String? = null
    var args: List<String> = emptyList()
    var message: String? = null
    var src: String? = null
    var line: Long? = null
    var col: Long? = null
    var stack: String? = null

    // first marks the opening pair, so a comma is expected before every key except that one.
    var first = true
    while (true) {
        r.skipWs()
        if (r.atEnd()) break
        if (r.peek() == '}') break
        if (!first) {
            r.expect(',')
            r.skipWs()
        }
        first = false
        val key = r.readString()
        r.skipWs()
        r.expect(':')
        r.skipWs()
        // A repeated key overwrites the earlier value, so {"kind":"a","kind":"b"} yields kind "b".
        when (key) {
            "kind" -> kind = r.readString()
            "level" -> level = r.readStringOrNull()
            "message" -> message = r.readStringOrNull()
            "src" -> src = r.readStringOrNull()
            "stack" -> stack = r.readStringOrNull()
            "args" -> args = r.readStringArray()
            "line" -> line = r.readNumberOrNull()
            "col" -> col = r.readNumberOrNull()
            else -> r.skipValue() // 未知キーは捨てる
        }
        r.skipWs()
    }
    r.expect('}')
    // Without a "kind" key the other parsed fields are discarded and null is returned.
    val k = kind ?: return@runCatching null
    LogShimMessage(k, level, args, message, src, line, col, stack)
}.getOrNull()
