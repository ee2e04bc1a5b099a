// STAND-IN for the phone that hosts the app: the README's start. Robolectric builds MainActivity as
// Android would launch it, with GoogleSignInStandIn as the sign-in service, lets the splash run, and
// prints what the screen shows at each stage and the page the WebView loads.
// Run with: mvn -q test -Dtest=Start
package com.example.mutshuttle.stubs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.RuntimeEnvironment
import com.example.mutshuttle.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        GoogleSignInStandIn.register(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Unlike a phone, whose clock runs by itself, the splash here moves on only while idle
        // advances the looper's clock; the waits add up, so the stages are read at 0, 1600 and
        // 4000 ms.
        for ((stage, ms) in listOf("Logo" to 0L, "AppName" to 1600L, "Done" to 2400L)) {
            idle(ms)
            println("$stage: ${screenTexts(activity)}")
        }
        println("WebView loads: ${shadowOf(views(activity).filterIsInstance<WebView>().first()).lastLoadedUrl}")
    }
}

/** Runs the main looper, and with it Compose's frames, for [ms] of clock time. */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** The activity's views, depth first. */
fun views(activity: Activity): List<View> {
    fun walk(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
    return walk(activity.window.decorView)
}

/** Every semantics node of the Compose screen, depth first. */
fun screenNodes(activity: Activity): List<SemanticsNode> {
    fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
    return walk(views(activity).filterIsInstance<RootForTest>().first().semanticsOwner.unmergedRootSemanticsNode)
}

/** The texts and content descriptions the screen shows, in drawing order. */
fun screenTexts(activity: Activity): List<String> = screenNodes(activity).flatMap { n ->
    n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
}
