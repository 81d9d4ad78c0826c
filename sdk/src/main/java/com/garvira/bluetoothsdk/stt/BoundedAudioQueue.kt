/*
 * One ReentrantLock guards the deque and the audio counter. offer appends an item and wakes every
 * thread waiting in poll. poll removes items in FIFO order and waits only while the queue is
 * empty. clearAudio and drain empty the queue without signalling waiters.
 */
package com.garvira.bluetoothsdk.stt

import java.util.ArrayDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Bounded producer/consumer queue for realtime audio.
 *
 * When the audio capacity is full, the oldest queued audio is dropped. Control
 * messages are always retained, so pending audio is always at most AudioCapacity.
 */
class BoundedAudioQueue<T>(
  private val audioCapacity: Int,
  private val isAudio: (T) -> Boolean
) {
  private val lock = ReentrantLock()
  private val changed = lock.newCondition()
  private val items = ArrayDeque<T>()
  /**
   * Number of audio items currently in items. Every add and remove must keep it in step, or the
   * capacity check in offer misjudges when to evict.
   */
  private var audioCount = 0
  var droppedAudio: Long = 0
    private set

  init {
    require(audioCapacity > 0) { "audioCapacity must be positive" }
  }

  val size: Int
    get() = lock.withLock { items.size }

  fun offer(item: T): T? = lock.withLock {
    var dropped: T? = null
    if (isAudio(item)) {
      // Eviction removes only the first audio item found, skipping control items. With capacity 2
      // and queue [A1, C, A2], offering A3 removes and returns A1, leaving [C, A2, A3].
      if (audioCount >= audioCapacity) {
        val iterator = items.iterator()
        while (iterator.hasNext()) {
          val queued = iterator.next()
          if (isAudio(queued)) {
            iterator.remove()
            audioCount--
            droppedAudio++
            dropped = queued
            break
          }
        }
      }
      audioCount++
    }
    items.addLast(item)
    changed.signalAll()
    dropped
  }

  fun poll(timeoutMs: Long): T? = lock.withLock {
    var remainingNanos = TimeUnit.MILLISECONDS.toNanos(timeoutMs)
    while (items.isEmpty()) {
      if (remainingNanos <= 0) return null
      // awaitNanos returns the time still left, so spurious wakeups do not extend the total wait.
      // A timeout of 0 returns null at once when the queue is empty.
      remainingNanos = changed.awaitNanos(remainingNanos)
    }
    items.removeFirst().also {
      if (isAudio(it)) audioCount--
    }
  }

  fun clearAudio(): Int = lock.withLock {
    val before = items.size
    items.removeAll(isAudio)
    // Zero is exact here because every audio item was just removed.
    audioCount = 0
    before - items.size
  }

  fun drain(): List<T> = lock.withLock {
    items.toList().also {
      items.clear()
      audioCount = 0
    }
  }
}
