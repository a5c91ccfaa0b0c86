/*
 * Page load phases written by the WebView clients and read by the bars and error overlay; progress
 * runs from 0 to 1.
 */
package wang.harlon.webview.core

sealed interface LoadingState {
    data object Initial : LoadingState
    data class Loading(val progress: Float) : LoadingState
    data object Finished : LoadingState
    data class Error(val code: Int, val description: String, val url: String?) : LoadingState
}
