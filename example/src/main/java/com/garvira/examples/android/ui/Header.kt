/*
 * Draws a centred, bold page title inside a full-width bar with side and bottom margins.
 */
package com.garvira.examples.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PageHeader(title: String) {
    // Padding comes before height, so the 38dp is the inner area: the box measures 52dp tall (38 +
    // 14), and its content spans the full width minus 32dp.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(bottom = 14.dp)
            .height(38.dp)
    ) {
        Text(
            text = title,
            modifier = Modifier.align(Alignment.Center),
            color = AppColor.Ink,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
