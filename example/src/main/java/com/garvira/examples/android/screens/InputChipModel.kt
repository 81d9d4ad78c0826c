/*
 * Carries an input chip's age and label text, both as strings.
 */
package com.garvira.examples.android.screens

internal data class InputChipModel(
    val age: String,
    val label: String,
)
