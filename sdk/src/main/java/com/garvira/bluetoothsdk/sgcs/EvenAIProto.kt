/*
 * Builds protobuf payloads for the AI service using the same layout as the other builders: a
 * command value in field 1, the caller's magicRandom in field 2 and a nested body under a
 * command-specific field. The command values 0x0A, 1, 3 and 6 are literals here rather than enum
 * entries. Each function builds the inner body first, then wraps it.
 */
package com.garvira.bluetoothsdk.sgcs

/**
 * Protobuf builders for the EvenAI (Hey Even) service.
 */
internal object EvenAIProto {

    fun setHeyEven(magicRandom: Int, enabled: Boolean): ByteArray {
        val configW = ProtobufWriter()
        // When disabled, field 1 is left out entirely rather than written as 0, while field 2 is
        // always 0x20.
        if (enabled) configW.writeInt32Field(1, 1)
        configW.writeInt32Field(2, 0x20)
        val w = ProtobufWriter()
        w.writeInt32Field(1, 0x0A)
        w.writeInt32Field(2, magicRandom)
        w.writeMessageField(13, configW.toByteArray())
        return w.toByteArray()
    }

    fun aiCtrl(magicRandom: Int, status: Int): ByteArray {
        val ctrlW = ProtobufWriter()
        ctrlW.writeInt32Field(1, status)
        val w = ProtobufWriter()
        w.writeInt32Field(1, 1)
        w.writeInt32Field(2, magicRandom)
        w.writeMessageField(3, ctrlW.toByteArray())
        return w.toByteArray()
    }

    fun aiAsk(magicRandom: Int, text: String, streamEnable: Int = 0): ByteArray {
        val askW = ProtobufWriter()
        askW.writeInt32Field(2, streamEnable)
        // Question text goes out as UTF-8 bytes in field 4; field 2 carries the streaming flag,
        // which defaults to 0 (off).
        askW.writeBytesField(4, text.toByteArray())
        val w = ProtobufWriter()
        w.writeInt32Field(1, 3)
        w.writeInt32Field(2, magicRandom)
        w.writeMessageField(5, askW.toByteArray())
        return w.toByteArray()
    }

    fun triggerSkill(
        magicRandom: Int,
        skillId: Int,
        skillParam: Int = 0,
        text: String = "",
        streamEnable: Int = 1,
        fTextEnd: Int = 1,
    ): ByteArray {
        val skillW = ProtobufWriter()
        skillW.writeInt32Field(1, streamEnable)
        skillW.writeInt32Field(2, skillId)
        skillW.writeInt32Field(3, skillParam)
        // Unlike ringConnectInfo, there is no empty check here, so the text field is passed to the
        // writer even when text is "".
        skillW.writeBytesField(4, text.toByteArray())
        // Field 5 is not written, so the skill body uses fields 1, 2, 3, 4 and 6.
        skillW.writeInt32Field(6, fTextEnd)
        val w = ProtobufWriter()
        w.writeInt32Field(1, 6)
        w.writeInt32Field(2, magicRandom)
        w.writeMessageField(8, skillW.toByteArray())
        return w.toByteArray()
    }
}
