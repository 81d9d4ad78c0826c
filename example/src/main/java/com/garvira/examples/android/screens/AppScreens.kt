/*
 * Top-level Compose layout and the Device tab. GarviraExampleApp keeps the selected tab index and
 * draws a tab row from TABS. Below it, one scrolling column shows a header, the screen for that
 * tab, the shared status and log, and bottom padding for the keyboard. DeviceScreen reads
 * controller.state on each recomposition and builds action objects around the controller for its
 * buttons, enabling them from the selected and connected device. DeviceModel.drawable picks the
 * picture shown beside each scanned device.
 */
package com.garvira.examples.android.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvira.bluetoothsdk.DeviceModel
import com.garvira.examples.android.GarviraExampleController
import com.garvira.examples.android.R
import com.garvira.examples.android.ui.AppColor
import com.garvira.examples.android.ui.PageHeader
import com.garvira.examples.android.ui.scrollBottomPadding

/**
 * The order must match the indexes in GarviraExampleApp's when: index 5, and any index past it,
 * falls to SystemScreen.
 */
internal val TABS = listOf("Device", "Camera", "Stream", "Wi-Fi", "Audio", "System")

@Composable
fun GarviraExampleApp(controller: GarviraExampleController) {
    // rememberSaveable keeps the chosen tab across activity recreation such as rotation.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize().background(AppColor.page)) {
        TabRow(selectedTabIndex = tab) {
            TABS.forEachIndexed { index, title -> Tab(selected = tab == index, onClick = { tab = index }, text = { Text(title, fontSize = 11.sp) }) }
        }
        // weight(1f) gives this scrolling column all the height left under the tab row.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Spacer(Modifier.height(12.dp))
            PageHeader(TABS[tab])
            when (tab) {
                0 -> DeviceScreen(controller)
                1 -> CameraScreen(controller)
                2 -> StreamScreen(controller)
                3 -> WifiScreen(controller)
                4 -> AudioScreen(controller)
                else -> SystemScreen(controller)
            }
            // Status and log appear under every tab, after that tab's own screen.
            StatusAndLog(controller.state)
            // The spacer's height comes from scrollBottomPadding, so the end of the content can
            // scroll clear of the keyboard.
            Spacer(Modifier.height(scrollBottomPadding()))
        }
    }
}

/**
 * Any model not listed here gets the unknown-wearable picture.
 */
internal fun DeviceModel.drawable(): Int = when (this) {
    DeviceModel.GARVIRA_LIVE -> R.drawable.garvira_live
    DeviceModel.GARVIRA_NEX -> R.drawable.garvira_display
    DeviceModel.G1 -> R.drawable.even_realities_g1
    DeviceModel.G2 -> R.drawable.even_realities_g2
    DeviceModel.Z100 -> R.drawable.vuzix_z100
    else -> R.drawable.unknown_wearable
}

@Composable
internal fun DeviceScreen(controller: GarviraExampleController) {
    val state = controller.state
    Section("Glasses") {
        // Shows, for example, "Connected: <name> (<deviceType>)", or "Not connected" when no
        // device is connected.
        Line(state.connectedDevice?.let { "Connected: ${it.name} (${it.model.deviceType})" } ?: "Not connected")
        Buttons {
            // Scan gets no enabled flag, unlike the other three buttons.
            ActionButton("Scan", onClick = DeviceScreenStartScanAction(controller))
            // Connect and Pair need a device picked from the scan list; Unpair needs a connected
            // one.
            ActionButton("Connect", state.selectedDeviceId != null, DeviceScreenConnectAction(controller))
            ActionButton("Pair", state.selectedDeviceId != null, DeviceScreenPairAction(controller))
            ActionButton("Unpair", state.connectedDevice != null, DeviceScreenUnpairAction(controller))
        }
        Line(state.scanHint, AppColor.muted)
        // Tapping a row passes its id to selectDevice, and the selected row gets the accent colour
        // at 12% alpha.
        state.devices.forEach { device ->
            val selected = device.id == state.selectedDeviceId
            Row(
                Modifier.fillMaxWidth().clickable { controller.selectDevice(device.id) }
                    .background(if (selected) AppColor.accent.copy(alpha = 0.12f) else AppColor.page).padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Image(painterResource(device.model.drawable()), contentDescription = device.model.deviceType, modifier = Modifier.size(40.dp))
                Column {
                    Text(device.name, fontSize = 14.sp, color = AppColor.Ink)
                    // The selected row's subtitle reads, for example, "<deviceType> · selected".
                    Text(device.model.deviceType + if (selected) " · selected" else "", fontSize = 12.sp, color = AppColor.muted)
                }
            }
        }
    }
    Section("Display") {
        Buttons {
            // Both display actions are enabled only while glasses are connected.
            ActionButton("Display Hello", state.connectedDevice != null, DeviceScreenDisplayHelloAction(controller))
            ActionButton("Clear Display", state.connectedDevice != null, DeviceScreenClearDisplayAction(controller))
        }
    }
    Section("Software update") {
        // The version line appears only once versions is non-null.
        state.versions?.let { Line("App ${it.appVersion} · BES ${it.besFirmwareVersion} · MTK ${it.mtkFirmwareVersion}") }
        Line(state.otaStatus)
        Buttons {
            ActionButton("Check for OTA update", state.connectedDevice != null, DeviceScreenCheckForOtaUpdateAction(controller))
            ActionButton("Start OTA update", state.connectedDevice != null, DeviceScreenStartOtaUpdateAction(controller))
        }
    }
    Section("Phone") {
        // Enabled without glasses, since it acts only on the phone.
        Buttons { ActionButton("Open Bluetooth settings", onClick = OpenBluetoothSettingsReference(controller)) }
    }
}
