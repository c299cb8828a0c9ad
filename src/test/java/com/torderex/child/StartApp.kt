package com.torderex.child

import android.app.Service
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app with Robolectric as the phone: `mvn -B test -Dtest=StartApp`. It plays the host's
 * part only: launches MainActivity, starts the services the app asks for, and prints the home screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun texts(node: SemanticsNode, out: MutableList<String> = mutableListOf()): List<String> {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.children.forEach { texts(it, out) }
        return out
    }

    @Test
    fun start() {
        val app = rule.activity.application
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
            val type = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            Robolectric.buildService(type, intent).create().startCommand(0, 1)
        }
        // One guard tick: usage, the server, enforcement.
        Thread.sleep(3_000)
        rule.waitForIdle()
        texts(rule.onRoot().fetchSemanticsNode()).forEach { println("| $it") }
    }
}
