package com.garvira.examples.android.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.garvira.examples.android.GarviraExampleController
import com.garvira.examples.android.GarviraExampleState

/**
 * Captures fifteen stream-screen arguments for streamScreenLambda17; the nine Boolean flags share
 * one type, so a swapped pair still compiles.
 */
internal class StreamScreenExternalSyntheticLambda17(
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val thirdFlag: Boolean,
    val state: GarviraExampleState,
    val keyboardController: SoftwareKeyboardController?,
    val controller: GarviraExampleController,
    val fourthFlag: Boolean,
    val fifthFlag: Boolean,
    val sixthFlag: Boolean,
    val previewTarget: StreamPreviewTarget,
    val text: String,
    val focusRequester: FocusRequester,
    val seventhFlag: Boolean,
    val eighthFlag: Boolean,
    val ninthFlag: Boolean,
) : (Composer, Int) -> Any? {

    /**
     * composer and changed always come last, after every captured value, in callee order.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return streamScreenLambda17(
            firstFlag, secondFlag, thirdFlag, state, keyboardController, controller, fourthFlag, fifthFlag, sixthFlag,
            previewTarget, text, focusRequester, seventhFlag, eighthFlag, ninthFlag, composer, changed
        )
    }
}
