package com.garvira.bluetoothsdk.sgcs

/**
 * Tokens make late MTU callbacks harmless: only the most recently begun attempt can
 * complete, and it completes at most once.
 */
class GarviraLiveMtuSetupGate {
    private var nextToken = 1L
    private var pendingToken: Long? = null

    @Synchronized
    fun begin(): Long {
        // Tokens start at 1 and only increase, so a token from a superseded attempt can never
        // match again.
        val token = nextToken++
        pendingToken = token
        return token
    }

    @Synchronized
    fun complete(token: Long): Boolean {
        // A stale token, or a second completion with the current one, returns false.
        if (pendingToken != token) return false
        pendingToken = null
        return true
    }

    @Synchronized
    fun cancel() {
        pendingToken = null
    }
}
