// The stand-in glasses' media: an MPEG transport stream with an ADTS AAC audio track (8 kHz mono,
// silent frames) and an ID3 track naming the glasses at each chunk, as its streams and clips carry
// it. Each chunk starts with the PAT and PMT, so any cut at a chunk boundary plays on its own.
package com.garvira.stubs.glasses

import java.io.ByteArrayOutputStream
import java.util.zip.CRC32

class TransportStream {
    companion object {
        const val FRAME_MS = 128L
        private const val PMT_PID = 0x1000
        private const val AUDIO_PID = 0x100
        private const val ID3_PID = 0x101
        private const val SAMPLE_RATE_INDEX = 11 // 8000 Hz
        private val SILENCE = byteArrayOf(0x00, 0xC8.toByte(), 0x00, 0x80.toByte(), 0x23, 0x80.toByte())
    }

    private val counters = HashMap<Int, Int>()
    private var frames = 0L

    /** [count] frames of [FRAME_MS] each, after the tables. */
    fun chunk(count: Int): ByteArray {
        val out = ByteArrayOutputStream()
        packets(out, 0, section(0x00, byteArrayOf(0x00, 0x01, 0xC1.toByte(), 0x00, 0x00, 0x00, 0x01, (0xE0 or (PMT_PID shr 8)).toByte(), PMT_PID.toByte())))
        packets(out, PMT_PID, section(0x02, byteArrayOf(0x00, 0x01, 0xC1.toByte(), 0x00, 0x00,
            (0xE0 or (AUDIO_PID shr 8)).toByte(), AUDIO_PID.toByte(), 0xF0.toByte(), 0x00,
            0x0F, (0xE0 or (AUDIO_PID shr 8)).toByte(), AUDIO_PID.toByte(), 0xF0.toByte(), 0x00,
            0x15, (0xE0 or (ID3_PID shr 8)).toByte(), ID3_PID.toByte(), 0xF0.toByte(), 0x00)))
        val pts = frames * FRAME_MS * 90
        val audio = ByteArrayOutputStream()
        repeat(count) { audio.write(adts(SILENCE)) }
        frames += count
        packets(out, AUDIO_PID, pes(0xC0, pts, audio.toByteArray()))
        // An ID3v2.4 tag with one title frame (TIT2, UTF-8).
        val title = byteArrayOf(3) + "Garvira Live camera".toByteArray()
        val frame = "TIT2".toByteArray() + byteArrayOf(0, 0, 0, title.size.toByte(), 0, 0) + title
        packets(out, ID3_PID, pes(0xBD, pts, "ID3".toByteArray() + byteArrayOf(4, 0, 0, 0, 0, 0, frame.size.toByte()) + frame))
        return out.toByteArray()
    }

    /** A PES packet of stream [id] with its presentation time. */
    private fun pes(id: Int, pts: Long, body: ByteArray) = byteArrayOf(
        0, 0, 1, id.toByte(), ((body.size + 8) shr 8).toByte(), (body.size + 8).toByte(), 0x80.toByte(), 0x80.toByte(), 5,
        (0x21 or ((pts shr 29) and 0x0E).toInt()).toByte(), (pts shr 22).toByte(), (((pts shr 14) and 0xFE) or 1).toByte(),
        (pts shr 7).toByte(), (((pts shl 1) and 0xFE) or 1).toByte(),
    ) + body

    /** One AAC-LC frame behind its 7-byte ADTS header. */
    private fun adts(frame: ByteArray): ByteArray {
        val length = frame.size + 7
        return byteArrayOf(0xFF.toByte(), 0xF1.toByte(), (0x40 or (SAMPLE_RATE_INDEX shl 2)).toByte(), (0x40 or (length shr 11)).toByte(),
            (length shr 3).toByte(), (((length and 7) shl 5) or 0x1F).toByte(), 0xFC.toByte()) + frame
    }

    /** A PSI section (pointer field, table, length, body, CRC-32/MPEG-2). */
    private fun section(table: Int, body: ByteArray): ByteArray {
        val length = body.size + 4
        val head = byteArrayOf(table.toByte(), (0xB0 or (length shr 8)).toByte(), length.toByte()) + body
        return byteArrayOf(0) + head + crc(head).let { byteArrayOf((it shr 24).toByte(), (it shr 16).toByte(), (it shr 8).toByte(), it.toByte()) }
    }

    private fun crc(bytes: ByteArray): Int {
        var crc = -1
        for (byte in bytes) {
            crc = crc xor ((byte.toInt() and 0xFF) shl 24)
            repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
        }
        return crc
    }

    /** Splits [payload] into 188-byte packets; the last one is filled with adaptation-field stuffing. */
    private fun packets(out: ByteArrayOutputStream, pid: Int, payload: ByteArray) {
        var at = 0
        while (at < payload.size) {
            val take = minOf(184, payload.size - at)
            val counter = counters.getOrDefault(pid, 0)
            counters[pid] = (counter + 1) and 0x0F
            val stuffing = 184 - take
            out.write(0x47)
            out.write((if (at == 0) 0x40 else 0) or (pid shr 8))
            out.write(pid and 0xFF)
            out.write((if (stuffing > 0) 0x30 else 0x10) or counter)
            if (stuffing > 0) {
                out.write(stuffing - 1)
                if (stuffing > 1) {
                    out.write(0)
                    repeat(stuffing - 2) { out.write(0xFF) }
                }
            }
            out.write(payload, at, take)
            at += take
        }
    }
}
