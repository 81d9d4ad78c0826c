package com.garvira.bluetoothsdk.sgcs

import java.util.TimeZone
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class EncodersTest {
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    /** Bytes written out from the field layout, such as "08 01" for field 1 = 1. */
    private fun hex(text: String) = text.split(' ').map { it.toInt(16).toByte() }.toByteArray()

    @Test
    fun authAndTimeSyncBodies() {
        assertArrayEquals(hex("08 01 10 05 1A 04 08 01 10 04"), DevSettingsProto.authCmd(5))
        val saved = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"))
            // Field 128 (tag 82 08) holds local seconds 1_000_007_200 as a varint.
            assertArrayEquals(hex("08 7E 10 09 82 08 06 08 A0 CC EB DC 03"), DevSettingsProto.timeSync(9, 1_000_000_000_000))
        } finally {
            TimeZone.setDefault(saved)
        }
    }

    @Test
    fun calendarPushNestsScheduleFourLevelsDeep() {
        // package {2, 7, receive {8, content {widget {list {1, 1, schedule {11, "Standup", 99}, 3}}}}}
        assertArrayEquals(
            hex("08 02 10 07 22 1D 08 08 1A 19 12 17 1A 15 08 01 10 01 1A 0D 08 0B 12 07 53 74 61 6E 64 75 70 28 63 20 03"),
            CalendarProto.calendarPush(7, 8, 11, "Standup", null, null, 99, 3, 1, 1),
        )
    }

    @Test
    fun evenHubPageAndShutdownEnvelopes() {
        val text = EvenHubProto.textContainerProperty(0, 0, 576, 288, containerID = 1, content = "Hello")
        // envelope {1, 4, page {1 container, text {0, 0, 576, 288, 0, 0, 0, 0, id 1, capture 0, "Hello"}}}
        val page = hex("08 01 10 04 1A 21 08 01 1A 1D 08 00 10 00 18 C0 04 20 A0 02 28 00 30 00 38 00 40 00 48 01 58 00 62 05 48 65 6C 6C 6F")
        assertArrayEquals(page, EvenHubProto.createPageMessage(listOf(text), magicRandom = 4))
        // An app id follows the page in field 5.
        assertArrayEquals(page + hex("28 07"), EvenHubProto.createPageMessage(listOf(text), magicRandom = 4, appId = 7))
        assertArrayEquals(hex("08 09 10 00 5A 02 08 00"), EvenHubProto.shutdownMessage())
    }

    @Test
    fun transportSplitsPayloadAndAppendsCrcToLastPacket() {
        val payload = ByteArray(472) { it.toByte() }
        val packets = EvenBLETransport.buildPackets(0x33, 0x0E, payload, reserveFlag = true)
        assertEquals(listOf(244, 244, 10), packets.map { it.size })
        assertArrayEquals(bytes(0xAA, 0x21, 0x33, 236, 3, 1, 0x0E, 0x20), packets[0].copyOf(8))
        // The last packet ends with the CRC-16/CCITT-FALSE of the whole payload (0x14B7), low byte first.
        assertArrayEquals(bytes(0xAA, 0x21, 0x33, 2, 3, 3, 0x0E, 0x20, 0xB7, 0x14), packets[2])
        assertEquals(listOf(10), EvenBLETransport.buildPackets(1, 1, ByteArray(0)).map { it.size })
    }
}
