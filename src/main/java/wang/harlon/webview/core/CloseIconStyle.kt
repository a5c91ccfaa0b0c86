/*
 * Choices for the close control's icon, read from WebViewConfig.closeIconStyle.
 */
package wang.harlon.webview.core

enum class CloseIconStyle { Close, ArrowBack }
