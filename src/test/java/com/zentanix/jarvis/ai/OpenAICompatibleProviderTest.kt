/*
 * Tests OpenAICompatibleProvider against a local MockWebServer. Queued responses stand in for the
 * API, and takeRequest reads back what was sent, in order, to check the path, the key header and
 * the body. Failures are compared by their AiException code.
 */
package com.zentanix.jarvis.ai

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class OpenAICompatibleProviderTest {
    private val server = MockWebServer().apply { start() }
    private val messages = listOf(ChatMessage.user("hi"))

    @After fun stop() = server.shutdown()

    /**
     * A minimal chat-completions reply. The text is pasted in raw, so it must hold no quotes or
     * backslashes.
     */
    private fun reply(text: String) = MockResponse().setBody("""{"choices":[{"message":{"role":"assistant","content":"$text"}}]}""")

    /**
     * The base URL ends in /v1, which the provider extends to /v1/chat/completions. The key
     * supplier returns the given key, which may be blank.
     */
    private fun provider(key: String?, extraKeys: List<String> = emptyList(), fallbacks: List<String> = emptyList()) =
        OpenAICompatibleProvider("t", server.url("/v1").toString(), { key }, "main-model", null, extraKeys, fallbacks)

    /**
     * Returns the code of the AiException that block throws. The AssertionError from fail is not
     * caught here, so a block that throws nothing fails the test.
     */
    private fun code(block: suspend () -> Unit): String = try {
        runBlocking { block() }
        fail("no AiException")
        ""
    } catch (e: AiException) {
        e.code
    }

    @Test fun postsTheChatAndReturnsTheReply() = runBlocking {
        server.enqueue(reply("hello"))
        assertEquals("hello", provider("k1").chat(messages, 0.2, true))
        val request = server.takeRequest()
        assertEquals("/v1/chat/completions", request.path)
        assertEquals("Bearer k1", request.getHeader("Authorization"))
        val body = request.body.readUtf8()
        // jsonMode true adds response_format json_object, and no reasoning_effort field is sent.
        assertTrue(body, body.contains("\"response_format\":{\"type\":\"json_object\"}") && !body.contains("reasoning_effort"))
    }

    @Test fun failsWithoutAKeyAndOnAuthErrors() {
        // A blank key fails before any request is made, so requestCount stays 0.
        assertEquals(AiException.NO_API_KEY, code { provider(" ").chat(messages, 0.2, true) })
        assertEquals(0, server.requestCount)
        server.enqueue(MockResponse().setResponseCode(401))
        // A 401 answer surfaces as AI_UNAVAILABLE.
        assertEquals(AiException.AI_UNAVAILABLE, code { provider("k1").chat(messages, 0.2, true) })
    }

    @Test fun rateLimitMovesToTheNextKeyAndDailyQuotaToTheFallbackModel() = runBlocking {
        // A plain 429 retries with the next key, k2, for the same model.
        server.enqueue(MockResponse().setResponseCode(429).setBody("slow down"))
        server.enqueue(reply("second key"))
        assertEquals("second key", provider("k1", listOf("k2")).chat(messages, 0.2, true))
        assertEquals("Bearer k1", server.takeRequest().getHeader("Authorization"))
        assertEquals("Bearer k2", server.takeRequest().getHeader("Authorization"))

        // A 429 whose body mentions tokens per day switches to the fallback model. The first
        // request used main-model, and the retry used small-model.
        server.enqueue(MockResponse().setResponseCode(429).setBody("Rate limit reached: tokens per day (TPD)"))
        server.enqueue(reply("fallback"))
        assertEquals("fallback", provider("k1", fallbacks = listOf("small-model")).chat(messages, 0.2, true))
        assertTrue(server.takeRequest().body.readUtf8().contains("main-model"))
        assertTrue(server.takeRequest().body.readUtf8().contains("small-model"))
    }
}
