/*
 * Builds the EvenHub protobuf messages that create, rebuild and update pages of text and image
 * containers on the display, plus shutdown, heartbeat, audio and IMU control. The container
 * helpers encode the inner bodies, and evenHubMessage wraps a body with the command value,
 * magicRandom and an optional appId. Each command uses its own sub-field: create 3, image update
 * 5, rebuild 7, text update 9, shutdown 11, heartbeat 14, audio 18 and IMU 20. Callers build the
 * container byte arrays first and pass them to createPageMessage or rebuildPageMessage.
 */
package com.garvira.bluetoothsdk.sgcs

/** Containers and feature messages for the EvenHub service. */
internal object EvenHubProto {
    // ── Container helpers ──────────────────────────────────────────────

    fun textContainerProperty(
        x: Int, y: Int, width: Int, height: Int,
        borderWidth: Int = 0,
        borderColor: Int = 0,
        borderRadius: Int = 0,
        paddingLength: Int = 0,
        containerID: Int,
        containerName: String? = null,
        isEventCapture: Boolean = false,
        content: String? = null,
    ): ByteArray = ProtobufWriter().apply {
        writeInt32Field(1, x); writeInt32Field(2, y); writeInt32Field(3, width); writeInt32Field(4, height)
        writeInt32Field(5, borderWidth); writeInt32Field(6, borderColor); writeInt32Field(7, borderRadius)
        writeInt32Field(8, paddingLength); writeInt32Field(9, containerID)
        if (containerName != null) writeStringField(10, containerName)
        // The event-capture flag is always written as 0 or 1, while the name and content fields
        // are left out when null.
        writeInt32Field(11, if (isEventCapture) 1 else 0)
        if (content != null) writeStringField(12, content)
    }.toByteArray()

    fun imageContainerProperty(
        x: Int, y: Int, width: Int, height: Int, containerID: Int, containerName: String? = null,
    ): ByteArray = ProtobufWriter().apply {
        writeInt32Field(1, x); writeInt32Field(2, y); writeInt32Field(3, width); writeInt32Field(4, height)
        writeInt32Field(5, containerID)
        if (containerName != null) writeStringField(6, containerName)
    }.toByteArray()

    fun imageRawDataUpdate(
        containerID: Int, containerName: String? = null,
        mapSessionId: Int, mapTotalSize: Int,
        compressMode: Int = 0,
        mapFragmentIndex: Int, mapFragmentPacketSize: Int,
        mapRawData: ByteArray,
    ): ByteArray = ProtobufWriter().apply {
        writeInt32Field(1, containerID)
        // The image fragment carries its session id, total size, index and fragment size next to
        // the raw bytes in field 8; splitting the image into fragments is left to the caller.
        if (containerName != null) writeStringField(2, containerName)
        writeInt32Field(3, mapSessionId)
        writeInt32Field(4, mapTotalSize)
        writeInt32Field(5, compressMode)
        writeInt32Field(6, mapFragmentIndex)
        writeInt32Field(7, mapFragmentPacketSize)
        writeBytesField(8, mapRawData)
    }.toByteArray()

    fun createStartupPageContainer(
        containerTotalNum: Int,
        textContainers: List<ByteArray> = emptyList(),
        imageContainers: List<ByteArray> = emptyList(),
    ): ByteArray = ProtobufWriter().apply {
        // Text containers are written as repeated field 3 and image containers as repeated field
        // 4, each in list order; the count in field 1 is taken as given and is not checked against
        // the lists.
        writeInt32Field(1, containerTotalNum)
        for (tc in textContainers) writeMessageField(3, tc)
        for (ic in imageContainers) writeMessageField(4, ic)
    }.toByteArray()

    fun textContainerUpgrade(
        containerID: Int, contentOffset: Int = 0, contentLength: Int, content: String,
    ): ByteArray = ProtobufWriter().apply {
        // Field numbering skips 2: offset is field 3, length 4 and content 5.
        writeInt32Field(1, containerID); writeInt32Field(3, contentOffset)
        writeInt32Field(4, contentLength); writeStringField(5, content)
    }.toByteArray()

    fun shutdownContainer(exitMode: Int = 0): ByteArray =
        ProtobufWriter().apply { writeInt32Field(1, exitMode) }.toByteArray()

    fun heartbeatPacket(cnt: Int = 0): ByteArray = ProtobufWriter().apply {
        // A count of 0 writes nothing, so the default gives an empty body; heartbeatMessage always
        // uses this default.
        if (cnt != 0) writeInt32Field(1, cnt)
    }.toByteArray()

    fun audioCtrCmd(enable: Boolean): ByteArray =
        ProtobufWriter().apply { writeInt32Field(1, if (enable) 1 else 0) }.toByteArray()

    // ── Full EvenHub messages ──────────────────────────────────────────

    /** Build an EvenHub message envelope. */
    fun evenHubMessage(
        cmd: EvenHubCmd,
        subFieldNumber: Int,
        subMessage: ByteArray,
        magicRandom: Int = 0,
        appId: Int? = null,
    ): ByteArray = ProtobufWriter().apply {
        writeInt32Field(1, cmd.value)
        writeInt32Field(2, magicRandom)
        writeMessageField(subFieldNumber, subMessage)
        // appId goes in field 5 only when non-null, and only the create and rebuild builders pass
        // one.
        if (appId != null) writeInt32Field(5, appId)
    }.toByteArray()

