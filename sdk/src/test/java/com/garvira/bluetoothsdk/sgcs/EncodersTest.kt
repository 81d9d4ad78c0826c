package com.garvira.bluetoothsdk.sgcs

import java.util.TimeZone
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class EncodersTest {
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun protobufVarintsAndNegativeInt32() {
        val w = ProtobufWriter()
        w.writeInt32Field(1, 300)
        w.writeInt32Field(2, -1)
        w.writeBoolField(3, true)
        w.writeStringField(4, "hi")
        assertArrayEquals(
            bytes(0x08, 0xAC, 0x02, 0x10, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x01, 0x18, 0x01, 0x22, 0x02, 'h'.code, 'i'.code),
            w.toByteArray(),
        )
    }

    @Test
    fun authAndTimeSyncBodies() {
        assertArrayEquals(
            bytes(0x08, DevCfgCommandId.AUTHENTICATION.value, 0x10, 0x05, 0x1A, 0x04, 0x08, 0x01, 0x10, 0x04),
            DevSettingsProto.authCmd(5),
        )
        val saved = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"))
            val expected = ProtobufWriter().apply {
                writeInt32Field(1, DevCfgCommandId.TIME_SYNC.value)
                writeInt32Field(2, 9)
                writeMessageField(128, ProtobufWriter().apply { writeInt32Field(1, 1_000_007_200) }.toByteArray())
            }.toByteArray()
            assertArrayEquals(expected, DevSettingsProto.timeSync(9, 1_000_000_000_000))
        } finally {
            TimeZone.setDefault(saved)
        }
    }

    @Test
    fun calendarPushNestsScheduleFourLevelsDeep() {
        val schedule = ProtobufWriter().apply {
            writeInt32Field(1, 11); writeStringField(2, "Standup"); writeInt32Field(5, 99)
        }.toByteArray()
        val list = ProtobufWriter().apply {
            writeInt32Field(1, 1); writeInt32Field(2, 1); writeMessageField(3, schedule); writeInt32Field(4, 3)
        }.toByteArray()
        val widget = ProtobufWriter().apply { writeMessageField(3, list) }.toByteArray()
        val content = ProtobufWriter().apply { writeMessageField(2, widget) }.toByteArray()
        val receive = ProtobufWriter().apply { writeInt32Field(1, 8); writeMessageField(3, content) }.toByteArray()
        val expected = ProtobufWriter().apply { writeInt32Field(1, 2); writeInt32Field(2, 7); writeMessageField(4, receive) }.toByteArray()
        assertArrayEquals(expected, CalendarProto.calendarPush(7, 8, 11, "Standup", null, null, 99, 3, 1, 1))
    }

    @Test
    fun evenHubPageAndShutdownEnvelopes() {
        val text = EvenHubProto.textContainerProperty(0, 0, 576, 288, containerID = 1, content = "Hello")
        val page = ProtobufWriter().apply { writeInt32Field(1, 1); writeMessageField(3, text) }.toByteArray()
        val expected = ProtobufWriter().apply {
            writeInt32Field(1, EvenHubCmd.CREATE_STARTUP_PAGE.value); writeInt32Field(2, 4); writeMessageField(3, page)
        }.toByteArray()
        assertArrayEquals(expected, EvenHubProto.createPageMessage(listOf(text), magicRandom = 4))
        assertArrayEquals(
            bytes(0x08, EvenHubCmd.SHUTDOWN_PAGE.value, 0x10, 0x00, 0x5A, 0x02, 0x08, 0x00),
            EvenHubProto.shutdownMessage(),
        )
    }

    @Test
    fun transportSplitsPayloadAndAppendsCrcToLastPacket() {
        val payload = ByteArray(472) { it.toByte() }
        val packets = EvenBLETransport.buildPackets(0x33, 0x0E, payload, reserveFlag = true)
        assertEquals(listOf(244, 244, 10), packets.map { it.size })
        assertArrayEquals(bytes(0xAA, 0x21, 0x33, 236, 3, 1, 0x0E, 0x20), packets[0].copyOf(8))
        assertArrayEquals(bytes(0xAA, 0x21, 0x33, 2, 3, 3, 0x0E, 0x20), packets[2].copyOf(8))
        val crc = g2Crc16(payload)
        assertEquals(crc and 0xFF, packets[2][8].toInt() and 0xFF)
        assertEquals(crc shr 8, packets[2][9].toInt() and 0xFF)
        assertEquals(listOf(10), EvenBLETransport.buildPackets(1, 1, ByteArray(0)).map { it.size })
        assertEquals(0x29B1, g2Crc16("123456789".toByteArray()))
    }
}
