/*
 * Shared Compose styling for the example app: keyboard-aware bottom padding plus a translucent
 * card, a small caps-style label and an amber offline banner. The padding helper reads the two
 * keyboard composition locals, which some ancestor must provide or the defaults apply.
 */
package com.garvira.examples.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Whether the soft keyboard is visible, and its bottom inset. */
val LocalKeyboardVisible = staticCompositionLocalOf { false }
/**
 * Defaults to 0.dp when no provider is present; being static, any change recomposes the whole
 * provided subtree.
 */
val LocalKeyboardBottomInset = staticCompositionLocalOf { 0.dp }

/** Bottom padding for scrollable content, enlarged while the keyboard is shown. */
@Composable
fun scrollBottomPadding(): Dp {
    // While no keyboard shows, the fixed 140dp is returned.
    if (!LocalKeyboardVisible.current) return 140.dp
    val inset = LocalKeyboardBottomInset.current
    // The inset is floored at 380dp, then 24dp is added: an inset of 300dp gives 404dp, and 420dp
    // gives 444dp.
    return maxOf(inset, 380.dp) + 24.dp
}

/**
 * Wraps content in a full-width rounded card whose corner radius is taken as dp from an Int.
 */
@Composable
internal fun GlassCard(
    modifier: Modifier = Modifier,
    corner: Int = 28,
    padding: PaddingValues = PaddingValues(22.dp),
    content: @Composable () -> Unit,
) {
    // Clipping comes before the background so the gradient follows the rounded shape, and padding
    // comes last so content sits inside the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(corner.dp))
            .background(Brush.verticalGradient(listOf(Color(0xC7FFFFFF), Color(0x8CFFFFFF))))
            .border(1.dp, AppColor.border, RoundedCornerShape(corner.dp))
            .padding(padding),
    ) { content() }
}

// ─── Eyebrow label ────────────────────────────────────────────────────────────

@Composable
internal fun Eyebrow(text: String, color: Color = AppColor.muted, mono: Boolean = false) {
    // With mono on, the label uses a monospace font and letter spacing of 1.6sp instead of 1.2sp.
    Text(
        text           = text,
        fontSize       = 10.sp,
        fontWeight     = FontWeight.SemiBold,
        fontFamily     = if (mono) FontFamily.Monospace else FontFamily.SansSerif,
        letterSpacing  = if (mono) 1.6.sp else 1.2.sp,
        color          = color,
    )
}

@Composable
internal fun OfflineNotice(
    modifier: Modifier = Modifier,
    message: String = "Connect glasses on the Device tab to use camera, streaming, Wi-Fi, microphone, LED, and display controls.",
) {
    // The amber fill is at 12% alpha and its border at 28%.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(AppColor.amber.copy(alpha = 0.12f))
            .border(1.dp, AppColor.amber.copy(alpha = 0.28f), RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Alignment.Top keeps this marker beside the first line when the message wraps.
        Text("!", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = AppColor.amber)
        // Weight 1f gives the message the remaining row width, so long text wraps.
        Text(
            text = message,
            modifier = Modifier.weight(1f),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            color = AppColor.ink,
        )
    }
}
