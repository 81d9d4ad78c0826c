/*
 * Stream tab: the user picks direct-to-phone WebRTC or a protocol and URL, picks the frame rate,
 * starts and stops the stream, and sees status and a preview. StreamScreen turns controller.state
 * into a preview target and a row of flags. It passes them in order to streamScreenContent through
 * a StreamScreenContent holder called with the current composer. StreamPreview shows HLS previews
 * through PlayerPreview, and hands Web previews to whatever app handles the URL through an
 * ACTION_VIEW intent.
 */
package com.garvira.examples.android.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.garvira.examples.android.GarviraExampleController
import com.garvira.examples.android.GarviraExampleState
import com.garvira.examples.android.ui.AppColor
import com.garvira.examples.android.ui.OfflineNotice

@Composable
internal fun StreamScreen(controller: GarviraExampleController) {
    val state = controller.state
    // Remembered so the same FocusRequester stays attached to the stream URL field across
    // recompositions.
    val focus = remember { FocusRequester() }
    // Protocol "webrtc" maps to a Web preview and any other protocol, e.g. "srt", to Hls; with no
    // previewUrl the target is Web with an empty URL, which is never drawn.
    val target = state.previewUrl?.let { StreamPreviewTarget(if (state.streamProtocol == "webrtc") StreamPreviewKind.Web else StreamPreviewKind.Hls, it) }
        ?: StreamPreviewTarget(StreamPreviewKind.Web, "")
    // Fifteen positional arguments, many of them Booleans, so a swap still compiles; the order
    // must match streamScreenContent's parameters.
    StreamScreenContent(
        state.connectedDevice != null, state.activeAction != null, state.streaming, state, LocalSoftwareKeyboardController.current,
        controller, state.streamCloudServerEnabled, state.directPhoneWebRtc, state.localPreviewReady, target, state.streamTargetUrl,
        focus, state.directStreamReceiverRunning, state.streamPreviewReady, controller.streamConfigurationChangeInProgress,
    )(currentComposer, 0)
}

/** The stream screen's body: where to stream, how, start and stop, and the preview. */
internal fun streamScreenContent(
    connected: Boolean, busy: Boolean, streaming: Boolean, state: GarviraExampleState, keyboard: SoftwareKeyboardController?,
    controller: GarviraExampleController, cloudServer: Boolean, directPhone: Boolean, localPreviewReady: Boolean,
    previewTarget: StreamPreviewTarget, url: String, focusRequester: FocusRequester, receiverRunning: Boolean,
    previewReady: Boolean, configurationChanging: Boolean, composer: Composer, changed: Int,
): Any? = runComposable(17, composer, changed) {
    if (!connected) OfflineNotice()
    Section("Stream settings") {
        // Turning this on hides the protocol, URL and cloud-server controls.
        Toggle("Direct to this phone (WebRTC)", directPhone, onChange = controller::setDirectPhoneWebRtc)
        if (!directPhone) {
            Choice(listOf("rtmp", "srt", "webrtc"), state.streamProtocol, { it.uppercase() }, controller::setStreamProtocol)
            // The trailing lambda hides the soft keyboard when one is present.
            Field("Stream URL", url, StreamScreenStreamUrlSetter(controller), modifier = Modifier.focusRequester(focusRequester)) { keyboard?.hide() }
            Toggle("Cloud server", cloudServer, onChange = StreamScreenCloudServerEnabledSetter(controller))
        }
        // Frame rate is limited to 15, 24 or 30.
        Choice(listOf(15, 24, 30), state.streamFps, { "$it fps" }, StreamScreenStreamFpsSetter(controller))
        // Line is given null while no settings change is in progress.
        Line(if (configurationChanging) "Applying the new settings…" else null, AppColor.amber)
    }
    Section("Stream") {
        Buttons {
            // Start also needs no other action running, but Stop needs only a connected device and
            // a running stream.
            ActionButton("Start stream", connected && !streaming && !busy, controller::startStream)
            ActionButton("Stop stream", connected && streaming, controller::stopStream)
        }
        Line(state.streamStatus)
        Line(state.streamLastEvent?.let { "Last event: $it" }, AppColor.muted)
        Line(state.localStreamStatus)
        // Reads, for example, "Phone receiver running, preview ready"; null while the receiver is
        // stopped.
        Line(if (receiverRunning) "Phone receiver running${if (previewReady) ", preview ready" else ""}" else null)
        // Needs both a ready local preview and a non-empty URL, so the empty fallback target is
        // never shown.
        if (localPreviewReady && previewTarget.url.isNotEmpty()) StreamPreview(previewTarget)
    }
}

@Composable
private fun StreamPreview(target: StreamPreviewTarget) {
    val context = LocalContext.current
    when (target.kind) {
        StreamPreviewKind.Hls -> {
            Line("HLS preview: ${target.url}", AppColor.muted)
            PlayerPreview(target.url, "HLS player", ::StreamScreenHlsPreviewDisposable)
        }
        StreamPreviewKind.Web -> Buttons {
            ActionButton("Open preview") {
                // FLAG_ACTIVITY_NEW_TASK lets the start work from any Context; if no app handles
                // the URL, startActivity throws ActivityNotFoundException.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }
}
