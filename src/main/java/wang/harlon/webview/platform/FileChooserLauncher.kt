/*
 * Holds at most one waiting WebView file callback and answers it exactly once. A capture request
 * goes to the camera, asking for the camera permission first if it is not held. Any other request
 * opens the document picker, single or multiple by mode. The host wires each launcher's result to
 * the matching on*Result method, and every path ends in answer, which delivers the URIs and clears
 * the callback.
 */
package wang.harlon.webview.platform

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import androidx.activity.result.ActivityResultLauncher
import wang.harlon.webview.core.WebViewConfig

/** Answers a page's `<input type=file>` from the document picker or the camera, once per request. */
internal class FileChooserLauncher(
    private val context: Context,
    config: WebViewConfig,
    private val singleLauncher: ActivityResultLauncher<Array<String>>,
    private val multiLauncher: ActivityResultLauncher<Array<String>>,
    private val cameraLauncher: ActivityResultLauncher<Uri>,
    private val cameraPermLauncher: ActivityResultLauncher<String>,
) {
    private var callback: ValueCallback<Array<Uri>>? = null
    private var cameraUri: Uri? = null

    fun onShowFileChooser(callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
        // An earlier request that is still waiting is settled with null before this one replaces
        // it.
        answer(null)
        this.callback = callback
        if (params.isCaptureEnabled) {
            val camera = Manifest.permission.CAMERA
            if (context.checkSelfPermission(camera) == PackageManager.PERMISSION_GRANTED) openCamera()
            else cameraPermLauncher.launch(camera)
        } else {
            val types = params.acceptTypes.filter { it.isNotBlank() }.ifEmpty { listOf("*/*") }.toTypedArray()
            if (params.mode == FileChooserParams.MODE_OPEN_MULTIPLE) multiLauncher.launch(types)
            else singleLauncher.launch(types)
        }
        // Returning true tells the WebView that this callback will be answered.
        return true
    }

    fun onPickerResult(uri: Uri?) = answer(uri?.let { arrayOf(it) })

    /**
     * An empty selection is sent as null, the same as a cancelled picker.
     */
    fun onMultiPickerResult(uris: List<Uri>) = answer(uris.toTypedArray().takeIf { it.isNotEmpty() })

    /**
     * A failed or cancelled capture answers null, even though an image entry was already inserted.
     */
    fun onCameraResult(success: Boolean) = answer(cameraUri?.takeIf { success }?.let { arrayOf(it) })

    fun onCameraPermissionResult(granted: Boolean) = if (granted) openCamera() else answer(null)

    fun dispose() = answer(null)

    private fun openCamera() {
        // The photo's target URI is created in MediaStore before launching; if insert returns
        // null, the request is answered with null.
        cameraUri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())
        cameraUri?.let(cameraLauncher::launch) ?: answer(null)
    }

    private fun answer(uris: Array<Uri>?) {
        // With no callback waiting this is a no-op, so late or repeated results do nothing.
        callback?.onReceiveValue(uris)
        callback = null
    }
}
