/*
 * Checks SettingsRepository's defaults and write-then-read round trips, SecureStorage's API key
 * handling, and which provider AIProviderFactory builds from the selected provider name and base
 * URL.
 */
package com.zentanix.jarvis.data

import androidx.test.core.app.ApplicationProvider
import com.zentanix.jarvis.ai.AIProviderFactory
import com.zentanix.jarvis.ai.CompatibleApiProvider
import com.zentanix.jarvis.ai.OpenAIProvider
import com.zentanix.jarvis.data.settings.SettingsRepository
import com.zentanix.jarvis.security.SecureStorage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** SettingsRepository, SecureStorage and the provider they select (no relay is built in). */
@RunWith(RobolectricTestRunner::class)
class SettingsAndProviderTest {
    /**
     * Both objects are built on Robolectric's application context, so they read and write its
     * storage.
     */
    private val settings = SettingsRepository(ApplicationProvider.getApplicationContext())
    private val secure = SecureStorage(ApplicationProvider.getApplicationContext())

    @Test fun settingsStartAtTheirDefaultsAndRoundTrip() = runBlocking {
        assertFalse(settings.enabled.first())
        assertEquals("openai", settings.aiProvider.first())
        assertEquals(2, settings.confirmationMode.first())
        assertEquals(16, settings.maxActions.first())
        assertEquals(1.0f, settings.ttsSpeed.first())
        settings.setEnabled(true)
        settings.setSpeechLanguage("hi-IN")
        // The speed is not stored at full precision: 1.257 written here is read back as 1.25.
        settings.setTtsSpeed(1.257f)
        assertTrue(settings.enabled.first())
        assertEquals("hi-IN", settings.speechLanguage.first())
        assertEquals(1.25f, settings.ttsSpeed.first())
    }

    @Test fun keyIsStoredAndBlankRemovesIt() {
        secure.setApiKey("sk-1")
        assertTrue(secure.hasApiKey())
        assertEquals("sk-1", secure.apiKey)
        // A whitespace-only key removes the stored key rather than saving the spaces, so apiKey
        // reads back null.
        secure.setApiKey("  ")
        assertNull(secure.apiKey)
    }

    @Test fun factoryPicksCompatibleOnlyWithABaseUrl() = runBlocking {
        assertFalse(AIProviderFactory.hasBakedBackend)
        // Without a base URL, even the "compatible" choice yields OpenAIProvider.
        settings.setAiProvider("Compatible")
        assertTrue(AIProviderFactory.create(settings, secure) is OpenAIProvider)
        settings.setAiBaseUrl("http://127.0.0.1:1/v1")
        assertTrue(AIProviderFactory.create(settings, secure) is CompatibleApiProvider)
        settings.setAiProvider("openai")
        assertTrue(AIProviderFactory.create(settings, secure) is OpenAIProvider)
    }
}
