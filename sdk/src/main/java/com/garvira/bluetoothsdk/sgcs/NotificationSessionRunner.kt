/*
 * Runs one notification session for G2. The epoch captured at construction is checked against
 * g.notificationEpoch to tell when a newer session has taken over. Failed and unsent notifications
 * are reported through g.reportNotification, and errors go into g.notificationError before
 * g.publishNotificationStatus is called.
 */
package com.garvira.bluetoothsdk.sgcs

import com.garvira.bluetoothsdk.DeviceStore
import com.garvira.bluetoothsdk.NativeNotificationConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel

/**
 * Replaces the previous notification session: sends the notification controls, then forwards queued
 * notifications while the session epoch is unchanged. Whatever is left in the queue is reported as cancelled.
 */
private class NotificationSessionRunner(
    private val oldJob: Job?,
    private val epoch: Long,
    private val g: G2,
    private val config: NativeNotificationConfig,
    private val queue: Channel<Map<String, Any>>,
) {
    /**
     * Joining as well as cancelling means the old session, including its finally block, has
     * finished before this one sends controls.
     */
    suspend operator fun invoke() { oldJob?.cancelAndJoin()
                try {
                    // Returning here still runs the finally block, which reports the queue cancelled.
                    if (epoch != g.notificationEpoch || DeviceStore.get("glasses", "fullyBooted") != true) return
                    g.sendNotificationControls(config, epoch)
                    g.notificationSubmitted = true
                    g.publishNotificationStatus()
                    // With notifications disabled the queue is never read, so finally reports
                    // everything queued as cancelled. The loop ends only when the channel is
                    // closed or the coroutine is cancelled.
                    if (config.enabled) for (notification in queue) {
                        try {
                            if (epoch != g.notificationEpoch) throw CancellationException("session_changed")
                            g.pushNotificationToCentre(notification)
                        } catch (e: CancellationException) {
                            g.reportNotification(notification, "cancelled", "session_changed")
                            // Rethrown so that cancellation stops the loop.
                            throw e
                        } catch (e: Exception) {
                            // One failed push is recorded, and the loop goes on with the next
                            // notification.
                            g.notificationError = e.message ?: "transfer_failed"
                            g.reportNotification(notification, "failed", g.notificationError)
                            g.publishNotificationStatus()
                        }
                    }
                } catch (e: CancellationException) { throw e }
                catch (e: Exception) {
                    g.notificationError = e.message ?: "configuration_failed"
                    g.publishNotificationStatus()
                }
                finally {
                    queue.close()
                    // After close, tryReceive still returns buffered items. Once the queue is
                    // empty getOrNull yields null, which ends the loop.
                    while (true) queue.tryReceive().getOrNull()?.let { g.reportNotification(it, "cancelled", "session_changed") } ?: break
                } }
}
