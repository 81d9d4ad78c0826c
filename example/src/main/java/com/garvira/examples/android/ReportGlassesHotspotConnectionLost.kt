/*
 * Passes the connection generation to the controller, which handles the lost glasses hotspot
 * connection.
 */
package com.garvira.examples.android

internal suspend fun reportGlassesHotspotConnectionLost(
    controller: GarviraExampleController,
    connectionGeneration: Int,
) {
    controller.handleGlassesHotspotConnectionLost(connectionGeneration)
}
