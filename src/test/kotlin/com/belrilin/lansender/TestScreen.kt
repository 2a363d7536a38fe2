package com.belrilin.lansender

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Test helper: the real MainActivity started under Robolectric, driven as a person would: its
 * texts (an open dialog's first), clicks and typing through the Compose semantics tree.
 */
class TestScreen {
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val runtime: AppRuntime
        get() = MainActivity::class.java.getDeclaredField("runtime").apply { isAccessible = true }.get(controller.get()) as AppRuntime

    /** Like waitUntil, but moves the main looper's clock on, so Compose's frames run. */
    fun await(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) = waitUntil(what, timeoutMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        condition()
    }

    private fun composeRoot(v: View): ViewRootForTest? = when (v) {
        is ViewRootForTest -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { composeRoot(v.getChildAt(it)) }
        else -> null
    }

    fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
        listOfNotNull(dialog, controller.get().window.decorView).mapNotNull(::composeRoot)
            // Without drawing, layout waits for a measure pass: run it, as Compose's own test rule does.
            .forEach { it.measureAndLayoutForTest(); walk(it.semanticsOwner.rootSemanticsNode) }
        return out
    }

    fun shows(word: String) = nodes().any { word in it.words() }

    fun click(word: String) {
        await("a control '$word'") { nodes().any { word in it.words() && SemanticsActions.OnClick in it.config } }
        nodes().first { word in it.words() && SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
    }

    private fun field(): SemanticsNode {
        await("a text field") { nodes().any { SemanticsActions.SetText in it.config } }
        return nodes().first { SemanticsActions.SetText in it.config }
    }

    fun type(text: String) {
        field().config[SemanticsActions.SetText].action!!(AnnotatedString(text))
    }

    fun draft() = field().config.getOrNull(SemanticsProperties.EditableText)?.text

    /** Closes the activity and the other runtime, and waits until the activity's runtime is closed. */
    fun close(other: AppRuntime?) {
        val closing = runtime
        controller.pause().stop().destroy()
        other?.close()
        // close() finishes on the runtime's own thread; until then obtain() would hand the next
        // test this runtime, bound to this test's application.
        val current = AppRuntime::class.java.getDeclaredField("current").apply { isAccessible = true }
        await("the runtime closed") { current.get(null) !== closing }
        // Runs Compose's pending dispatch while the looper lives: one left queued would stall
        // AndroidUiDispatcher.Main, and with it recomposition, for every later test in this JVM.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun SemanticsNode.words() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
    config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