    fun createPageMessage(
        textContainers: List<ByteArray> = emptyList(),
        imageContainers: List<ByteArray> = emptyList(),
        magicRandom: Int = 0,
        appId: Int? = null,
    ): ByteArray {
        // The total is the sum of both lists; e.g. two text containers and one image container
        // give a count of 3.
        val createMsg = createStartupPageContainer(
            textContainers.size + imageContainers.size, textContainers, imageContainers)
        // Create puts its body in sub-field 3 and forwards appId.
        return evenHubMessage(EvenHubCmd.CREATE_STARTUP_PAGE, 3, createMsg, magicRandom, appId)
    }

    fun updateImageRawDataMessage(
        containerID: Int, containerName: String? = null,
        mapSessionId: Int, mapTotalSize: Int,
        compressMode: Int = 0,
        mapFragmentIndex: Int, mapFragmentPacketSize: Int,
        mapRawData: ByteArray,
    ): ByteArray {
        val updateMsg = imageRawDataUpdate(
            containerID, containerName, mapSessionId, mapTotalSize,
            compressMode, mapFragmentIndex, mapFragmentPacketSize, mapRawData)
        // The image, text and shutdown messages always go out with magicRandom 0 and no appId,
        // because they pass neither argument.
        return evenHubMessage(EvenHubCmd.UPDATE_IMAGE_RAW_DATA, 5, updateMsg)
    }

    fun updateTextMessage(
        containerID: Int, contentOffset: Int = 0, contentLength: Int, content: String,
    ): ByteArray {
        val upgradeMsg = textContainerUpgrade(containerID, contentOffset, contentLength, content)
        return evenHubMessage(EvenHubCmd.UPDATE_TEXT_DATA, 9, upgradeMsg)
    }

    fun shutdownMessage(exitMode: Int = 0): ByteArray {
        val sdMsg = shutdownContainer(exitMode)
        return evenHubMessage(EvenHubCmd.SHUTDOWN_PAGE, 11, sdMsg)
    }

    fun heartbeatMessage(magicRandom: Int = 0): ByteArray =
        evenHubMessage(EvenHubCmd.HEARTBEAT, 14, heartbeatPacket(), magicRandom)

    fun audioControlMessage(enable: Boolean, magicRandom: Int = 0): ByteArray =
        evenHubMessage(EvenHubCmd.AUDIO_CONTROL, 18, audioCtrCmd(enable), magicRandom)

    fun rebuildPageMessage(
        textContainers: List<ByteArray> = emptyList(),
        imageContainers: List<ByteArray> = emptyList(),
        magicRandom: Int = 0,
        appId: Int? = null,
    ): ByteArray {
        // Rebuild reuses the same createStartupPageContainer layout as create —
        // a full container-set replacement.
        val total = textContainers.size + imageContainers.size
        val rebuildMsg = createStartupPageContainer(total, textContainers, imageContainers)
        // Rebuild uses sub-field 7, where create uses 3, even though the body bytes are the same.
        return evenHubMessage(EvenHubCmd.REBUILD_PAGE, 7, rebuildMsg, magicRandom, appId)
    }

    /** IMU report pace in milliseconds. */
    const val IMU_PACE_P100 = 100   // 100 ms → 10 Hz (default)
    /**
     * The report pace is given in milliseconds, so a larger value means fewer reports.
     */
    const val IMU_PACE_P500 = 500   // 500 ms → 2 Hz
    const val IMU_PACE_P1000 = 1000 // 1000 ms → 1 Hz

    /**
     * The IMU body sits in outer field 20.
     */
    const val IMU_CTRL_SUB_FIELD = 20

    /**
     * Build the inner ImuCtrlCmd payload message.
     *   field 1 : uint32  Enable      (0/1 — 0 turns the sensor off)
     *   field 2 : uint32  ReportFrq   pace (ms), only written when enabled
     */
    fun imuCtrlCmd(enable: Boolean, reportFrq: Int): ByteArray = ProtobufWriter().apply {
        writeInt32Field(1, if (enable) 1 else 0)
        // The pace is written only when enabling, so a disable command carries just Enable = 0 and
        // reportFrq is ignored.
        if (enable) writeInt32Field(2, reportFrq)
    }.toByteArray()

    /**
     * Build the IMU_CONTROL outer envelope.
     *   field 1 : uint32  CmdType = IMU_CONTROL
     *   field 2 : uint32  MagicRandom
     *   field 20: message ImuCtrlCmd body
     */
    fun imuControlMessage(
        enable: Boolean,
        reportFrq: Int = IMU_PACE_P100,
        magicRandom: Int = 0,
    ): ByteArray {
        val imuMsg = imuCtrlCmd(enable, reportFrq)

        // This writes the same envelope evenHubMessage would, but never includes an appId.
        return ProtobufWriter().apply {
            writeInt32Field(1, EvenHubCmd.IMU_CONTROL.value)
            writeInt32Field(2, magicRandom)
            writeMessageField(IMU_CTRL_SUB_FIELD, imuMsg)
        }.toByteArray()
    }
}
