// Stand-in for Even Realities G2 glasses: two arms, each a radio taking framed protobuf messages
// (AA 21 sync length count serial service status payload, CRC-16 after the last packet's payload).
// Each arm answers every whole message with one of the same sync id; the glasses keep what the
// left arm was told to show.
package com.garvira.stubs.glasses

import android.bluetooth.BluetoothGatt
import java.io.ByteArrayOutputStream
import java.util.UUID

class G2Glasses(
    private val id: String = "8C21",
    val leftAddress: String = "E2:00:00:00:8C:21",
    val rightAddress: String = "E2:00:00:01:8C:21",
) : Glasses() {
    companion object {
        val SERVICE: UUID = UUID.fromString("00002760-08c2-11e1-9073-0e8ac72e1001")
        val WRITE: UUID = UUID.fromString("00002760-08c2-11e1-9073-0e8ac72e5401")
        val NOTIFY: UUID = UUID.fromString("00002760-08c2-11e1-9073-0e8ac72e5402")
        private const val DEV_SETTINGS = 0x01
        private const val EVEN_HUB = 0x0E
    }

    val authenticated = mutableSetOf<String>()
    var displayedText: String? = null
        private set

    private val services = mapOf(leftAddress to messageService(SERVICE, WRITE, NOTIFY), rightAddress to messageService(SERVICE, WRITE, NOTIFY))
    private val partial = HashMap<String, ByteArrayOutputStream>()

    override val mtu get() = 247

    override fun adverts() = listOf(Advert(leftAddress, "Even G2_${id}_L"), Advert(rightAddress, "Even G2_${id}_R"))

    override fun service(address: String) = services[address]

    override fun onWrite(address: String, bytes: ByteArray, reply: (ByteArray) -> Unit): Int {
        if (bytes.size < 8 || bytes[0] != 0xAA.toByte()) return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH
        val sync = bytes[2]
        val length = bytes[3].u()
        val total = bytes[4].u()
        val serial = bytes[5].u()
        val service = bytes[6].u()
        val buffer = partial.getOrPut(address) { ByteArrayOutputStream() }
        if (serial == 1) buffer.reset()
        val body = bytes.copyOfRange(8, 8 + length)
        if (serial < total) {
            buffer.write(body)
            return BluetoothGatt.GATT_SUCCESS
        }
        buffer.write(body, 0, length - 2)
        val payload = buffer.toByteArray()
        val crc = body[length - 2].u() or (body[length - 1].u() shl 8)
        if (crc != crc16(payload)) return BluetoothGatt.GATT_SUCCESS
        val message = fields(payload)
        val answered = when (service) {
            DEV_SETTINGS -> {
                if (message.containsKey(3)) authenticated += address
                true
            }
            EVEN_HUB -> address in authenticated && evenHub(message)
            else -> address in authenticated
        }
        if (answered) reply(frame(sync, service.toByte(), varintField(1, message[1]?.first() as? Long ?: 0) + varintField(3, 0)))
        return BluetoothGatt.GATT_SUCCESS
    }

    /** Pages arrive in field 3 (create) or 7 (rebuild), shutdown in 11, audio control in 18. */
    private fun evenHub(message: Map<Int, List<Any>>): Boolean {
        val page = (message[3] ?: message[7])?.first() as? ByteArray
        when {
            page != null -> displayedText = fields(page)[3]?.map { fields(it as ByteArray)[12]?.first() as? ByteArray }
                ?.firstNotNullOfOrNull { it?.decodeToString() }
            message.containsKey(11) -> displayedText = null
        }
        return true
    }

    private fun frame(sync: Byte, service: Byte, payload: ByteArray): ByteArray {
        val crc = crc16(payload)
        return byteArrayOf(0xAA.toByte(), 0x12, sync, (payload.size + 2).toByte(), 1, 1, service, 0) + payload +
            byteArrayOf(crc.toByte(), (crc shr 8).toByte())
    }

    /** Protobuf fields: varints as Long, length-delimited ones as bytes. */
    private fun fields(bytes: ByteArray): Map<Int, List<Any>> {
        val out = LinkedHashMap<Int, MutableList<Any>>()
        var at = 0
        fun varint(): Long {
            var value = 0L
            var shift = 0
            while (true) {
                val b = bytes[at++].u()
                value = value or ((b and 0x7F).toLong() shl shift)
                if (b and 0x80 == 0) return value
                shift += 7
            }
        }
        while (at < bytes.size) {
            val tag = varint().toInt()
            // Only wire types 0 and 2 are read here, and any other type ends parsing with the
            // fields read so far. The protobuf format also defines fixed 32-bit and 64-bit fields,
            // which a standard decoder reads or skips and then carries on.
            val value: Any = when (tag and 7) {
                0 -> varint()
                2 -> varint().toInt().let { n -> bytes.copyOfRange(at, at + n).also { at += n } }
                else -> return out
            }
            out.getOrPut(tag ushr 3) { mutableListOf() } += value
        }
        return out
    }

    private fun varintField(field: Int, value: Long): ByteArray {
        val out = ByteArrayOutputStream()
        var v = (field.toLong() shl 3)
        for (part in listOf(v, value)) {
            v = part
            while (v and 0x7FL.inv() != 0L) {
                out.write(((v and 0x7F) or 0x80).toInt())
                v = v ushr 7
            }
            out.write(v.toInt())
        }
        return out.toByteArray()
    }

    private fun crc16(data: ByteArray): Int {
        var crc = 0xFFFF
        for (b in data) {
            crc = crc xor (b.u() shl 8)
            repeat(8) { crc = if (crc and 0x8000 != 0) ((crc shl 1) xor 0x1021) and 0xFFFF else (crc shl 1) and 0xFFFF }
        }
        return crc
    }

    private fun Byte.u() = toInt() and 0xFF
}

/** Stand-in for a Garvira Display, which is found by the name it advertises. */
class GarviraDisplayGlasses(private val name: String = "GARVIRA_DISPLAY_0042", private val address: String = "D1:5B:00:00:00:42") : Glasses() {
    override fun adverts() = listOf(Advert(address, name))
}
