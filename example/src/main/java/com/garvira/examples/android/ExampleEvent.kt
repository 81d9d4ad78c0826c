/*
 * Groups three non-null strings, time, tag and text, into one immutable value.
 */
package com.garvira.examples.android

data class ExampleEvent(
    val time: String,
    val tag: String,
    val text: String,
)
