/*
 * Cuts incoming byte chunks into even-length arrays for 16-bit samples, holding back an odd
 * trailing byte and prepending it on the next push.
 */
package com.garvira.bluetoothsdk.utils.audio

/** Carries at most one unpaired PCM byte between pushes. */
class Pcm16ByteCarry {
    /**
     * -1 means no byte is held; otherwise 0..255.
     */
    private var pending = -1

    val hasPendingByte: Boolean get() = pending >= 0

    fun push(buffer: ByteArray, length: Int): ByteArray? {
        if (length <= 0) return null

        val carried = if (pending >= 0) 1 else 0
        val total = carried + length
        // Example: a held byte plus length 4 gives total 5 and even 4, so the output is the held
        // byte plus buffer[0..2], and buffer[3] is held.
        val even = total - total % 2
        // Only when nothing is held and length is 1.
        if (even == 0) {
            pending = buffer[0].toInt() and 0xff
            return null
        }

        val out = ByteArray(even)
        var start = 0
        if (carried == 1) {
            out[0] = pending.toByte()
            start = 1
        }
        System.arraycopy(buffer, 0, out, start, out.size - start)
        pending = if (total % 2 == 1) buffer[length - 1].toInt() and 0xff else -1
        return out
    }
}
