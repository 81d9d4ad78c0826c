/*
 * setDemand(true) starts a load of the current selection when no recognizer from that selection is
 * installed. setDemand(false) bumps the generation, settles any pending future and releases the
 * installed recognizer. restart loads only under active demand; it reuses the in-flight future
 * when that load is for the same selection. Each load runs on the loader executor through runLoad,
 * which checks its generation both before and after calling loadModel.
 */
package com.garvira.bluetoothsdk.stt

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

/**
 * Owns one on-device recognizer's lifetime across demand transitions.
 *
 * Demand and the model are reconciled only under [lock]; loading and release
 * happen outside it. Generations guard each site that releases the lock: a load
 * that finishes after demand ended or a newer load began is released without
 * being installed, so at most one loaded recognizer is published.
 *
 * [pathMatches] reports whether a recognizer was loaded from the given path.
 * A failed load completes its result exceptionally and is logged.
 */
class OnDeviceRecognizerHost<R>(
  private val selection: () -> Selection?,
  private val loadModel: (Selection) -> R?,
  private val pathMatches: (R, String) -> Boolean,
  private val release: (R) -> Unit,
  private val loader: Executor,
  private val log: (String) -> Unit = {}
) {
  data class Selection(val path: String, val language: String)

  private class Pending(val generation: Long, val selection: Selection) {
    val result = CompletableFuture<Unit>()
  }

  private val lock = Any()

  @Volatile
  var current: R? = null
    private set

  private var currentSelection: Selection? = null
  private var demand = false
  private var generation = 0L
  private var pending: Pending? = null

  fun isLoaded(path: String): Boolean {
    val recognizer = current ?: return false
    return pathMatches(recognizer, path)
  }

  fun setDemand(active: Boolean) {
    var toRelease: R? = null
    var settle: Pending? = null
    // The selection supplier is called before the lock is taken, so it never runs while lock is
    // held.
    val selected = if (active) selection() else null
    synchronized(lock) {
      // Repeating the same demand value does nothing, so a second setDemand(true) does not start a
      // second load.
      if (demand == active) return
      demand = active
      if (active) {
        // With no selection, demand still turns on but nothing loads. A later restart then returns
        // an exceptionally completed future.
        if (selected != null && (current == null || currentSelection != selected)) startLoadLocked(selected)
      } else {
        generation++
        settle = pending
        pending = null
        toRelease = current
        current = null
        currentSelection = null
      }
    }
    // The abandoned load's future completes normally, not with an error. Completion and release
    // both happen after the lock is dropped, so their callbacks never run under it.
    settle?.result?.complete(Unit)
    toRelease?.let {
      log("STT: on-device transcription demand ended; releasing the speech model")
      release(it)
    }
  }

  fun restart(): CompletableFuture<Unit> {
    val selected = selection()
    synchronized(lock) {
      if (!demand) return CompletableFuture.completedFuture(Unit)
      if (selected == null) {
        return CompletableFuture<Unit>().apply {
          completeExceptionally(IllegalStateException("No on-device speech model is selected"))
        }
      }
      if (current != null && currentSelection == selected) return CompletableFuture.completedFuture(Unit)
      val inFlight = pending
      if (inFlight != null && inFlight.selection == selected) return inFlight.result
      return startLoadLocked(selected).result
    }
  }

  private fun startLoadLocked(selected: Selection): Pending {
    generation++
    val next = Pending(generation, selected)
    val superseded = pending
    if (superseded != null) {
      // The superseded future takes the newer load's outcome. This chain is what settles it when
      // the superseded run exits at its early generation check and never loads.
      next.result.whenComplete { _, error ->
        if (error == null) superseded.result.complete(Unit) else superseded.result.completeExceptionally(error)
      }
    }
    pending = next
    loader.execute { runLoad(next) }
    return next
  }

  private fun runLoad(job: Pending) {
    synchronized(lock) {
      // A job superseded before the executor reached it returns without loading anything.
      if (job.generation != generation) return
    }
    log("STT: loading speech model ${job.selection.path}")
    val startedAt = System.currentTimeMillis()
    var loaded: R? = null
    var failure: Throwable? = null
    try {
      loaded = loadModel(job.selection)
    } catch (error: Exception) {
      failure = error
    } catch (error: LinkageError) {
      failure = IllegalStateException("On-device transcription is not available in this build", error)
    }
    var toRelease: R? = null
    synchronized(lock) {
      // The load is stale, so its recognizer is released and never installed.
      if (job.generation != generation) {
        toRelease = loaded
      } else {
        pending = null
        if (loaded != null) {
          toRelease = current
          current = loaded
          currentSelection = job.selection
        } else if (currentSelection?.path != job.selection.path) {
          toRelease = current
          current = null
          currentSelection = null
        }
      }
    }
    toRelease?.let(release)
    // This runs for stale jobs too, so their futures still complete with the load's own outcome.
    if (loaded != null) {
      log("STT: speech model loaded in ${System.currentTimeMillis() - startedAt}ms")
      job.result.complete(Unit)
    } else {
      val error = failure ?: IllegalStateException("Could not load the speech model")
      log("STT: speech model failed to load: ${error.message}")
      job.result.completeExceptionally(error)
    }
  }
}
