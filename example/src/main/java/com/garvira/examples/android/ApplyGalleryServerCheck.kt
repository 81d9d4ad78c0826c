/*
 * Probes the gallery server at baseUrl, records its reachability and status in controller state,
 * and logs the outcome.
 */
package com.garvira.examples.android

import android.content.Intent
import android.net.Uri

internal suspend fun applyGalleryServerCheck(controller: GarviraExampleController, baseUrl: String) {
    val result = controller.checkGalleryServerReachability(baseUrl)
    controller.state = controller.state.copy(
        galleryServerReachable = result.reachable,
        galleryServerStatus = result.status,
    )
    controller.addEvent(result.eventTag, result.eventText)
    if (result.reachable) {
        // Starting an activity from the application context rather than from an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        controller.appContext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(baseUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
