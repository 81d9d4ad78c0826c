package com.garvira.examples.android

import com.garvira.bluetoothsdk.WifiStatusEvent

/**
 * Sends Wi-Fi credentials as the Wi-Fi setup flow and returns the status event.
 */
internal suspend fun GarviraExampleController.sendWifiCredentialsStatus(ssid: String, requiresPassword: Boolean, password: String): WifiStatusEvent {
  // Networks without a password get an empty string, so leftover password text is never sent.
  val passwordToSend = if (requiresPassword) password else ""
  return garviraBluetoothSdk.sendWifiCredentials(ssid, passwordToSend)
}
