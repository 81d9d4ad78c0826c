/*
 * Builds a protobuf message field by field in call order, and `toByteArray` returns the bytes so
 * far.
 */
package com.garvira.bluetoothsdk.sgcs

import java.io.ByteArrayOutputStream

/** Protobuf wire format: varint fields (type 0) and length-delimited fields (type 2). */
internal class ProtobufWriter {
    private val out = ByteArrayOutputStream()

    /** A negative int32 is sign-extended to 64 bits, so it takes 10 bytes. */
    fun writeInt32Field(field: Int, value: Int) {
        writeTag(field, 0)
        writeVarint(value.toLong())
    }

    fun writeBoolField(field: Int, value: Boolean) = writeInt32Field(field, if (value) 1 else 0)

    fun writeStringField(field: Int, value: String) = writeBytesField(field, value.toByteArray())

    fun writeMessageField(field: Int, message: ByteArray) = writeBytesField(field, message)

    fun writeBytesField(field: Int, value: ByteArray) {
        writeTag(field, 2)
        writeVarint(value.size.toLong())
        out.write(value)
    }

    fun toByteArray(): ByteArray = out.toByteArray()

    /**
     * Field 3 with type 2 gives tag (3 << 3) | 2 = 26, written as 0x1A.
     */
    private fun writeTag(field: Int, wireType: Int) = writeVarint(((field shl 3) or wireType).toLong())

    private fun writeVarint(value: Long) {
        var v = value
        // Writes seven bits per byte, low bits first, with the high bit set on every byte but the
        // last. 300 is written as 0xAC 0x02. `ushr` lets negative values end after ten bytes.
        while (v and 0x7FL.inv() != 0L) {
            out.write(((v and 0x7F) or 0x80).toInt())
            v = v ushr 7
        }
        out.write(v.toInt())
    }
}
