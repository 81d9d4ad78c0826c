package com.garvira.examples.android.screens

import androidx.compose.runtime.Composer

// Restarts a composable of the system screen with the values it captured.
class ActionItemRestartLambda(
    val title: String,
    val subtitle: String,
    val firstValue: Long,
    val detail: String,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val thirdFlag: Boolean,
    val fourthFlag: Boolean,
    val secondDetail: String,
    val secondValue: Long,
    val firstAction: () -> Unit,
    val secondAction: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val defaultFlags: Int
) : (Composer, Int) -> Any? {
    /**
     * Forwards every captured value, plus the composer and flags it is called with, to
     * restartActionItem. Several neighbours share a type (Strings, Longs, Booleans), so a swapped
     * argument would still compile.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? {
        return restartActionItem(
            title, subtitle, firstValue, detail, firstFlag, secondFlag, thirdFlag, fourthFlag,
            secondDetail, secondValue, firstAction, secondAction, changed, changed1, defaultFlags,
            composer, changedFlags
        )
    }
}
