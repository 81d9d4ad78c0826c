package com.garvira.examples.android.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garvira.bluetoothsdk.TouchGesture
import com.garvira.bluetoothsdk.WifiScanResult
import com.garvira.bluetoothsdk.WifiStatus
import com.garvira.examples.android.GarviraExampleController
import com.garvira.examples.android.GarviraExampleState
import com.garvira.examples.android.ui.AppColor

@Composable
internal fun WifiScreen(controller: GarviraExampleController) {
    val state = controller.state
    val connected = state.connectedDevice != null
    val selected = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val showPassword = remember { mutableStateOf(false) }
    val wifi = state.wifiStatus
    if (wifi is WifiStatus.Connected) {
        WifiSectionContentLambda(connected, wifi, state.wifiNetworks, state.activeAction != null, controller, emptyList<Any>(), state, selected, password, showPassword, 0)(currentComposer, 0)
    } else {
        WifiSection(connected, null, state.wifiNetworks, controller, state, selected, password, showPassword)
    }
    Section("Gallery and hotspot") {
        Toggle("Gallery mode", state.galleryMode, connected, controller::setGalleryMode)
        Toggle("Hotspot", state.hotspot != null, connected, controller::setHotspot)
        state.hotspot?.let {
            Line("Hotspot ${it.ssid} · password ${it.password}")
            Line("Gallery server ${it.serverUrl}")
        }
        Buttons {
            ActionButton("Copy server URL", state.hotspot != null, CopyGalleryServerUrlReference(controller))
            ActionButton("Copy password", state.hotspot != null, CopyGalleryHotspotPasswordReference(controller))
            ActionButton("Open gallery server", state.hotspot != null, OpenGalleryServerReference(controller))
        }
        Line(state.galleryServerStatus, if (state.galleryServerReachable == false) AppColor.danger else AppColor.ink)
    }
}

/** The Wi-Fi section while the glasses are on a network: that network first, then the others. */
@Suppress("UNCHECKED_CAST")
internal fun wifiSectionContent(
    connected: Boolean, network: WifiStatus.Connected, networks: List<*>, busy: Boolean, controller: GarviraExampleController,
    saved: List<*>, state: GarviraExampleState, selected: MutableState<*>, password: MutableState<*>, showPassword: MutableState<*>,
    capturedFlags: Int, composer: Composer, changed: Int,
): Any? = runComposable(33, composer, changed) {
    WifiSection(
        connected && !busy, network, networks as List<WifiScanResult>, controller, state,
        selected as MutableState<String>, password as MutableState<String>, showPassword as MutableState<Boolean>,
    )
}

@Composable
private fun WifiSection(
    enabled: Boolean, network: WifiStatus.Connected?, networks: List<WifiScanResult>, controller: GarviraExampleController,
    state: GarviraExampleState, selected: MutableState<String>, password: MutableState<String>, showPassword: MutableState<Boolean>,
) {
    Section("Glasses Wi-Fi") {
        Line(network?.let { "Connected to ${it.ssid}" } ?: "Not on Wi-Fi")
        Line(state.wifiStatusText, AppColor.muted)
        Buttons {
            ActionButton("Scan networks", enabled, controller::scanWifiNetworks)
            if (network != null) ActionButton("Forget network", enabled, ForgetCurrentWifiNetworkReference(controller))
            ActionButton("Open Wi-Fi settings", onClick = OpenWifiSettingsReference(controller))
        }
        networks.forEach { candidate ->
            val mark = if (candidate.ssid == selected.value) "▶ " else ""
            Line("$mark${candidate.ssid} · ${if (candidate.requiresPassword) "secured" else "open"} · ${candidate.signalLevel}/4")
            androidx.compose.material3.Text(
                "Use ${candidate.ssid}", color = AppColor.accent,
                modifier = Modifier.clickable { selected.value = candidate.ssid }.padding(4.dp),
            )
        }
        if (selected.value.isNotEmpty()) {
            val secured = networks.firstOrNull { it.ssid == selected.value }?.requiresPassword != false
            if (secured) {
                Field("Password for ${selected.value}", password.value, { password.value = it }, secret = !showPassword.value)
                Toggle("Show password", showPassword.value) { showPassword.value = it }
            }
            Buttons {
                ActionButton("Send credentials", enabled) { controller.sendWifiCredentials(selected.value, password.value) }
            }
        }
    }
}

