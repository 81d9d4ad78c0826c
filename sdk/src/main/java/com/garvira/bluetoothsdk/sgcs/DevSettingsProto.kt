/*
 * Builds protobuf payloads for the device-settings commands: authentication, pipe role change,
 * time sync, base-connection heartbeat and ring connect info. Each function writes the command id
 * in field 1 and the caller's magicRandom in field 2. It then builds the command's body with a
 * second ProtobufWriter and embeds it under a command-specific field number (3, 4, 128, 13 or 5).
 * No state is kept between calls, and each call returns a new byte array.
 */
package com.garvira.bluetoothsdk.sgcs

import java.util.TimeZone

/**
 * Protobuf builders for the DevSettings service (auth, time sync, heartbeat, pipe role).
 */
internal object DevSettingsProto {

    fun authCmd(magicRandom: Int): ByteArray {
        val w = ProtobufWriter()
        w.writeInt32Field(1, DevCfgCommandId.AUTHENTICATION.value)
        w.writeInt32Field(2, magicRandom)
        val authW = ProtobufWriter()
        // The auth body always carries a fixed true in field 1 and a fixed 4 in field 2; the
        // caller supplies only the magicRandom.
        authW.writeBoolField(1, true)
        authW.writeInt32Field(2, 4)
        w.writeMessageField(3, authW.toByteArray())
        return w.toByteArray()
    }

    fun pipeRoleChange(magicRandom: Int): ByteArray {
        val w = ProtobufWriter()
        w.writeInt32Field(1, DevCfgCommandId.PIPE_ROLE_CHANGE.value)
        w.writeInt32Field(2, magicRandom)
        val roleW = ProtobufWriter()
        roleW.writeInt32Field(1, 1)
        w.writeMessageField(4, roleW.toByteArray())
        return w.toByteArray()
    }

    fun timeSync(magicRandom: Int, timestampMs: Long = System.currentTimeMillis()): ByteArray {
        val w = ProtobufWriter()
        w.writeInt32Field(1, DevCfgCommandId.TIME_SYNC.value)
        w.writeInt32Field(2, magicRandom)
        val tsW = ProtobufWriter()
        // The sent value is epoch seconds shifted by the default time zone's offset at that
        // instant, giving local wall-clock seconds; e.g. 1_000_000_000 ms at +1 h gives 1_000_000
        // + 3600 = 1_003_600, which toInt then narrows to 32 bits.
        val timestampSec = timestampMs / 1000
        val tzSec = TimeZone.getDefault().getOffset(timestampMs) / 1000
        tsW.writeInt32Field(1, (timestampSec + tzSec).toInt())
        w.writeMessageField(128, tsW.toByteArray())
        return w.toByteArray()
    }

    fun baseHeartbeat(magicRandom: Int): ByteArray {
        val w = ProtobufWriter()
        w.writeInt32Field(1, DevCfgCommandId.BASE_CONN_HEART_BEAT.value)
        w.writeInt32Field(2, magicRandom)
        // The heartbeat body is a zero-length message, so field 13 carries only its tag and no
        // content.
        w.writeMessageField(13, ProtobufWriter().toByteArray())
        return w.toByteArray()
    }

    fun ringConnectInfo(
        magicRandom: Int,
        connect: Boolean,
        ringMac: ByteArray,
        ringName: String = "",
    ): ByteArray {
        val w = ProtobufWriter()
        w.writeInt32Field(1, DevCfgCommandId.RING_CONNECT_INFO.value)
        w.writeInt32Field(2, magicRandom)
        val ringW = ProtobufWriter()
        ringW.writeBoolField(1, connect)
        ringW.writeBytesField(2, ringMac)
        // The name is sent as UTF-8 bytes in field 3, and only when non-empty; the MAC bytes in
        // field 2 are always written as given.
        if (ringName.isNotEmpty()) ringW.writeBytesField(3, ringName.toByteArray())
        w.writeMessageField(5, ringW.toByteArray())
        return w.toByteArray()
    }
}
