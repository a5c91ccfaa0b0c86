package wang.harlon.webview.platform

import android.annotation.SuppressLint
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import wang.harlon.webview.bridge.JsBridgeAndroidBinder
import wang.harlon.webview.core.DownloadScripts
import wang.harlon.webview.core.UserAgentStrategy
import wang.harlon.webview.core.WebViewCommand
import wang.harlon.webview.core.WebViewConfig
import wang.harlon.webview.core.WebViewState
import wang.harlon.webview.logpanel.LogJsBridgeAndroidBinder
import wang.harlon.webview.logpanel.captureAndroidEnvironment

@SuppressLint("SetJavaScriptEnabled")
@Composable
actual fun PlatformWebView(
    state: WebViewState,
    config: WebViewConfig,
    modifier: Modifier,
) {
    val context = LocalContext.current

    // `remember` keeps these holders stable across recompositions; they get
    // wired up inside the `factory` / `DisposableEffect` lambdas and read
    // inside Compose callbacks (SdkWebChromeClient getters, AndroidView
    // onRelease, the pendingCommand LaunchedEffect).
    val holder = remember { WebViewHolder() }
    val launchers = remember { LauncherHolder() }

    // ---- Activity-Result launchers ----
    //
    // These are created *before* AndroidView so they're already registered
    // when the factory creates the WebView. The callbacks bounce back into
    // the FileChooserLauncher / MediaPermissionLauncher instances that the
    // DisposableEffect below installs.

    val singleFileLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
    ) { uri -> launchers.fileChooser?.onPickerResult(uri) }

    val multiFileLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris -> launchers.fileChooser?.onMultiPickerResult(uris) }

    val cameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture(),
    ) { success -> launchers.fileChooser?.onCameraResult(success) }

    val cameraPermLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted -> launchers.fileChooser?.onCameraPermissionResult(granted) }

    val mediaPermLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
    ) { result -> launchers.mediaPermission?.onSystemPermissionResult(result) }

    // Composition-scoped launcher wrappers. Re-created whenever `config`
    // changes; disposed when we leave composition.
    DisposableEffect(config) {
        // When config changes, onDispose disposes the previous instances before these replace
        // them.
        launchers.fileChooser = FileChooserLauncher(
            context = context,
            config = config,
            singleLauncher = singleFileLauncher,
            multiLauncher = multiFileLauncher,
            cameraLauncher = cameraLauncher,
            cameraPermLauncher = cameraPermLauncher,
        )
        launchers.mediaPermission = MediaPermissionLauncher(
            context = context,
            permLauncher = mediaPermLauncher,
        )
        onDispose {
            launchers.fileChooser?.dispose()
            launchers.mediaPermission?.dispose()
            launchers.fileChooser = null
            launchers.mediaPermission = null
        }
    }

    // ---- AndroidView ----
    //
    // Apply `imePadding()` on the Compose side of the interop boundary so
    // the WebView is kept clear of the on-screen keyboard.
    val rootModifier = modifier.imePadding()

    // The factory runs once per WebView, so settings, user agent and the download choice come from
    // the config seen at creation. Later config changes reach only the file-chooser launchers.
    AndroidView(
        modifier = rootModifier,
        factory = { ctx ->
            // Toggle the global flag before the WebView is created.
            if (config.enableRemoteDebugging) {
                // This is process-wide, not per view, and nothing here turns it back off.
                WebView.setWebContentsDebuggingEnabled(true)
            }

            // Sync the log-store state with config.
            if (config.enableLogPanel) {
                state.enableLogPanel()
            }

            WebView(ctx).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )

                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    // Allow media to start playing without a user gesture.
                    mediaPlaybackRequiresUserGesture = false
                    applyUserAgent(this, config.userAgent)
                }

                val binder = JsBridgeAndroidBinder(
                    webView = this,
                    dispatcher = state.jsBridge,
                    channelName = state.bridgeChannel,
                )
                holder.binder = binder

                // Mount the log-panel binder alongside the JS→Kotlin bridge
                // when the log panel is enabled. Its shim is injected on
                // every onPageFinished below. The Android environment is
                // captured into the LogStore at the same time.
                val logBinder = state.logStore?.let {
                    LogJsBridgeAndroidBinder(webView = this, store = it)
                }
                holder.logBinder = logBinder
                // Gated on the store itself, so the environment is captured exactly when a log
                // binder was created.
                if (state.logStore != null) {
                    captureAndroidEnvironment(webView = this, state = state)
                }

                // If downloads are disabled skip the download machinery —
                // interface, listener and the page hooks.
                val downloader = if (config.allowDownloads) {
                    AndroidWebDownloader(context = ctx, config = config).also { dl ->
                        addJavascriptInterface(dl.jsInterface(), "__kmpDownloadNative")
                        // The trailing content-length argument is ignored.
                        setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
                            dl.onDownloadStart(
                                webView = this,
                                url = url,
                                userAgent = userAgent,
                                contentDisposition = contentDisposition,
                                mimeType = mimeType,
                            )
                        }
                    }
                } else {
                    null
                }
                holder.downloader = downloader

                // Re-inject the JS bridge, the log shim and the download
                // hooks after every page load, since a new document drops them.
                webViewClient = SdkWebViewClient(
                    state = state,
                    onPageFinishedExtra = { view, _ ->
                        binder.injectShim()
                        logBinder?.injectShim()
                        if (downloader != null) {
                            // These hooks are injected only alongside the download interface added
                            // above.
                            view.evaluateJavascript(DownloadScripts.DOWNLOAD_NAME_HOOK_JS, null)
                            view.evaluateJavascript(DownloadScripts.WINDOW_OPEN_DOWNLOAD_HOOK_JS, null)
                        }
                    },
                )
                // The lambdas read the holder on each call, so the chrome client sees launchers
                // re-created after a config change without rebuilding the WebView.
                webChromeClient = SdkWebChromeClient(
                    state = state,
                    config = config,
                    fileChooser = { launchers.fileChooser },
                    mediaPermission = { launchers.mediaPermission },
                )

                // Attached last, so commands only reach a WebView that is already fully
                // configured.
                holder.attach(this)
            }
        },
        onRelease = { webView ->
            // onRelease is invoked when the view leaves composition. We
            // tear down everything we attached and destroy the WebView.
            webView.stopLoading()
            webView.webChromeClient = null
            holder.logBinder?.dispose()
            holder.logBinder = null
            holder.binder?.dispose()
            holder.binder = null
            holder.downloader?.dispose()
            holder.downloader = null
            webView.destroy()
            holder.detach()
        },
    )

    // ---- WebViewCommand dispatch ----
    //
    // Keys on `pendingCommand` so the effect re-runs the moment a command
    // is enqueued. The `?: return@` guards make it inert when there is no
    // command or no attached view.
    val pendingCommand = state.pendingCommand
    // Keyed on the snapshot, but the body re-reads state.pendingCommand, so it always acts on the
    // current value. One command runs per key change.
    LaunchedEffect(pendingCommand) {
        val command = state.pendingCommand ?: return@LaunchedEffect
        // Returning here skips consumeCommand, so the command stays pending while no WebView is
        // attached.
        val webView = holder.webView ?: return@LaunchedEffect
        when (command) {
            WebViewCommand.GoBack -> {
                // Without history this is a no-op and the command is still consumed.
                if (webView.canGoBack()) webView.goBack()
            }
            WebViewCommand.GoForward -> {
                if (webView.canGoForward()) webView.goForward()
            }
            WebViewCommand.Reload -> webView.reload()
            WebViewCommand.StopLoading -> webView.stopLoading()
            is WebViewCommand.LoadUrl -> {
                // Empty headers go through the single-argument overload instead of passing an
                // empty map.
                if (config.defaultHttpHeaders.isEmpty()) {
                    webView.loadUrl(command.url)
                } else {
                    webView.loadUrl(command.url, config.defaultHttpHeaders)
                }
            }
        }
        // Cleared only after the command has run, so each enqueued command executes once.
        state.consumeCommand()
    }
}

/**
 * Append and Prefix build on the WebView's current string, with null treated as empty. With
 * current "UA" and suffix " X/1", the result is "UA X/1". Runs once per new WebView, so the affix
 * is never stacked.
 */
private fun applyUserAgent(settings: WebSettings, strategy: UserAgentStrategy) {
    when (strategy) {
        // Keeps the WebView's own default string unchanged.
        UserAgentStrategy.Default -> Unit
        is UserAgentStrategy.Append ->
            settings.userAgentString =
                "${settings.userAgentString.orEmpty()}${strategy.suffix}"
        is UserAgentStrategy.Prefix ->
            settings.userAgentString =
                "${strategy.prefix}${settings.userAgentString.orEmpty()}"
        is UserAgentStrategy.Override ->
            settings.userAgentString = strategy.value
    }
}
