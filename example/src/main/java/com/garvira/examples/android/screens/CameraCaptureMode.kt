/*
 * Lists the two capture modes a camera screen can switch between.
 */
package com.garvira.examples.android.screens

internal enum class CameraCaptureMode {
    PHOTO,
    VIDEO,
}
