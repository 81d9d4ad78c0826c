package com.garvira.examples.android.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.garvira.bluetoothsdk.WifiStatus
import com.garvira.examples.android.GarviraExampleController
import com.garvira.examples.android.GarviraExampleState

// Composable content of the Wi-Fi section, bound to its captured values.
class WifiSectionContentLambda(
    val firstFlag: Boolean,
    val connected: WifiStatus.Connected,
    val firstList: List<*>,
    val secondFlag: Boolean,
    val controller: GarviraExampleController,
    val secondList: List<*>,
    val state: GarviraExampleState,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val changed: Int
) : (Composer, Int) -> Any? {
    /**
     * Re-runs wifiSectionContent with the captured values in its parameter order. Three
     * MutableStates, two lists and two flags sit side by side, so a swap still compiles.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? {
        return wifiSectionContent(
            firstFlag, connected, firstList, secondFlag, controller, secondList, state,
            firstState, secondState, thirdState, changed, composer, changedFlags
        )
    }
}
