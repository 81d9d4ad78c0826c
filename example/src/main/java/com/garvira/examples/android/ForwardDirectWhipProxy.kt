/*
 * Records a WHIP proxy message as a controller event tagged "WHIP", with no other effect.
 */
package com.garvira.examples.android

internal suspend fun forwardDirectWhipProxy(controller: GarviraExampleController, message: String) {
    controller.addEvent("WHIP", message)
}
