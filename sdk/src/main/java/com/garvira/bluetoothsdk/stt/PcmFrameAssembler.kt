package com.garvira.bluetoothsdk.stt

/**
 * Repackages a byte-continuous little-endian int16 stream into fixed-size float frames.
 *
 * No byte is ever owned by two frames, and a value split across pushes is completed by the
 * push that carries its other half - there is no alignment drift. Samples are two's complement
 * two-byte groups normalized by 32768.
 */
class PcmFrameAssembler(val frameSize: Int = 512) {
  private val frame = FloatArray(frameSize)
  private var filled = 0
  private var pendingByte = -1

  /** Samples accumulated toward the next frame. */
  val pendingSamples: Int get() = filled

  /** Appends little-endian bytes, calling [onFrame] for each completed frame. */
  fun push(bytes: ByteArray, onFrame: (FloatArray) -> Unit) {
    var offset = 0
    if (pendingByte >= 0 && bytes.isNotEmpty()) {
      // The stored low byte was already masked. Sign bits above 15 from the high byte are cut off
      // by toShort in add.
      add(pendingByte or (bytes[0].toInt() shl 8), onFrame)
      pendingByte = -1
      offset = 1
    }
    while (offset + 1 < bytes.size) {
      add((bytes[offset].toInt() and 0xff) or (bytes[offset + 1].toInt() shl 8), onFrame)
      offset += 2
    }
    // An odd trailing byte waits for the next push.
    if (offset < bytes.size) pendingByte = bytes[offset].toInt() and 0xff
  }

  /** Appends [samples] zero samples, discarding any pending half sample. */
  fun pushSilence(samples: Int, onFrame: (FloatArray) -> Unit) {
    pendingByte = -1
    repeat(samples) { add(0, onFrame) }
  }

  /** Drops everything accumulated; the next sample starts a fresh frame. */
  fun clear() {
    filled = 0
    pendingByte = -1
  }

  /** Stores one sample and emits a copy of the frame once it is full. */
  private fun add(sample16: Int, onFrame: (FloatArray) -> Unit) {
    // toShort restores the sign, so 0xFFFF becomes -1 and gives -1/32768. Values fall in [-1, 1).
    frame[filled++] = sample16.toShort() / 32768f
    if (filled == frameSize) {
      filled = 0
      // The frame array is reused for the next samples, so callers get a copy.
      onFrame(frame.copyOf())
    }
  }
}
