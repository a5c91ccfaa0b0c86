/*
 * Keeps, extends at the end or the start, or replaces the WebView's default user agent string.
 */
package wang.harlon.webview.core

sealed interface UserAgentStrategy {
    data object Default : UserAgentStrategy
    data class Append(val suffix: String) : UserAgentStrategy
    data class Prefix(val prefix: String) : UserAgentStrategy
    data class Override(val value: String) : UserAgentStrategy
}
