/*
 * Registers activity-result launchers for the camera, the gallery picker and the location and
 * microphone permission prompts, and returns a MediaActions bundle whose callbacks drive them. The
 * launchers and callbacks share state through one-element remembered arrays: the camera's target
 * file, the pending location grant, the deferred recording start and the last GPS fix. Every
 * photo, whether from the camera or the gallery, passes through store. It shrinks the photo into a
 * new JPEG and records it against the form, tagged with the latest fix if a geotag pass has
 * succeeded.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.jalroro.doa.geoglyphs.field.LocalApp
import com.jalroro.doa.geoglyphs.field.capture.Gps
import com.jalroro.doa.geoglyphs.field.capture.Photos
import com.jalroro.doa.geoglyphs.field.domain.Coords
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch

/**
 * Wires the capture launchers (camera / gallery / GPS / mic) for a form.
 * Photos are stored as media of [formId]; errors surface via [onError].
 */
@Composable
fun rememberMediaActions(
    formId: String,
    onError: (String) -> Unit = {},
): MediaActions {
    val app = LocalApp.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // The file the camera is currently writing into.
    val pending = remember { arrayOfNulls<File>(1) }
    // Pending result of a permission request, resolved by the result callback.
    val pendingGrant = remember { arrayOfNulls<CompletableDeferred<Boolean>>(1) }
    // Pending continuation resolved once the mic permission comes back.
    val pendingMic = remember { arrayOfNulls<() -> Unit>(1) }
    // The fix from the latest successful geotag pass.
    val fix = remember { arrayOfNulls<Coords.LatLng>(1) }

    // Stores one photo as media of the form, reporting failures via onError.
    suspend fun store(uri: Uri) {
        // store never throws, so one failed photo in a gallery batch does not stop the rest of the
        // batch.
        runCatching {
            // A random UUID gives each stored copy its own name, separate from the camera's
            // capture file, which is deleted afterwards.
            val out = File(app.repo.mediaDir(), UUID.randomUUID().toString() + ".jpg")
            Photos.shrink(ctx, uri, out)
            app.repo.addMedia(
                formId,
                "PHOTO",
                out,
                "image/jpeg",
                fix[0]?.lat,
                fix[0]?.lng,
            )
        }.onFailure {
            onError(it.message ?: "Photo could not be saved")
        }
    }

    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val src = pending[0]
        // ok is false when the user backs out of the camera, and then nothing is stored.
        if (ok && src != null) {
            scope.launch {
                store(Uri.fromFile(src))
                // The raw capture is deleted once store returns, whether or not the save
                // succeeded, because store writes its own shrunk copy.
                src.delete()
            }
        }
    }

    val cameraPermission =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                // Once permission is granted, this takes the same path as the already-granted
                // branch in camera.
                launchCamera(ctx, app.repo.mediaDir(), pending) { camera.launch(it) }
            } else {
                onError("Camera permission is needed to take photos")
            }
        }

    // Multi-select: a batch of gallery shots becomes a batch of items.
    val pick = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(10),
    ) { uris ->
        scope.launch { uris.forEach { store(it) } }
    }

    val location =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            pendingGrant[0]?.complete(granted)
        }

    val mic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            pendingMic[0]?.invoke()
        } else {
            onError("Microphone permission is needed to record")
        }
        // The slot is cleared on either outcome, so a stale start cannot run on a later grant.
        pendingMic[0] = null
    }

    // Keyed on formId, the actions are rebuilt only when the form changes.
    return remember(formId) {
        MediaActions(
            camera = {
                if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    launchCamera(ctx, app.repo.mediaDir(), pending) { camera.launch(it) }
                } else {
                    cameraPermission.launch(Manifest.permission.CAMERA)
                }
            },
            gallery = {
                pick.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                )
            },
            gps = {
                val granted = ContextCompat.checkSelfPermission(
                    ctx,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                ) == PackageManager.PERMISSION_GRANTED
                val access = if (granted) true else {
                    val grant = CompletableDeferred<Boolean>()
                    // The deferred is stored before the prompt is launched, so the result callback
                    // can find it; await then suspends until the user answers.
                    pendingGrant[0] = grant
                    location.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                    grant.await()
                }
                if (!access) {
                    null
                } else {
                    // A null from Gps.fix makes gps return null and leaves the previous fix
                    // in place.
                    Gps.fix(ctx)?.let { loc ->
                        Coords.LatLng(loc.latitude, loc.longitude).also {
                            fix[0] = it
                        }
                    }
                }
            },
            ensureMic = { start ->
                val granted = ContextCompat.checkSelfPermission(
                    ctx,
                    Manifest.permission.RECORD_AUDIO,
                ) == PackageManager.PERMISSION_GRANTED
                if (granted) {
                    start()
                } else {
                    // The start is parked here and invoked from the mic callback only if the user
                    // grants the permission.
                    pendingMic[0] = start
                    mic.launch(Manifest.permission.RECORD_AUDIO)
                }
            },
        )
    }
}

// Creates the capture file, remembers it in [pending] and hands its content URI to [launch].
private fun launchCamera(ctx: Context, dir: File, pending: Array<File?>, launch: (Uri) -> Unit) {
    // The name is based on a timestamp, so two captures in the same millisecond would share a
    // file.
    val file = File(dir, "capture-" + System.currentTimeMillis().toString() + ".jpg")
    pending[0] = file
    // The authority is the package name plus ".files". FileProvider throws unless a provider with
    // that authority covers dir.
    val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", file)
    launch(uri)
}
