/*
 * Suspends until the SDK's version-info request returns, handing back its result without touching
 * controller state.
 */
package com.garvira.examples.android

import com.garvira.bluetoothsdk.VersionInfoResult

class RefreshGarviraLiveVersionPayload(
    private val controller: GarviraExampleController,
) {
  suspend operator fun invoke(): VersionInfoResult {
    return controller.garviraBluetoothSdk.requestVersionInfo()
  }
}
