package com.belrilin.lansender

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start (scripts/start.sh), not a test of the suite: runs MainActivity under Robolectric
 * as one device with its own storage and the device name given by -Dlansender.name, keeps the main
 * looper running for -Dlansender.seconds seconds and prints the screen's texts whenever they change.
 */
@RunWith(RobolectricTestRunner::class)
class StartDevice {
    @Test
    fun run() {
        val name = System.getProperty("lansender.name", "LanSender")
        val seconds = System.getProperty("lansender.seconds", "60").toLong()
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE)
            .edit().putString("name", name).commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val end = System.currentTimeMillis() + seconds * 1000
        var last = ""
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            val screen = composeRoot(controller.get().window.decorView)?.let { texts(it.semanticsOwner.rootSemanticsNode) }
                .orEmpty().joinToString("\n")
            if (screen != last) {
                println("---- screen of $name ----\n$screen")
                last = screen
            }
            Thread.sleep(200)
        }
        controller.pause().stop().destroy()
    }

    private fun composeRoot(v: View): ViewRootForTest? = when (v) {
        is ViewRootForTest -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { composeRoot(v.getChildAt(it)) }
        else -> null
    }

    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)
}
