package com.garvira.examples.android

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.garvira.stubs.glasses.GarviraLiveGlasses
import com.garvira.stubs.glasses.GlassesWorld
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity as a user would, reads its screen and taps its controls by their labels. */
class AppDriver {
    val activity: MainActivity

    init {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        activity = launched.setup().get()
        idle(100)
    }

    private val launched get() = started ?: Robolectric.buildActivity(MainActivity::class.java).also { started = it }
    private var started: org.robolectric.android.controller.ActivityController<MainActivity>? = null

    /** Closes the app and runs what it left queued, so the next test's app starts clean. */
    fun close() {
        launched.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    val controller get() = activity.controller

    /** Lets the app run for [ms] of its clock, giving background threads time too. */
    fun idle(ms: Long) {
        repeat((ms / 20).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(2)
        }
    }

    /** Idles until no action is running, or [maxMs] passed. */
    fun settle(maxMs: Long = 30_000) {
        var waited = 0L
        do {
            idle(100)
            waited += 100
        } while ((controller.activeActions.isNotEmpty() || waited < 200) && waited < maxMs)
    }

    private fun root(): SemanticsNode {
        fun find(view: View): RootForTest? = view as? RootForTest ?: (view as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) }
        }
        // A layout pass places what the last recomposition added, so the tree is in screen order.
        val compose = find(activity.window.decorView)!!
        (compose as View).requestLayout()
        activity.window.decorView.run {
            measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            layout(left, top, right, bottom)
        }
        return compose.semanticsOwner.unmergedRootSemanticsNode
    }

    private fun nodes(node: SemanticsNode = root()): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }

    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
        ?: config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")

    private fun SemanticsNode.subtreeText(): String = nodes(this).mapNotNull { it.text() }.joinToString(" ")

    /** Every line of text on the screen; controls in [brackets], fields as [label: value]. */
    fun screen(): List<String> = nodes().mapNotNull { node ->
        val config = node.config
        when {
            SemanticsActions.SetText in config ->
                "[${node.subtreeText()}: ${config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()}]"
            SemanticsActions.OnClick in config -> "[${node.subtreeText()}]" + if (SemanticsProperties.Disabled in config) " (disabled)" else ""
            node.parentClickable() -> null
            else -> node.text()
        }
    }

    private fun SemanticsNode.parentClickable(): Boolean {
        var up = parent
        while (up != null) {
            if (SemanticsActions.OnClick in up.config || SemanticsActions.SetText in up.config) return true
            up = up.parent
        }
        return false
    }

    fun shows(text: String) = screen().any { text in it }

    /** Fails unless [text] is on the screen within [maxMs] of the app's clock. */
    fun expect(text: String, maxMs: Long = 15_000) {
        var waited = 0L
        while (!shows(text)) {
            check(waited < maxMs) { "\"$text\" is not on the screen:\n${screen().joinToString("\n")}" }
            idle(100)
            waited += 100
        }
    }

    companion object {
        /** The app, paired with [glasses], the only glasses in range. */
        fun pairedWith(glasses: GarviraLiveGlasses): AppDriver {
            GlassesWorld.inRange.clear()
            GlassesWorld.powerOn(glasses)
            return AppDriver().apply { pair(glasses.name) }
        }
    }

    /** Scans, picks the glasses named [name] and pairs with them. */
    fun pair(name: String) {
        tap("Scan")
        idle(10_500)
        tap(name)
        tap("Pair")
        settle()
    }

    /** Taps the control whose label is [label] (a tab, button, chip, switch or list row). */
    fun tap(label: String) {
        val node = nodes().firstOrNull { SemanticsActions.OnClick in it.config && it.subtreeText() == label }
            ?: nodes().firstOrNull { SemanticsActions.OnClick in it.config && label in it.subtreeText() }
            ?: error("No control labelled \"$label\" on the screen:\n${screen().joinToString("\n")}")
        // A user cannot tap a disabled control.
        check(SemanticsProperties.Disabled !in node.config) { "\"$label\" is disabled" }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle(50)
    }

    /** Types [text] into the field labelled [label]. */
    fun type(label: String, text: String) {
        val node = nodes().firstOrNull { SemanticsActions.SetText in it.config && label in it.subtreeText() }
            ?: error("No field labelled \"$label\"")
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle(50)
    }
}
