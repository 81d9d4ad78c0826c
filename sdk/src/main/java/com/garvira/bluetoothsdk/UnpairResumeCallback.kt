/*
 * Turns an unpair result callback into a resume of a waiting coroutine continuation.
 */
package com.garvira.bluetoothsdk

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class UnpairResumeCallback(
    private val continuation: CancellableContinuation<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(cleared: Boolean) {
        // Skipped once the continuation is cancelled or already resumed.
        if (continuation.isActive) continuation.resume(cleared)
    }
}
