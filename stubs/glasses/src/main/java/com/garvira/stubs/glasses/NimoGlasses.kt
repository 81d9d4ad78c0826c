// Stand-in for NIMO glasses' firmware-update side: it answers each OTA command from its own state
// (arms, batteries, the image it has received so far). The image's first 4 bytes give its size.
package com.garvira.stubs.glasses

import java.io.ByteArrayOutputStream
import java.util.zip.CRC32

class NimoGlasses(
    var batteries: ByteArray = byteArrayOf(80, 75),
    var bothArmsConnected: Boolean = true,
    var acceptsFirmware: Boolean = true,
    private val blockSize: Int = 256,
    /** After this many good blocks the glasses keep asking for the same block again. */
    var stallAfterBlocks: Int? = null,
    private var syncingPolls: Int = 2,
) {
    private var image = ByteArray(0)
    private val received = mutableSetOf<Int>()
    private var slice = 0 to 0
    private val block = ByteArrayOutputStream()
    private var goodBlocks = 0

    var rebooted = false
        private set

    /** The image as received, once whole. */
    val installed: ByteArray? get() = image.takeIf { received.size == it.size && it.isNotEmpty() }

    /** One packet from the phone; the answer, or null when the command needs none. */
    fun receive(packet: ByteArray): ByteArray? {
        require(packet[0] == 0xA5.toByte()) { "not an OTA request" }
        val command = packet[1].u()
        val sequence = packet[2].u()
        val length = packet[3].u() or (packet[4].u() shl 8)
        require(packet.size == 6 + length && packet.last().u() == checksum(packet.copyOf(packet.size - 1))) { "bad request" }
        val params = packet.copyOfRange(5, 5 + length)
        val body: ByteArray = when (command) {
            2 -> byteArrayOf(0x02, batteries.size.toByte()) + batteries +
                byteArrayOf(0x03, 1, if (bothArmsConnected) 1 else 0, 0x05, 1, 1)
            225 -> le32(0) + le32(HEADER_SIZE)
            226 -> {
                image = ByteArray(le32At(params, 0).toInt())
                byteArrayOf(if (acceptsFirmware) 0x00 else 0x02)
            }
            227 -> {
                slice = 0 to minOf(blockSize, image.size)
                byteArrayOf(1) + le32(slice.first) + le32(slice.second)
            }
            229 -> {
                block.write(params, 4, params.size - 4)
                if (block.size() < slice.second + 4) return null
                blockAnswer()
            }
            230 -> byteArrayOf(if (installed != null) 0x00 else 0x01)
            232 -> byteArrayOf(if (syncingPolls-- > 0) 0x01 else 0x00)
            3 -> {
                rebooted = true
                return null
            }
            else -> return response(command, sequence, 1, ByteArray(0))
        }
        return response(command, sequence, 0, body)
    }

    private fun blockAnswer(): ByteArray {
        val bytes = block.toByteArray()
        block.reset()
        val data = bytes.copyOf(slice.second)
        val crc = CRC32().apply { update(data) }.value
        if (le32At(bytes, slice.second) == crc && stallAfterBlocks?.let { goodBlocks >= it } != true) {
            data.copyInto(image, slice.first)
            (slice.first until slice.first + slice.second).forEach { received += it }
            goodBlocks++
            val next = slice.first + slice.second
            slice = if (next >= image.size) 0 to 0 else next to minOf(blockSize, image.size - next)
        }
        return le32(slice.first) + le32(slice.second) + byteArrayOf(0, 0)
    }

    private fun response(command: Int, sequence: Int, status: Int, body: ByteArray): ByteArray {
        val head = byteArrayOf(0x5A, command.toByte(), sequence.toByte(), status.toByte(), body.size.toByte(), (body.size shr 8).toByte()) + body
        return head + checksum(head).toByte()
    }

    private fun checksum(bytes: ByteArray) = bytes.sumOf { it.u() } and 0xFF

    private fun le32(value: Int) = ByteArray(4) { (value shr (8 * it)).toByte() }

    private fun le32At(bytes: ByteArray, at: Int): Long =
        (0 until 4).fold(0L) { v, i -> v or (bytes[at + i].u().toLong() shl (8 * i)) }

    private fun Byte.u() = toInt() and 0xFF

    companion object {
        const val HEADER_SIZE = 16
    }
}
