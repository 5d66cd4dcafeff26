/*
 * Runs ObservationEngine and JarvisActionExecutor against FakePhone's three-element chat screen,
 * through a connected JarvisAccessibilityService under Robolectric. Results come from
 * ActionResult, FakePhone.screenLog, the edited node tree, and Robolectric shadows that record
 * global actions and started activities.
 */
package com.zentanix.jarvis.automation

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.view.accessibility.AccessibilityNodeInfo
import androidx.test.core.app.ApplicationProvider
import com.zentanix.jarvis.accessibility.JarvisAccessibilityService
import com.zentanix.jarvis.apps.AppResolver
import com.zentanix.jarvis.host.FakePhone
import com.zentanix.jarvis.observation.ObservationEngine
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Observation and the executor through the real accessibility service class on a small chat screen. */
@RunWith(RobolectricTestRunner::class)
class JarvisActionExecutorTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val observation = ObservationEngine()
    private val executor = JarvisActionExecutor(context, observation, AppResolver(context))
    /**
     * Reconnected before each test, so every test begins on a fresh screen.
     */
    private lateinit var service: JarvisAccessibilityService
    private lateinit var screen: AccessibilityNodeInfo

    @Before fun connect() {
        screen = FakePhone.chatScreen()
        service = FakePhone.connectAccessibility(screen)
    }

    private fun run(action: AgentAction) = runBlocking { executor.execute(action) }

    @Test fun captureListsMeaningfulElementsInOrder() {
        val state = observation.capture()!!
        assertEquals("com.example.messages", state.packageName)
        assertEquals("com.example.messages.ChatActivity", state.activity)
        // Elements are listed in tree order by label, with class names cut to their simple names.
        assertEquals(listOf("Alice", "Message", "Send"), state.elements.map { it.label })
        assertEquals(listOf("TextView", "EditText", "ImageButton"), state.elements.map { it.simpleType })
        assertTrue(state.elements[1].editable && state.elements[1].clickable && !state.elements[0].editable)
    }

    @Test fun clicksByIndexAndByTextAndTypesIntoTheEditableField() {
        // Index 2 is Send in capture order. "alice" finds "Alice", so the text match ignores case
        // here.
        assertTrue(run(AgentAction("click", target = ActionTarget(index = 2))).success)
        assertTrue(run(AgentAction("click", target = ActionTarget(text = "alice"))).success)
        // With no target, input_text types into the editable field, which is child 1 of the
        // screen.
        assertTrue(run(AgentAction("input_text", text = "hi there")).success)
        assertEquals(listOf("clicked \"Send\"", "clicked \"Alice\"", "typed \"hi there\""), FakePhone.screenLog.takeLast(3))
        assertEquals("hi there", screen.getChild(1).text.toString())
        // A label that matches nothing gives TARGET_NOT_FOUND in the result rather than an
        // exception.
        assertEquals(ErrorCodes.TARGET_NOT_FOUND, run(AgentAction("click", target = ActionTarget(text = "Bob"))).error)
    }

    @Test fun globalActionsAndAppLaunchByName() {
        assertTrue(run(AgentAction("back")).success)
        assertTrue(run(AgentAction("home")).success)
        assertEquals(
            listOf(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_HOME),
            shadowOf(service).globalActionsPerformed,
        )
        // The app is installed before the launch. "calculator" finds "Calculator", and the launch
        // shows up as the next started activity.
        FakePhone.installApp("Calculator", "com.android.calculator2")
        assertTrue(run(AgentAction("launch_app", appName = "calculator")).success)
        assertEquals("com.android.calculator2", shadowOf(context as android.app.Application).nextStartedActivity.component?.packageName)
        assertEquals(ErrorCodes.APP_NOT_INSTALLED, run(AgentAction("launch_app", appName = "Nonexistent")).error)
    }

    @Test fun screenActionsNeedTheServiceConnected() {
        // After unbinding, back fails with ACCESSIBILITY_REQUIRED, screenshot gives NOT_SUPPORTED,
        // and wait still succeeds.
        service.onUnbind(null)
        assertEquals(ErrorCodes.ACCESSIBILITY_REQUIRED, run(AgentAction("back")).error)
        assertEquals(ErrorCodes.NOT_SUPPORTED, run(AgentAction("screenshot")).error)
        assertTrue(run(AgentAction("wait", ms = 1)).success)
    }
}
