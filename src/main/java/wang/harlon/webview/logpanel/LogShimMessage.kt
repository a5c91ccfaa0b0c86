package wang.harlon.webview.logpanel

/**
 * shim が送ってくる JSON 1 件を表す内部ドメインモデル。
 */
internal data class LogShimMessage(
    val kind: String,
    val level: String? = null,
    val args: List<String> = emptyList(),
    val message: String? = null,
    val src: String? = null,
    val line: Long? = null,
    val col: Long? = null,
    val stack: String? = null,
)
