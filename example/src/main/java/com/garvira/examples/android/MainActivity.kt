/*
 * Android entry activity. It builds one Bluetooth SDK instance and one example controller on the
 * application context, asks for whichever Bluetooth and location permissions are still missing,
 * and hosts the Compose screens. The keyboard's height is passed down to those screens through
 * composition locals. The SDK is closed when the activity is destroyed.
 */
package com.garvira.examples.android

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.garvira.bluetoothsdk.GarviraBluetoothSdk
import com.garvira.examples.android.screens.GarviraExampleApp
import com.garvira.examples.android.ui.LocalKeyboardBottomInset
import com.garvira.examples.android.ui.LocalKeyboardVisible

/** The app's start: makes the SDK and the controller, then shows the screens. */
class MainActivity : ComponentActivity() {
    /**
     * Readable from outside but assigned only here in onCreate; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var controller: GarviraExampleController
        private set
    private lateinit var sdk: GarviraBluetoothSdk

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sdk = GarviraBluetoothSdk(applicationContext)
        // The controller gets lifecycleScope, which is cancelled when this activity's lifecycle is
        // destroyed.
        controller = GarviraExampleController(applicationContext, sdk, lifecycleScope)
        val missing = permissions().filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // Only permissions not yet granted are requested, so when all are granted no dialog
        // appears.
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
        setContent {
            // The soft keyboard's height, from the IME insets, for the screens' scroll padding.
            val density = LocalDensity.current
            val keyboard = with(density) { WindowInsets.ime.getBottom(density).toDp() }
            // Any non-zero keyboard height counts as the keyboard being visible.
            CompositionLocalProvider(LocalKeyboardVisible provides (keyboard > 0.dp), LocalKeyboardBottomInset provides keyboard) {
                MaterialTheme { GarviraExampleApp(controller) }
            }
        }
    }

    override fun onDestroy() {
        // The SDK is closed before the superclass teardown runs.
        sdk.close()
        super.onDestroy()
    }

    /**
     * From Android 12 (S) on, BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions; below
     * that, only fine location is asked for.
     */
    private fun permissions() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
    } else {
        listOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
}
