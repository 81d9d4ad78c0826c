package com.garvira.bluetoothsdk.sgcs

/** CRC-16/CCITT-FALSE (polynomial 0x1021, initial 0xFFFF) over the whole payload. */
internal fun g2Crc16(data: ByteArray): Int {
    var crc = 0xFFFF
    for (byte in data) {
        crc = crc xor ((byte.toInt() and 0xFF) shl 8)
        repeat(8) {
            crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1
        }
        crc = crc and 0xFFFF
    }
    return crc
}

/** DevSettings command ids; each is its body's field number less 2. */
internal enum class DevCfgCommandId(val value: Int) {
    AUTHENTICATION(1),
    PIPE_ROLE_CHANGE(2),
    RING_CONNECT_INFO(3),
    BASE_CONN_HEART_BEAT(11),
    TIME_SYNC(126),
}

/** EvenHub command ids; each is its body's field number less 2. */
internal enum class EvenHubCmd(val value: Int) {
    CREATE_STARTUP_PAGE(1),
    UPDATE_IMAGE_RAW_DATA(3),
    REBUILD_PAGE(5),
    UPDATE_TEXT_DATA(7),
    SHUTDOWN_PAGE(9),
    HEARTBEAT(12),
    AUDIO_CONTROL(16),
    IMU_CONTROL(18),
}
