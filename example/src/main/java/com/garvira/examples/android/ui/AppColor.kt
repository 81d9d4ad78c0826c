package com.garvira.examples.android.ui

import androidx.compose.ui.graphics.Color

/** The app's colours. [Ink] is the headline colour, [ink] the body text. */
object AppColor {
    @get:JvmName("getHeadlineInk")
    val Ink = Color(0xFF101828)
    val ink = Color(0xFF1F2937)
    val border = Color(0x33101828)
    val muted = Color(0xFF667085)
    val amber = Color(0xFFB54708)
    val accent = Color(0xFF2563EB)
    val danger = Color(0xFFB42318)
    val page = Color(0xFFEEF2F7)
}
