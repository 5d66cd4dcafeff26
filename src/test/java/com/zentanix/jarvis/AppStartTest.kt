/*
 * Starts the app under Robolectric by launching MainActivity through the compose rule. It then
 * checks what startup left behind: the application class, two notification channels, settings and
 * history stores reachable through ServiceLocator, and the main screen's text.
 */
package com.zentanix.jarvis

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.zentanix.jarvis.core.Constants
import com.zentanix.jarvis.core.ServiceLocator
import com.zentanix.jarvis.ui.MainActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsFromManifestWithChannelsRepositoriesAndMainScreen() = runBlocking<Unit> {
        assertTrue(RuntimeEnvironment.getApplication() is JarvisApplication)
        // The test creates no channels itself, so these lookups pass only if application startup
        // registered both.
        val nm = ApplicationProvider.getApplicationContext<Context>().getSystemService(NotificationManager::class.java)!!
        assertNotNull(nm.getNotificationChannel(Constants.CHANNEL_AGENT_STATUS))
        assertNotNull(nm.getNotificationChannel(Constants.CHANNEL_SETUP))

        // The value is written, then read back as the first value of the settings flow.
        ServiceLocator.settings.setMaxActions(7)
        assertEquals(7, ServiceLocator.settings.maxActions.first())
        // single() fails unless history holds exactly this one record, so the store must begin
        // empty in a fresh test.
        ServiceLocator.history.record("open maps", "Completed", "Done", 1L, 2L)
        assertEquals("open maps", ServiceLocator.history.history.first().single().command)

        rule.onNodeWithText("Jarvis").assertExists()
        rule.onNodeWithText("Disabled").assertExists()
        rule.onNodeWithText("Microphone").assertExists()
    }
}
