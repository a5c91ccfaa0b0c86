/*
 * Turns a page's media request into Android runtime permissions through PERMISSIONS. Resources
 * with no mapped permission are ignored. If none remain the request is denied, and if all are held
 * it is granted at once. Otherwise it waits in pending while the system dialog runs. Only one
 * request waits at a time, so a new one denies the old.
 */
package wang.harlon.webview.platform

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.webkit.PermissionRequest
import androidx.activity.result.ActivityResultLauncher

/** Answers a page's camera/microphone request with the runtime permissions the user gives. */
internal class MediaPermissionLauncher(
    private val context: Context,
    private val permLauncher: ActivityResultLauncher<Array<String>>,
) {
    private var pending: PermissionRequest? = null
    private var wanted: Map<String, String> = emptyMap()

    fun onPermissionRequest(request: PermissionRequest) {
        pending?.deny()
        pending = null
        // Keeps only resources found in PERMISSIONS, paired with their permission, so a video and
        // audio request maps to CAMERA and RECORD_AUDIO.
        wanted = request.resources.mapNotNull { r -> PERMISSIONS[r]?.let { r to it } }.toMap()
        when {
            wanted.isEmpty() -> request.deny()
            wanted.values.all(::held) -> request.grant(wanted.keys.toTypedArray())
            else -> {
                pending = request
                permLauncher.launch(wanted.values.distinct().toTypedArray())
            }
        }
    }

    fun onSystemPermissionResult(result: Map<String, Boolean>) {
        // A result with nothing pending is ignored.
        val request = pending ?: return
        pending = null
        // A resource is granted when its permission was just given or is already held; in the
        // test, both denied leads to deny and both given grants both resources.
        val granted = wanted.filterValues { result[it] == true || held(it) }.keys
        if (granted.isEmpty()) request.deny() else request.grant(granted.toTypedArray())
    }

    fun dispose() {
        pending?.deny()
        pending = null
    }

    private fun held(permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    private companion object {
        val PERMISSIONS = mapOf(
            PermissionRequest.RESOURCE_VIDEO_CAPTURE to Manifest.permission.CAMERA,
            PermissionRequest.RESOURCE_AUDIO_CAPTURE to Manifest.permission.RECORD_AUDIO,
        )
    }
}
