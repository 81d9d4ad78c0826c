/*
 * Camera tab: it chooses photo or video capture, sets the media server upload URL, and shows
 * previews of the last photo or video. CameraScreen keeps the chosen photo size in remembered
 * state. It passes that size and flags derived from controller.state to cameraScreenContent
 * through a CameraScreenContent holder called with the current composer. In photo mode the screen
 * asks the controller to capture and offers two previews: the server's copy and the file the phone
 * receiver saved. PhotoPreview loads the picture on the IO dispatcher from either a file URI or an
 * HTTP URL.
 */
package com.garvira.examples.android.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.garvira.bluetoothsdk.PhotoSize
import com.garvira.examples.android.GarviraExampleController
import com.garvira.examples.android.GarviraExampleState
import com.garvira.examples.android.PhotoDestination
import com.garvira.examples.android.PhotoPreviewDetails
import com.garvira.examples.android.ui.AppColor
import com.garvira.examples.android.ui.OfflineNotice
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun CameraScreen(controller: GarviraExampleController) {
    val state = controller.state
    // remember, not rememberSaveable, so the size goes back to MEDIUM when the activity is
    // recreated.
    val photoSize = remember { mutableStateOf(PhotoSize.MEDIUM) }
    // The order is connected, controller, busy (any action running), state, video mode, recording,
    // size, and it must match cameraScreenContent's parameters.
    CameraScreenContent(
        state.connectedDevice != null, controller, state.activeAction != null, state,
        state.captureMode == CameraCaptureMode.VIDEO, state.recordingVideoId != null, photoSize,
    )(currentComposer, 0)
}

/** The camera screen's body: capture mode, destination, photo or video controls, previews, webhook. */
@Suppress("UNCHECKED_CAST")
internal fun cameraScreenContent(
    connected: Boolean, controller: GarviraExampleController, busy: Boolean, state: GarviraExampleState,
    videoMode: Boolean, recording: Boolean, photoSize: MutableState<*>, composer: Composer, changed: Int,
): Any? = runComposable(30, composer, changed) {
    // CameraScreen passes a MutableState<PhotoSize>, so the unchecked cast holds for that call.
    val size = photoSize as MutableState<PhotoSize>
    if (!connected) OfflineNotice(Modifier.padding(16.dp))
    Section("Capture") {
        // Mode labels are the enum name in lower case with its first letter raised, so VIDEO shows
        // as "Video".
        Choice(CameraCaptureMode.entries, state.captureMode, { it.name.lowercase().replaceFirstChar(Char::uppercase) }, controller::setCaptureMode)
        Field("Media server upload URL", state.webhookUrl, CameraScreenWebhookUrlSetter(controller))
        // Disabled while the URL is blank or another action is running.
        Buttons { ActionButton("Test webhook", state.webhookUrl.isNotBlank() && !busy, controller::testWebhookUrl) }
        Line(state.message)
        Line(state.cameraStatus, AppColor.muted)
    }
    // Only one of the Photo and Video sections is shown at a time.
    if (!videoMode) {
        Section("Photo") {
            Choice(PhotoDestination.entries, state.photoDestination, ::destinationLabel, controller::setPhotoDestination)
            // Picking a size changes only this local state; the controller sees the size when a
            // button below is pressed.
            Choice(PhotoSize.entries, size.value, { it.value }, { size.value = it })
            Buttons {
                ActionButton("Take photo", connected) { controller.takePhoto(size.value) }
                ActionButton("Warm up camera", connected) { controller.warmUpCamera(size.value) }
                ActionButton("Apply photo defaults", connected) { controller.applyPhotoCaptureDefaults(size.value) }
            }
            Line(state.photoStatus)
            // Both previews get the same photoPreviewDetails, and PhotoPreview shows a server
            // preview only when the source label is not "Phone receiver" and a phone preview only
            // when it is, so at most one of them draws.
            ServerPhotoPreview(state.photoPreviewDetails, state.photoUrl != null, false, { state.photoUrl?.let(controller::openPhoto) }, Modifier, 0, 0)(currentComposer, 0)
            state.lastPhotoPreviewFileUri?.let { file ->
                PhonePhotoPreview(state.photoPreviewDetails, true, true, { controller.openPhoto(file) }, Modifier, 0, 0)(currentComposer, 0)
            }
        }
    } else {
        Section("Video") {
            // Shows the same state.webhookUrl as the Capture field; its setter forwards the text
            // to controller.setWebhookUrl.
            Field("Video upload URL", state.webhookUrl, CameraScreenVideoWebhookUrlSetter(controller))
            Buttons {
                // recordingVideoId being set decides which of Start and Stop is enabled.
                ActionButton("Start video", connected && !recording, controller::startVideo)
                ActionButton("Stop video", connected && recording, controller::stopVideo)
            }
            // The pending text is shown until the upload arrives, then the preview details'
            // headline.
            Line(if (state.videoPreviewPending) "Waiting for the video upload…" else state.videoPreviewDetails.headline)
            state.videoUrl?.let { VideoPreview(it) }
        }
    }
}

