/*
 * Runs a firmware update over a write callback, with received bytes fed in through receive. It
 * checks the device info, asks for an offset, offers a firmware slice and enters transfer mode. It
 * then sends blocks until the device returns an empty slice, confirms the image and polls for sync
 * before a final command. Only one request waits at a time: pending holds its command and
 * sequence, receive matches decoded responses to it, and a scheduler timer fails it on timeout.
 * Errors reach fail, which marks done, cancels timers and reports a message to finished at most
 * once; success reports null.
 */
package com.garvira.bluetoothsdk.sgcs

class NimoFirmwareUpdater(
    firmware: ByteArray,
    writeCapacity: Int,
    private val scheduler: NimoScheduler,
    private val write: (ByteArray, (Boolean) -> Unit) -> Unit,
    private val progress: (Int) -> Unit,
    private val finished: (String?) -> Unit,
) {
    /**
     * A response completes this entry only when both its command and its sequence match.
     */
    private class Pending(
        val command: Int,
        val sequence: Int,
        val callback: (Result<ByteArray>) -> Unit,
    )

    private val firmware = firmware.copyOf()
    /**
     * Capped at 512; nextPacket throws for any packet longer than this.
     */
    private val capacity = writeCapacity.coerceAtMost(512)
    private val decoder = NimoOtaProtocol.Decoder()
    private var pending: Pending? = null
    private var sequence = 0
    private var cancelTimer: (() -> Unit)? = null
    private var cancelDelay: (() -> Unit)? = null
    private var done = false
    /**
     * One flag per firmware byte, so resent bytes are never counted twice toward coveredCount and
     * progress.
     */
    private val covered = BooleanArray(firmware.size)
    private var coveredCount = 0
    /**
     * Counts consecutive blocks that added no new bytes; five in a row end the update.
     */
    private var stalls = 0
    private var crc = false
    /**
     * Starts at -1 so the first percentage, even 0, is reported.
     */
    private var lastPercent = -1
    private var transferStarted = 0L
    private var syncPending = 0
    private var syncFailures = 0

    fun start() {
        exchange(2, ByteArray(4) { 0xff.toByte() }) { response ->
            checkDeviceInfo(response)
            exchange(225) { offsetResponse ->
                val offset = NimoOtaProtocol.fileOffset(offsetResponse)
                val slice = NimoOtaProtocol.firmwareSlice(firmware, offset)
                exchange(226, slice) { required ->
                    if (!required.contentEquals(byteArrayOf(0x00)) && !required.contentEquals(byteArrayOf(0x03))) {
                        throw IllegalArgumentException("Glasses refused the firmware (battery or prerequisites)")
                    }

                    exchange(227) { enterResponse ->
                        val enter = NimoOtaProtocol.enterResult(enterResponse)
                        // This flag is passed to every blockParts call for the rest of the
                        // transfer.
                        crc = enter.crc
                        transferStarted = System.currentTimeMillis()
                        sendBlock(enter.slice)
                    }
                }
            }
        }
    }

    /**
     * One chunk may decode to several responses, and any that do not match pending are dropped,
     * such as a late reply to a timed-out command. Pending and its timer are cleared before the
     * callback, because the callback usually starts the next exchange and sets new ones.
     */
    fun receive(data: ByteArray) {
        if (done) return
        try {
            val responses = decoder.feed(data)
            responses.forEach { response ->
                val current = pending ?: return@forEach
                if (current.command != response.command || current.sequence != response.sequence) return@forEach
                pending = null
                cancelTimer?.invoke()
                cancelTimer = null
                if (response.status == 0) {
                    current.callback(Result.success(response.body))
                } else {
                    current.callback(Result.failure(IllegalStateException("OTA command ${response.command} returned status ${response.status}")))
                }
            }
        } catch (error: Exception) {
            // Decoder errors and exceptions from callbacks end the whole update.
            fail(error)
        }
    }

    /**
     * Stops everything without calling finished; later input and callbacks are ignored.
     */
    fun cancel() {
        done = true
        clearTimers()
    }

    private fun checkDeviceInfo(data: ByteArray) {
        val info = NimoOtaProtocol.deviceInfo(data)
        val batteries = info[0x02]
        val connections = info[0x03]
        val rights = info[0x05]
        // Connections and rights must each be the single byte 1; batteries only needs two entries,
        // and their values are not compared.
        val bothConnected = connections?.contentEquals(byteArrayOf(1)) == true
        val bothAuthorized = rights?.contentEquals(byteArrayOf(1)) == true
        val batteriesOk = batteries?.let { values ->
            values.size == 2
        } ?: false
        if (!bothConnected || !bothAuthorized || !batteriesOk) {
            throw IllegalArgumentException("Both arms must be connected and ready to update")
        }
    }

    private fun sendBlock(slice: NimoOtaProtocol.Slice) {
        // The limit is measured from the moment transfer mode was entered and is checked before
        // each block.
        if (System.currentTimeMillis() - transferStarted > 20 * 60 * 1000L) {
            throw IllegalStateException("Transfer exceeded 20 minutes")
        }
        val parts = NimoOtaProtocol.blockParts(firmware, slice, crc, capacity)
        sendPart(parts, 0) { response ->
            val result = NimoOtaProtocol.blockResult(response)
            var added = 0
            val start = slice.offset.toInt()
            val end = start + slice.length
            // Marks the acknowledged slice; for example, offset 100 and length 50 mark bytes 100
            // to 149. A slice past the firmware's end throws, which ends in fail.
            for (index in start until end) {
                if (!covered[index]) {
                    covered[index] = true
                    added += 1
                }
            }
            coveredCount += added
            stalls = if (added == 0) stalls + 1 else 0
            if (stalls >= 5) throw IllegalStateException("Five repeated blocks without progress")

            // Integer percent; for example, 250 of 1000 bytes covered gives 25.
            val percent = coveredCount * 100 / firmware.size
            if (percent != lastPercent) {
                lastPercent = percent
                progress(percent)
            }
            // A zero offset with zero length means the device wants no more blocks, so the image
            // is confirmed with a longer timeout.
            if (result.slice.offset == 0L && result.slice.length == 0) {
                exchange(230, timeoutMs = 30_000L) { complete ->
                    if (!complete.contentEquals(byteArrayOf(0x00))) {
                        throw IllegalArgumentException("Glasses rejected the transferred image")
                    }
                    pollSync()
                }
            } else {
                // The result is unused; if this call throws, the update fails before the next
                // block is scheduled.
                NimoOtaProtocol.firmwareSlice(firmware, result.slice)
                delay(result.delayMs) { sendBlock(result.slice) }
            }
        }
    }

    private fun sendPart(
        parts: List<ByteArray>,
        index: Int,
        completion: (ByteArray) -> Unit,
    ) {
        // Only the last part waits for a response, matched by that part's own sequence. Earlier
        // parts are written without a reply, each 5 ms after the previous write is accepted.
        if (index == parts.lastIndex) {
            exchange(229, parts[index], timeoutMs = 30_000L, completion = completion)
            return
        }
        val packet = nextPacket(229, parts[index])
        write(packet) { accepted ->
            if (done) return@write
            if (!accepted) {
                fail(IllegalStateException("OTA write failed"))
            } else {
                delay(5L) { sendPart(parts, index + 1, completion) }
            }
        }
    }

    private fun pollSync() {
        // Uses exchangeResult so that timeouts and error statuses count toward syncFailures and
        // are retried instead of failing at once.
        exchangeResult(232, timeoutMs = 8_000L) { result ->
            val status = result.getOrNull()
            if (status?.contentEquals(byteArrayOf(0x00)) == true) {
                // Both arms are in sync: send the final command and finish.
                val packet = nextPacket(3, byteArrayOf(0x00))
                // The write's outcome is ignored; the update is reported finished straight away.
                write(packet) { }
                done = true
                clearTimers()
                finished(null)
                return@exchangeResult
            }
            if (status?.contentEquals(byteArrayOf(0x01)) == true) {
                syncPending += 1
            } else {
                syncFailures += 1
            }

            // Polling stops after 180 still-pending replies or 8 failures, whichever comes first.
            // For example, 7 failures followed by a 0x00 reply still succeed.
            if (syncPending < 180 && syncFailures < 8) {
                delay(1_000L) { pollSync() }
            } else {
                fail(IllegalStateException("Arms did not finish synchronizing; no reboot sent"))
            }
        }
    }

    /**
     * A failed result, or an exception thrown by completion, is routed to fail.
     */
    private fun exchange(
        command: Int,
        parameters: ByteArray = ByteArray(0),
        timeoutMs: Long = 15_000L,
        completion: (ByteArray) -> Unit,
    ) {
        exchangeResult(command, parameters, timeoutMs) { result ->
            try {
                completion(result.getOrThrow())
            } catch (error: Exception) {
                fail(error)
            }
        }
    }

    private fun exchangeResult(
        command: Int,
        parameters: ByteArray = ByteArray(0),
        timeoutMs: Long,
        completion: (Result<ByteArray>) -> Unit,
    ) {
        if (done) return
        try {
            val packet = nextPacket(command, parameters)
            // Records the sequence that nextPacket just assigned, which the response must echo.
            val entry = Pending(command, sequence, completion)
            pending = entry
            cancelTimer = scheduler.post(timeoutMs) {
                // The identity check keeps a timer left from an earlier request from failing a
                // newer one.
                if (pending === entry && !done) {
                    pending = null
                    cancelTimer = null
                    completion(Result.failure(IllegalStateException("OTA command $command timed out")))
                }
            }
            write(packet) { accepted ->
                if (!accepted && pending === entry && !done) {
                    pending = null
                    cancelTimer?.invoke()
                    cancelTimer = null
                    completion(Result.failure(IllegalStateException("OTA write failed")))
                }
            }
        } catch (error: Exception) {
            // Errors such as an oversized packet are passed to completion instead of propagating.
            completion(Result.failure(error))
        }
    }

    private fun nextPacket(command: Int, parameters: ByteArray = ByteArray(0)): ByteArray {
        // Sequence runs from 1 to 255, then wraps to 0.
        sequence = (sequence + 1) and 0xff
        val packet = NimoOtaProtocol.request(command, sequence, parameters)
        if (packet.size > capacity) {
            throw IllegalArgumentException("OTA request exceeds the negotiated write capacity")
        }
        return packet
    }

    private fun delay(delayMs: Long, callback: () -> Unit) {
        // Only one delay is outstanding, so scheduling a new one cancels the previous one.
        cancelDelay?.invoke()
        cancelDelay = scheduler.post(delayMs) {
            cancelDelay = null
            if (!done) {
                try {
                    callback()
                } catch (error: Exception) {
                    fail(error)
                }
            }
        }
    }

    private fun clearTimers() {
        cancelTimer?.invoke()
        cancelTimer = null
        cancelDelay?.invoke()
        cancelDelay = null
        pending = null
        // Drops any partly decoded input so it cannot match anything later.
        decoder.reset()
    }

    private fun fail(error: Throwable) {
        // The first error wins; later failures are not reported.
        if (done) return
        done = true
        clearTimers()
        finished(error.message ?: "NIMO firmware update failed")
    }
}