@Composable
internal fun AudioScreen(controller: GarviraExampleController) {
    val state = controller.state
    val connected = state.connectedDevice != null
    Section("Audio route") {
        Buttons { ActionButton("Refresh audio route", onClick = RefreshAudioRouteReference(controller)) }
        state.audioProfiles.forEach { Line("${it.label}: ${if (it.connected) "connected" else "not connected"}") }
        state.phoneVolume?.let { Line("Phone media volume: $it") }
    }
    Section("Glasses volume") {
        Buttons {
            ActionButton("Refresh volume", connected, RefreshGlassesMediaVolumeReference(controller))
            ActionButton("Volume -", connected && state.glassesVolume != null) { controller.changeGlassesMediaVolume((state.glassesVolume ?: 0) - 1) }
            ActionButton("Volume +", connected && state.glassesVolume != null) { controller.changeGlassesMediaVolume((state.glassesVolume ?: 0) + 1) }
        }
        Line(state.audioPanelStatus)
    }
    Section("Microphone") {
        Buttons {
            ActionButton("Record mic", connected && !state.micRecording, controller::startMicRecording)
            ActionButton("Stop and play", state.micRecording, controller::stopMicRecording)
            ActionButton("Stop playback", state.micPlaying, controller::stopMicPlayback)
        }
    }
}

@Composable
internal fun SystemScreen(controller: GarviraExampleController) {
    val state = controller.state
    val connected = state.connectedDevice != null
    val accent = AppColor.accent.value.toLong()
    val danger = AppColor.danger.value.toLong()
    ActionItemRestartLambda(
        "Version info", "App and firmware versions", accent, "Request", connected, state.activeAction != null, false, false,
        "", accent, controller::requestVersionInfo, {}, 0, 0, 0,
    )(currentComposer, 0)
    ActionItemRestartLambda(
        "Double tap", "The glasses' default double-tap behaviour", accent, "On", connected, false, true, false,
        "Off", danger, { controller.setTouchGesture(TouchGesture.DOUBLE_TAP, true) }, { controller.setTouchGesture(TouchGesture.DOUBLE_TAP, false) }, 0, 0, 0,
    )(currentComposer, 0)
    ActionItemRestartLambda(
        "Wi-Fi ADB", if (state.wifiAdbEnabled) "On" else "Off", accent, "Enable", connected, false, true, false,
        "Disable", danger, { controller.setWifiAdb(true) }, { controller.setWifiAdb(false) }, 0, 0, 0,
    )(currentComposer, 0)
    ActionItemRestartLambda(
        "Bluetooth", "The phone's Bluetooth settings", accent, "Open", true, false, false, false,
        "", accent, OpenBluetoothSettingsReference(controller), {}, 0, 0, 0,
    )(currentComposer, 0)
    Section("Result") { Line(state.systemStatus) }
}

/** One action item: title, subtitle, and one or two buttons in their accent colours. */
internal fun restartActionItem(
    title: String, subtitle: String, accent: Long, label: String, enabled: Boolean, busy: Boolean, hasSecond: Boolean,
    highlighted: Boolean, secondLabel: String, secondAccent: Long, action: () -> Unit, secondAction: () -> Unit,
    changed: Int, changed1: Int, defaultFlags: Int, composer: Composer, changedFlags: Int,
): Any? = runComposable(35, composer, changedFlags) {
    Section(title) {
        Line(subtitle, if (highlighted) Color(accent.toULong()) else AppColor.muted)
        Buttons {
            ActionButton(label, enabled && !busy, action)
            if (hasSecond) ActionButton(secondLabel, enabled && !busy, secondAction)
        }
    }
}
