package com.garvira.bluetoothsdk

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Matches glasses acknowledgements of crash reports to suspended callers. await registers a waiter
 * keyed by incident and report id, calls send, then suspends until onAck or rejectAll completes it
 * or the timeout passes, and removes the waiter in every case. The shared list is guarded by
 * synchronizing on itself, and completions run outside the lock.
 */
internal class BesCrashReportWaiters {
    private val waiters = mutableListOf<Waiter>()

    suspend fun await(
        incidentKey: String,
        reportId: String,
        timeoutMs: Long,
        send: () -> Unit
    ) {
        val waiter = Waiter(incidentKey, reportId)
        // Registering before send lets an ack that arrives at once still find its waiter.
        synchronized(waiters) {
            waiters.add(waiter)
        }
        try {
            send()
            val ok = withTimeoutOrNull(timeoutMs) {
                waiter.result.await()
            }
            // Null means the timeout elapsed; a rejection throws from await instead.
            if (ok == null) {
                throw BluetoothSdkException(
                    "request_timeout",
                    "bes_crash_reported for $incidentKey timed out waiting for the glasses ack."
                )
            }
        } finally {
            synchronized(waiters) {
                waiters.remove(waiter)
            }
        }
    }

    fun onAck(values: Map<String, Any?>): Int {
        val key = values["incidentKey"] as? String ?: return 0
        val ackReportId = (values["reportId"] as? String)?.takeIf { it.isNotEmpty() }
        val isOk = values["ok"] == true
        // A rejection without a report id applies to every waiter for the incident.
        val matches = synchronized(waiters) {
            // When ok, only an exact report id completes a waiter: an ack with ok true and no
            // reportId matches none, since waiter ids are non-null.
            waiters.filter { waiter ->
                waiter.incidentKey == key &&
                    (waiter.reportId == ackReportId || (!isOk && ackReportId == null))
            }
        }

        if (isOk) {
            matches.forEach { it.result.complete(Unit) }
        } else {
            val error = (values["error"] as? String)?.takeIf { it.isNotEmpty() } ?: "unknown_error"
            matches.forEach {
                it.result.completeExceptionally(
                    BluetoothSdkException(
                        "bes_crash_report_rejected",
                        "Glasses rejected bes_crash_reported for $key: $error"
                    )
                )
            }
        }

        // Counts matched waiters, including any whose deferred was already completed.
        return matches.size
    }

    fun rejectAll(error: Throwable) {
        // Waiters stay listed until their own await's finally removes them.
        val snapshot = synchronized(waiters) { waiters.toList() }
        snapshot.forEach { it.result.completeExceptionally(error) }
    }

    private class Waiter(
        val incidentKey: String,
        val reportId: String
    ) {
        val result = CompletableDeferred<Unit>()
    }
}
