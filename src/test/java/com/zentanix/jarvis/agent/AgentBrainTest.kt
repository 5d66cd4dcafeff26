/*
 * Exercises only AgentBrain.parse, which turns a raw AI reply into an AgentDecision. The cases
 * cover the usual JSON shape, a shape nested under the action type, a string target, a
 * Markdown-fenced reply, and plain prose.
 */
package com.zentanix.jarvis.agent

import com.zentanix.jarvis.ai.AIProvider
import com.zentanix.jarvis.ai.ChatMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AgentBrainTest {
    /**
     * The stub provider always answers with an empty string. None of these tests call chat; they
     * call parse directly.
     */
    private val brain = AgentBrain(object : AIProvider {
        override val name = "none"
        override suspend fun chat(messages: List<ChatMessage>, temperature: Double, jsonMode: Boolean) = ""
    })

    @Test fun parsesTheCanonicalAndTheInvertedForm() {
        val canonical = brain.parse("""{"status":"continue","say":"ok","action":{"type":"click","target":{"text":"Send"}}}""")
        assertEquals("click", canonical.action?.type)
        assertEquals("Send", canonical.action?.target?.text)
        assertEquals("ok", canonical.say)

        // In the inverted form the action type is the key, and the action's fields sit under it.
        // Parse still yields type "click" and the nested target index.
        val inverted = brain.parse("""{"action":{"click":{"target":{"index":3}}}}""")
        assertEquals("click", inverted.action?.type)
        assertEquals(3, inverted.action?.target?.index)
    }

    @Test fun movesAStringTargetAndARootIndexIntoTheTarget() {
        // A bare string target becomes target.text, and a root-level "index" is moved into the
        // target.
        val d = brain.parse("""{"action":{"type":"click","target":"OK","index":2,"text":"ignored"}}""")
        assertEquals("OK", d.action?.target?.text)
        assertEquals(2, d.action?.target?.index)
        // A class name is no label, so it becomes no text target.
        assertNull(brain.parse("""{"action":{"type":"click","target":"Button","index":1}}""").action?.target?.text)
    }

    @Test fun readsAFencedReplyAndFailsOnAnUnparsableOne() {
        val fenced = brain.parse("```json\n{\"status\":\"complete\",\"say\":\"Done\"}\n```")
        assertEquals(AgentDecision.STATUS_COMPLETE, fenced.status)

        // A reply with no JSON in it gives a failed decision with a fixed say and reason rather
        // than an exception.
        val bad = brain.parse("I think you should tap the button")
        assertEquals(AgentDecision.STATUS_FAILED, bad.status)
        assertEquals("Let me try that again.", bad.say)
        assertEquals("Could not understand the AI response.", bad.reason)
    }
}
