package com.garvira.bluetoothsdk.sgcs

/** Runs the G2 authentication sequence as one suspendable step. */
private class AuthSequenceStep(private val g: G2) { suspend operator fun invoke() = g.runAuthSequence() }
