/*
 * Stores every argument of an action item composable so that invoke, given a Composer and new
 * change flags, can call restartActionItem again with the same captured values.
 */
package com.garvira.examples.android.screens

import androidx.compose.runtime.Composer

// Restarts a composable of the system screen with the values it captured.
class ActionItemRestartLambda(
    val title: String,
    val subtitle: String,
    val accent: Long,
    val label: String,
    val enabled: Boolean,
    val busy: Boolean,
    val hasSecond: Boolean,
    val highlighted: Boolean,
    val secondLabel: String,
    val secondAccent: Long,
    val action: () -> Unit,
    val secondAction: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val defaultFlags: Int
) : (Composer, Int) -> Any? {
    /**
     * The captured changed, changed1 and defaultFlags are passed on as stored; only the composer
     * and changedFlags come from the caller.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? {
        return restartActionItem(
            title, subtitle, accent, label, enabled, busy, hasSecond, highlighted,
            secondLabel, secondAccent, action, secondAction, changed, changed1, defaultFlags,
            composer, changedFlags
        )
    }
}
