/*
 * Checks the agent's pure rules with hand-built actions and screens. Validator cases pass or fail
 * by the fields each action type requires. Risk cases pair a target label with each confirmation
 * mode. Two renders of the model's context are checked line by line: a first turn with a
 * 40-element screen, and a later turn with no screen and one failed step.
 */
package com.zentanix.jarvis.agent

import com.zentanix.jarvis.apps.InstalledApp
import com.zentanix.jarvis.automation.ActionResult
import com.zentanix.jarvis.automation.ActionTarget
import com.zentanix.jarvis.automation.ActionValidator
import com.zentanix.jarvis.automation.AgentAction
import com.zentanix.jarvis.automation.ValidationResult
import com.zentanix.jarvis.observation.Bounds
import com.zentanix.jarvis.observation.ScreenElement
import com.zentanix.jarvis.observation.ScreenState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** ActionValidator, RiskClassifier and JarvisSystemPrompt.renderContext: the rules each agent step rests on. */
class AgentRulesTest {
    /**
     * Collapses validate's result to pass or fail. The reason given for a failure is not checked
     * here.
     */
    private fun valid(a: AgentAction) = ActionValidator.validate(a) is ValidationResult.Valid

    @Test fun validatorRequiresEachTypesFields() {
        // An unknown type is rejected, and launch_app is rejected until it has an appName.
        assertFalse(valid(AgentAction("fly")))
        assertFalse(valid(AgentAction("launch_app")))
        assertTrue(valid(AgentAction("launch_app", appName = "Maps")))
        // A whitespace-only text does not count as a target, while index 0 does.
        assertFalse(valid(AgentAction("click", target = ActionTarget(text = " "))))
        assertTrue(valid(AgentAction("long_click", target = ActionTarget(index = 0))))
        // input_text with a target but no text is rejected.
        assertFalse(valid(AgentAction("input_text", target = ActionTarget(index = 1))))
        // A given direction of "Up" is rejected, yet scroll with no direction passes.
        assertFalse(valid(AgentAction("scroll", direction = "Up")))
        assertTrue(valid(AgentAction("scroll")))
        // tap with only x set is rejected.
        assertFalse(valid(AgentAction("tap", x = 1)))
        assertFalse(valid(AgentAction("ask_user", question = "  ")))
        assertTrue(valid(AgentAction("home")))
    }

    @Test fun riskComesFromTheTargetTextAndTheModeDecidesConfirmation() {
        val send = AgentAction("click", target = ActionTarget(contentDescription = "Send Message"))
        val open = AgentAction("click", target = ActionTarget(text = "Open"))
        // Risk follows the target's label: "Send Message" is HIGH and "Open" is LOW. The typed
        // text of input_text, here "pay now", leaves it LOW.
        assertEquals(RiskLevel.HIGH, RiskClassifier.classify(send))
        assertEquals(RiskLevel.LOW, RiskClassifier.classify(open))
        assertEquals(RiskLevel.LOW, RiskClassifier.classify(AgentAction("input_text", text = "pay now")))
        // A HIGH action needs confirmation under ALWAYS_SENSITIVE and HIGH_ONLY but not ADVANCED.
        // A LOW action needs none even under ALWAYS_SENSITIVE.
        assertTrue(RiskClassifier.requiresConfirmation(send, ConfirmationMode.ALWAYS_SENSITIVE))
        assertTrue(RiskClassifier.requiresConfirmation(send, ConfirmationMode.HIGH_ONLY))
        assertFalse(RiskClassifier.requiresConfirmation(send, ConfirmationMode.ADVANCED))
        assertFalse(RiskClassifier.requiresConfirmation(open, ConfirmationMode.ALWAYS_SENSITIVE))
        // An unknown stored value such as 9 falls back to the strictest mode.
        assertEquals(ConfirmationMode.ALWAYS_SENSITIVE, ConfirmationMode.fromValue(9))
    }

    private fun element(i: Int, text: String?, clickable: Boolean = false) =
        ScreenElement(i, "android.widget.TextView", text, null, null, Bounds(0, 0, 1, 1), clickable = clickable)

    @Test fun contextListsRankedElementsCappedAndTheAppHintOnlyOnTheFirstTurn() {
        // There are 40 elements and only the last is clickable. The render shows 28 of 40 and
        // lists element 39 first, so ranking overrides tree order.
        val screen = ScreenState("com.x", "com.x.ChatActivity", (0 until 40).map { element(it, "label$it", clickable = it == 39) })
        val apps = listOf(InstalledApp("Maps", "com.maps"))
        val first = JarvisSystemPrompt.renderContext("open maps", screen, emptyList(), apps, 1, 5)
        val lines = first.lines()
        assertEquals("USER REQUEST: open maps", lines[0])
        assertTrue(first.contains("CURRENT APP: com.x / ChatActivity"))
        assertTrue(first.contains("SCREEN ELEMENTS (showing 28 of 40):"))
        // An element line is its index, its simple class name, its quoted label, and "(click)"
        // when clickable.
        assertEquals("[39] TextView \"label39\" (click)", lines[lines.indexOfFirst { it.startsWith("SCREEN") } + 1])
        assertTrue(first.contains("SOME INSTALLED APPS: Maps"))
        assertTrue(first.trimEnd().endsWith("Return your single JSON decision now."))

        // With a null screen the render says "CURRENT SCREEN: unavailable". The step appears as "-
        // launch_app Maps -> FAIL(X)". With 2 where the first call passed 1, the installed-app
        // hint is left out.
        val later = JarvisSystemPrompt.renderContext(
            "open maps", null, listOf(TranscriptEntry(AgentAction("launch_app", appName = "Maps"), ActionResult.fail("launch_app", "X"))),
            apps, 2, 5,
        )
        assertTrue(later.contains("- launch_app Maps -> FAIL(X)"))
        assertTrue(later.contains("CURRENT SCREEN: unavailable"))
        assertFalse(later.contains("SOME INSTALLED APPS"))
    }
}
