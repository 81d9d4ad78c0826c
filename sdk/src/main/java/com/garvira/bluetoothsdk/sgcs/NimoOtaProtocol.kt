package com.garvira.bluetoothsdk.sgcs

import android.os.Handler
import java.io.ByteArrayOutputStream
import java.util.zip.CRC32

/**
 * Framing of the NIMO OTA link. Numbers are little-endian.
 *
 * Request:  A5 command sequence length(2) parameters checksum
 * Response: 5A command sequence status length(2) body checksum
 *
 * The checksum is the low byte of the sum of every byte before it.
 */
object NimoOtaProtocol {
    private const val REQUEST_MARK = 0xA5
    private const val RESPONSE_MARK = 0x5A
    private const val RESPONSE_HEADER = 6

    /** Bytes a request adds around its parameters. */
    const val REQUEST_OVERHEAD = 6

    /** Bytes each block part spends on its file offset. */
    private const val PART_HEADER = 4

    data class Slice(val offset: Long, val length: Int)

    class Response(val command: Int, val sequence: Int, val status: Int, val body: ByteArray)

    class EnterResult(val crc: Boolean, val slice: Slice)

    class BlockResult(val slice: Slice, val delayMs: Long)

    fun request(command: Int, sequence: Int, parameters: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(REQUEST_MARK)
        out.write(command and 0xFF)
        out.write(sequence and 0xFF)
        out.write(parameters.size and 0xFF)
        out.write((parameters.size shr 8) and 0xFF)
        out.write(parameters)
        out.write(checksum(out.toByteArray()))
        return out.toByteArray()
    }

    /** Collects bytes until whole responses arrive; a bad mark or checksum throws. */
    class Decoder {
        private val buffer = ByteArrayOutputStream()

        fun feed(data: ByteArray): List<Response> {
            buffer.write(data)
            val bytes = buffer.toByteArray()
            val responses = mutableListOf<Response>()
            var start = 0
            while (bytes.size - start >= RESPONSE_HEADER + 1) {
                if (bytes[start].u() != RESPONSE_MARK) throw IllegalStateException("Bad OTA response mark")
                val length = bytes[start + 4].u() or (bytes[start + 5].u() shl 8)
                val end = start + RESPONSE_HEADER + length
                if (bytes.size < end + 1) break
                if (checksum(bytes.copyOfRange(start, end)) != bytes[end].u()) {
                    throw IllegalStateException("Bad OTA response checksum")
                }
                responses += Response(
                    command = bytes[start + 1].u(),
                    sequence = bytes[start + 2].u(),
                    status = bytes[start + 3].u(),
                    body = bytes.copyOfRange(start + RESPONSE_HEADER, end),
                )
                start = end + 1
            }
            buffer.reset()
            buffer.write(bytes, start, bytes.size - start)
            return responses
        }

        fun reset() = buffer.reset()
    }

    /** Type-length-value entries, one byte each for type and length. */
    fun deviceInfo(body: ByteArray): Map<Int, ByteArray> {
        val info = mutableMapOf<Int, ByteArray>()
        var index = 0
        while (index + 2 <= body.size) {
            val length = body[index + 1].u()
            require(index + 2 + length <= body.size) { "Truncated device info" }
            info[body[index].u()] = body.copyOfRange(index + 2, index + 2 + length)
            index += 2 + length
        }
        return info
    }

    /** The part of the file the glasses want to see first: offset(4) length(4). */
    fun fileOffset(body: ByteArray): Slice = slice(body, 0)

    /** The bytes of [slice]; a slice outside the image throws. */
    fun firmwareSlice(firmware: ByteArray, slice: Slice): ByteArray {
        require(slice.offset >= 0 && slice.length >= 0 && slice.offset + slice.length <= firmware.size) {
            "Glasses asked for bytes outside the image"
        }
        return firmware.copyOfRange(slice.offset.toInt(), slice.offset.toInt() + slice.length)
    }

    /** crc flag(1), then the first block's slice. */
    fun enterResult(body: ByteArray): EnterResult = EnterResult(body.getOrNull(0)?.u() == 1, slice(body, 1))

    /**
     * The block as write-sized parts, each its file offset(4) then data; with [crc] the CRC-32 of
     * the block follows its last byte, so the glasses read whatever passes the slice as the CRC.
     */
    fun blockParts(firmware: ByteArray, slice: Slice, crc: Boolean, capacity: Int): List<ByteArray> {
        val data = firmwareSlice(firmware, slice)
        val payload = if (crc) data + le32(CRC32().apply { update(data) }.value) else data
        val room = capacity - REQUEST_OVERHEAD - PART_HEADER
        require(room > 0) { "Write capacity too small for OTA blocks" }
        return (0 until maxOf(payload.size, 1) step room).map { at ->
            le32(slice.offset + at) + payload.copyOfRange(at, minOf(at + room, payload.size))
        }
    }

    /** The next slice the glasses want, then how long to wait before sending it: delay(2). */
    fun blockResult(body: ByteArray): BlockResult {
        val delay = if (body.size >= 10) (body[8].u() or (body[9].u() shl 8)).toLong() else 0L
        return BlockResult(slice(body, 0), delay)
    }

    private fun slice(body: ByteArray, at: Int): Slice {
        require(body.size >= at + 8) { "Truncated OTA slice" }
        return Slice(le32At(body, at), le32At(body, at + 4).toInt())
    }

    private fun le32At(body: ByteArray, at: Int): Long =
        (0 until 4).fold(0L) { value, i -> value or (body[at + i].u().toLong() shl (8 * i)) }

    private fun le32(value: Long) = ByteArray(4) { ((value shr (8 * it)) and 0xFF).toByte() }

    private fun checksum(bytes: ByteArray): Int = bytes.sumOf { it.u() } and 0xFF

    private fun Byte.u() = toInt() and 0xFF
}

/** Runs the updater's timers on a Handler; the function [post] returns cancels its action. */
class NimoScheduler(private val handler: Handler) {
    fun post(delayMs: Long, action: () -> Unit): () -> Unit {
        val runnable = Runnable(action)
        handler.postDelayed(runnable, delayMs)
        return { handler.removeCallbacks(runnable) }
    }
}
