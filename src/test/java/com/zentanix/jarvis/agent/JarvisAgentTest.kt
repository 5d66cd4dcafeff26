/*
 * Runs JarvisAgent.run("message Alice") end to end on FakePhone's chat screen, with the real
 * observation engine and executor. Each test queues JSON replies; the provider hands them out in
 * order and records the last message of every prompt. The assertions read the outcome, the spoken
 * lines, and FakePhone.screenLog. An empty queue makes the provider throw a network AiException.
 */
package com.zentanix.jarvis.agent

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.zentanix.jarvis.ai.AIProvider
import com.zentanix.jarvis.ai.AiException
import com.zentanix.jarvis.ai.ChatMessage
import com.zentanix.jarvis.apps.AppResolver
import com.zentanix.jarvis.automation.JarvisActionExecutor
import com.zentanix.jarvis.host.FakePhone
import com.zentanix.jarvis.observation.ObservationEngine
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The agent loop with AgentBrain over a scripted AI, the real observation and executor on a chat screen. */
@RunWith(RobolectricTestRunner::class)
class JarvisAgentTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Shared by all run calls within one test. Replies a run did not consume remain queued for the
     * next run.
     */
    private val replies = ArrayDeque<String>()
    private val prompts = mutableListOf<String>()
    private val spoken = mutableListOf<String>()
    private val provider = object : AIProvider {
        override val name = "script"
        override suspend fun chat(messages: List<ChatMessage>, temperature: Double, jsonMode: Boolean): String {
            prompts += messages.last().content
            // This is how a run with no script left ends: as Failed with NETWORK_ERROR, which the
            // last assertion relies on.
            return replies.removeFirstOrNull() ?: throw AiException(AiException.NETWORK_ERROR, "offline")
        }
    }
    private val observation = ObservationEngine()

    /**
     * Each test starts on a fresh chat screen connected through the accessibility service.
     */
    @Before fun screen() {
        FakePhone.connectAccessibility(FakePhone.chatScreen())
    }

    /**
     * Defaults are ADVANCED mode, 6 steps, and approval of every confirmation. Anything the agent
     * speaks is appended to spoken.
     */
    private fun run(vararg script: String, mode: ConfirmationMode = ConfirmationMode.ADVANCED, maxSteps: Int = 6, approve: Boolean = true): AgentOutcome {
        replies += script
        val agent = JarvisAgent(
            observation, AgentBrain(provider), JarvisActionExecutor(context, observation, AppResolver(context)),
            AppResolver(context), maxSteps, mode, { spoken += it }, { approve },
        )
        return runBlocking { agent.run("message Alice") }
    }

    /**
     * Targets Send by content description, which carries the risk that makes HIGH_ONLY ask for
     * approval.
     */
    private val clickSend = """{"status":"continue","action":{"type":"click","target":{"content_description":"Send"}}}"""

    @Test fun completesWithItsFinalActionAndEndsOnFailedOrAQuestion() {
        // A "complete" reply that still carries an action performs it, as the click on Send in
        // screenLog shows, then ends with its say.
        assertEquals(
            AgentOutcome.Completed("Sent."),
            run("""{"status":"complete","say":"Sent.","action":{"type":"click","target":{"text":"Send"}}}"""),
        )
        assertEquals("clicked \"Send\"", FakePhone.screenLog.last())
        assertEquals("Sent.", spoken.last())
        assertEquals(AgentOutcome.Failed("TASK_FAILED", "No chat"), run("""{"status":"failed","reason":"No chat"}"""))
        assertEquals(AgentOutcome.NeedsClarification("Which Alice?"), run("""{"status":"ask_user","question":"Which Alice?"}"""))
    }

    @Test fun invalidActionsAreFedBackAndRepeatsWithoutEffectEndStuck() {
        // A click without a target does not end the run. The error is written into the next prompt
        // and the second reply completes the run.
        assertTrue(run("""{"action":{"type":"click"}}""", """{"status":"complete"}""") is AgentOutcome.Completed)
        assertTrue(prompts.last(), prompts.last().contains("INVALID_ACTION: click needs a target"))

        val clickAlice = """{"action":{"type":"click","target":{"text":"Alice"}}}"""
        // Of four identical clicks, screenLog shows Alice clicked once. The run ends as Failed
        // with code STUCK, and the last prompt reports NO_EFFECT.
        assertEquals("STUCK", (run(clickAlice, clickAlice, clickAlice, clickAlice) as AgentOutcome.Failed).code)
        assertEquals(1, FakePhone.screenLog.count { it == "clicked \"Alice\"" })
        assertTrue(prompts.last().contains("NO_EFFECT"))
    }

    @Test fun declinedConfirmationCancelsAndLimitsEndTheRun() {
        // A declined confirmation ends as Completed("Cancelled.") rather than Failed, with nothing
        // sent and a spoken refusal.
        assertEquals(AgentOutcome.Completed("Cancelled."), run(clickSend, mode = ConfirmationMode.HIGH_ONLY, approve = false))
        assertTrue(FakePhone.screenLog.none { it.contains("Send") })
        assertEquals("Okay, I won't do that.", spoken.last())

        val wait = """{"action":{"type":"wait","ms":1}}"""
        // With maxSteps 2, two harmless waits use up the budget, and the run reports
        // ACTION_TIMEOUT.
        assertEquals("ACTION_TIMEOUT", (run(wait, wait, maxSteps = 2) as AgentOutcome.Failed).code)
        assertEquals(AiException.NETWORK_ERROR, (run() as AgentOutcome.Failed).code)
    }
}
