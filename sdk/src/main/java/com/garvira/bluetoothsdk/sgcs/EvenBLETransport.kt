/*
 * Splits one service payload into BLE packets of at most 236 payload bytes. Each packet starts
 * with an 8-byte header: 0xAA, 0x21, sync id, this packet's payload length, packet count, 1-based
 * serial, service id and status. A CRC16 of the whole payload follows, low byte first, in the last
 * packet only. For example, 500 bytes become chunks of 236, 236 and 28, and the third packet
 * declares length 30.
 */
package com.garvira.bluetoothsdk.sgcs

import java.io.ByteArrayOutputStream

internal object EvenBLETransport {

    fun buildPackets(syncId: Byte, serviceId: Byte, payload: ByteArray, reserveFlag: Boolean = false): List<ByteArray> {
        val maxPayload = 236
        val chunks = mutableListOf<ByteArray>()
        var offset = 0
        while (offset < payload.size) {
            val end = minOf(offset + maxPayload, payload.size)
            chunks += payload.copyOfRange(offset, end)
            offset = end
        }
        // An empty payload still yields one packet, which holds only the CRC.
        if (chunks.isEmpty()) chunks += ByteArray(0)
        // When the data ends exactly on a chunk boundary, an extra empty chunk is appended so the
        // CRC gets a packet of its own; 472 bytes give three packets, the last with length 2.
        if (chunks.last().size == maxPayload) chunks += ByteArray(0)

        val totalPackets = chunks.size.toByte()
        val crc = g2Crc16(payload)
        var serialNumber: Byte = 1

        return chunks.map { chunk ->
            val endPkt = serialNumber == totalPackets
            val status: Byte = if (reserveFlag) 0x20 else 0x00
            // The declared length counts the two CRC bytes on the last packet, so it covers
            // everything after the header.
            val payloadLen = (chunk.size + if (endPkt) 2 else 0).toByte()
            val packet = ByteArrayOutputStream().apply {
                write(0xAA)
                write(0x21)
                write(syncId.toInt() and 0xFF)
                write(payloadLen.toInt() and 0xFF)
                write(totalPackets.toInt() and 0xFF)
                write(serialNumber.toInt() and 0xFF)
                write(serviceId.toInt() and 0xFF)
                write(status.toInt() and 0xFF)
                write(chunk)
                if (endPkt) {
                    write(crc and 0xFF)
                    write((crc shr 8) and 0xFF)
                }
            }.toByteArray()
            serialNumber++
            packet
        }
    }
}
