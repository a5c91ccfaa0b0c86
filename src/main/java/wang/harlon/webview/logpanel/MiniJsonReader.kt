/*
 * Each read starts at the shared pos and moves it past what it consumed. expect and readString do
 * not skip whitespace, so callers call skipWs between tokens; readStringArray and skipValue skip
 * it inside their own brackets.
 */
package wang.harlon.webview.logpanel

/** A small cursor over one JSON text; every read throws [IllegalArgumentException] on malformed input. */
internal class MiniJsonReader(private val json: String) {
    private var pos = 0

    fun skipWs() {
        while (pos < json.length && json[pos].isWhitespace()) pos++
    }

    fun atEnd(): Boolean = pos >= json.length

    /**
     * Ends every read at the end of the text by throwing, so truncated input never returns a
     * partial value.
     */
    fun peek(): Char = json.getOrNull(pos) ?: throw IllegalArgumentException("Unexpected end of JSON")

    fun expect(c: Char) {
        require(peek() == c) { "Expected '$c' at $pos" }
        pos++
    }

    fun readString(): String {
        expect('"')
        val out = StringBuilder()
        while (true) {
            when (val c = next()) {
                '"' -> return out.toString()
                '\\' -> out.append(
                    when (val e = next()) {
                        'u' -> CharArray(4) { next() }.concatToString().toInt(16).toChar()
                        else -> "\"\\/\b\u000C\n\r\t"["\"\\/bfnrt".indexOf(e)]
                    },
                )
                else -> out.append(c)
            }
        }
    }

    /**
     * readNull only moves past a literal null, so any other value is read as a string.
     */
    fun readStringOrNull(): String? = if (readNull()) null else readString()

    fun readStringArray(): List<String> {
        val out = mutableListOf<String>()
        expect('[')
        skipWs()
        // Commas are required only once the list has an item, so "[]" gives an empty list and
        // "[\"a\",\"b\"]" gives two.
        while (peek() != ']') {
            if (out.isNotEmpty()) expect(',')
            skipWs()
            out += readString()
            skipWs()
        }
        // Steps past the ']' that ended the loop.
        pos++
        return out
    }

    /**
     * Goes through Double, so "3" gives 3 and "1.9" is cut to 1.
     */
    fun readNumberOrNull(): Long? = if (readNull()) null else readBare().toDouble().toLong()

    fun skipValue() {
        when (peek()) {
            '"' -> readString()
            '{', '[' -> {
                // Recurses for nested values. Object keys and quoted values are read as whole
                // strings, so a "}" inside a string, as in {"y":[1,"}"]}, does not close the
                // object early.
                val close = if (next() == '{') '}' else ']'
                skipWs()
                var first = true
                while (peek() != close) {
                    if (!first) expect(',')
                    first = false
                    skipWs()
                    if (close == '}') {
                        readString()
                        skipWs()
                        expect(':')
                        skipWs()
                    }
                    skipValue()
                    skipWs()
                }
                pos++
            }
            else -> readBare()
        }
    }

    private fun next(): Char = peek().also { pos++ }

    private fun readNull(): Boolean = json.startsWith("null", pos).also { if (it) pos += 4 }

    private fun readBare(): String {
        val start = pos
        // A bare value ends at a separator or whitespace; in "line":3,"col" it reads just "3".
        while (pos < json.length && json[pos] !in ",:}] \t\r\n") pos++
        require(pos > start) { "Expected a value at $start" }
        return json.substring(start, pos)
    }
}
