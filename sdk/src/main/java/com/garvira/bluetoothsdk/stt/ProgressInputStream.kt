/*
 * Counts the bytes passed through from the wrapped stream and reports the running count with
 * totalBytes to onProgress, at most once per 200 ms. Because lastEmittedAt starts at zero, the
 * first successful read reports at once. No final report is forced at end of stream.
 */
package com.garvira.bluetoothsdk.stt

import java.io.InputStream

private class ProgressInputStream(
  private val wrapped: InputStream,
  private val totalBytes: Long,
  private val onProgress: (Long, Long) -> Unit
) : InputStream() {
  private var bytesRead = 0L
  private var lastEmittedAt = 0L
  private val emitIntervalMs = 200L

  override fun read(): Int {
    val b = wrapped.read()
    if (b != -1) {
      bytesRead += 1
      maybeEmit()
    }
    return b
  }

  override fun read(b: ByteArray, off: Int, len: Int): Int {
    val n = wrapped.read(b, off, len)
    if (n > 0) {
      bytesRead += n
      maybeEmit()
    }
    return n
  }

  override fun close() {
    wrapped.close()
  }

  private fun maybeEmit() {
    val now = System.currentTimeMillis()
    if (now - lastEmittedAt >= emitIntervalMs) {
      lastEmittedAt = now
      onProgress(bytesRead, totalBytes)
    }
  }
}
