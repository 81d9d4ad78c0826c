package com.garvira.bluetoothsdk.sgcs

import kotlinx.coroutines.CompletableDeferred

/** Waits for the glasses' acknowledgement of an image transfer. */
private class ImageAckAwaiter(private val ack: CompletableDeferred<Boolean>) { suspend operator fun invoke(): Boolean = ack.await() }