/**
 * The when has no else, so a new PhotoDestination entry will not compile until it gets a label
 * here.
 */
private fun destinationLabel(destination: PhotoDestination) = when (destination) {
    PhotoDestination.MACBOOK_SERVER -> "Laptop server"
    PhotoDestination.THIS_PHONE -> "This phone"
    PhotoDestination.GLASSES_STORAGE -> "Glasses storage"
}

/** The laptop server's copy of the last photo. */
internal fun serverPhotoPreview(
    details: PhotoPreviewDetails, loaded: Boolean, fromPhone: Boolean, onOpen: () -> Unit, modifier: Modifier,
    changedFlags: Int, defaultFlags: Int, composer: Composer, changed: Int,
): Any? = runComposable(65, composer, changed) { PhotoPreview("Server photo", details, loaded, fromPhone, onOpen, modifier) }

/** The photo the glasses uploaded to this phone. */
internal fun phonePhotoPreview(
    details: PhotoPreviewDetails, loaded: Boolean, fromPhone: Boolean, onOpen: () -> Unit, modifier: Modifier,
    changedFlags: Int, defaultFlags: Int, composer: Composer, changed: Int,
): Any? = runComposable(68, composer, changed) { PhotoPreview("Phone photo", details, loaded, fromPhone, onOpen, modifier) }

@Composable
private fun PhotoPreview(title: String, details: PhotoPreviewDetails, loaded: Boolean, fromPhone: Boolean, onOpen: () -> Unit, modifier: Modifier) {
    // Draws nothing unless the photo is loaded and its source matches this preview's side.
    if (!loaded || (details.sourceLabel == "Phone receiver") != fromPhone) return
    // The photo itself: the file the phone receiver saved, or the bytes fetched from the server.
    val photo by produceState<Bitmap?>(null, details.url) {
        // Loading runs off the main thread, and any failure, such as a network error or bytes that
        // are not an image, leaves the photo null so no image is drawn.
        value = withContext(Dispatchers.IO) {
            runCatching {
                val url = details.url ?: return@runCatching null
                // A null URL gives null; "file:" URLs are decoded from their path, and any other
                // URL is downloaded whole with readBytes.
                if (url.startsWith("file:")) BitmapFactory.decodeFile(Uri.parse(url).path) else URL(url).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            }.getOrNull()
        }
    }
    Column(modifier) {
        Line(title)
        photo?.let { Image(it.asImageBitmap(), "$title, tap to open", Modifier.fillMaxWidth().height(160.dp).clickable(onClick = onOpen)) }
        // An unknown byte count prints "?", as in "Phone receiver: ? bytes image/jpeg".
        Line("${details.sourceLabel}: ${details.byteCount ?: "?"} bytes ${details.mimeType.orEmpty()}")
        // The size line appears only when the width is known.
        details.width?.let { Line("${it}x${details.height}") }
        Line(details.url, AppColor.muted)
    }
}

@Composable
private fun VideoPreview(url: String) {
    Line("Video preview: $url", AppColor.muted)
    // Playback and its cleanup are left to PlayerPreview, given
    // CameraScreenVideoPreviewDisposable.
    PlayerPreview(url, "Video player", ::CameraScreenVideoPreviewDisposable)
}
