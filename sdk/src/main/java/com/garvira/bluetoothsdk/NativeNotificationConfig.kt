package com.garvira.bluetoothsdk

/** Whether phone notifications are forwarded to the glasses. */
data class NativeNotificationConfig(val enabled: Boolean)
