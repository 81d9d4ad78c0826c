/*
 * Captures what the Wi-Fi section composable needs, including the controller, the screen state and
 * three MutableState holders, so the section can run again when invoke is called with a Composer
 * and change flags.
 */
package com.garvira.examples.android.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.garvira.bluetoothsdk.WifiStatus
import com.garvira.examples.android.GarviraExampleController
import com.garvira.examples.android.GarviraExampleState

// Composable content of the Wi-Fi section, bound to its captured values.
class WifiSectionContentLambda(
    val connected: Boolean,
    val network: WifiStatus.Connected,
    val networks: List<*>,
    val busy: Boolean,
    val controller: GarviraExampleController,
    val saved: List<*>,
    val state: GarviraExampleState,
    val selected: MutableState<*>,
    val password: MutableState<*>,
    val showPassword: MutableState<*>,
    val changed: Int
) : (Composer, Int) -> Any? {
    /**
     * Passes the eleven captured values in field order, then composer and changedFlags, to
     * wifiSectionContent and returns its result.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? {
        return wifiSectionContent(
            connected, network, networks, busy, controller, saved, state,
            selected, password, showPassword, changed, composer, changedFlags
        )
    }
}
