/*
 * Compose tests of MainActivity as the app starts it: the status and permission rows, the enable
 * switch starting the foreground service, the developer command field, history order and deletion,
 * navigation, and the API key field. State lives in ServiceLocator's singletons. Tests write
 * settings or history there directly, then use waitUntil to let the UI collect the change before
 * touching it.
 */
package com.zentanix.jarvis.ui

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.zentanix.jarvis.background.DebugBus
import com.zentanix.jarvis.background.JarvisForegroundService
import com.zentanix.jarvis.core.ServiceLocator
import com.zentanix.jarvis.permissions.JarvisPermission
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The main, history and settings screens as the app starts them. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun mainScreenShowsStatusAndPermissionsAndItsSwitchStartsTheService() {
        rule.onNodeWithText("Disabled").assertExists()
        JarvisPermission.entries.forEach { rule.onNodeWithText(it.title).assertExists() }
        // One Grant button per permission means that in a fresh run no permission is granted.
        assertEquals(JarvisPermission.entries.size, rule.onAllNodesWithText("Grant").fetchSemanticsNodes().size)

        rule.onNode(isToggleable()).assertIsOff().performClick()
        // The switch saves enabled asynchronously, so the test waits for the stored value before
        // checking the started service.
        rule.waitUntil { runBlocking { ServiceLocator.settings.enabled.first() } }
        // nextStartedService returns the intent the activity passed to startService.
        val started = shadowOf(rule.activity.application as Application).nextStartedService
        assertEquals(JarvisForegroundService.ACTION_START, started.action)
        // Once enabled, with the permissions still not granted, the status reads "Setup
        // incomplete" instead of "Disabled".
        rule.onNodeWithText("Setup incomplete").assertExists()
    }

    @Test fun developerFieldSendsATypedCommand() {
        runBlocking { ServiceLocator.settings.setDebugMode(true) }
        // The Command field appears only after the screen has collected debug mode from settings.
        rule.waitUntil { rule.onAllNodesWithText("Command").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Command").performTextInput("open Calculator")
        rule.onNodeWithText("Send").performClick()
        // The replay cache holding just this text shows that Send emits the typed command to
        // DebugBus once, with no service running.
        assertEquals(listOf("open Calculator"), DebugBus.commands.replayCache)
    }

    @Test fun historyListsNewestFirstAndDeletesAnEntry() {
        runBlocking {
            // The fourth argument orders the rows, so the entry at 2_000 lists above the one at
            // 1_000. The fifth is shown as a duration: 1_500 appears as "1.5 s".
            ServiceLocator.history.record("open maps", "Completed", "Opened Maps", 1_000L, 1_500L)
            ServiceLocator.history.record("send hi", "Failed", "Failed: no Send", 2_000L, 300L)
        }
        rule.onNodeWithContentDescription("History").performClick()
        rule.waitUntil { rule.onAllNodesWithText("send hi").fetchSemanticsNodes().isNotEmpty() }
        val deleteButtons = { rule.onAllNodesWithContentDescription("Delete").fetchSemanticsNodes().size }
        rule.onNodeWithText("Failed: no Send").assertExists()
        rule.onNodeWithText("1.5 s", substring = true).assertExists()
        assertTrue(rule.onAllNodesWithText("send hi").fetchSemanticsNodes()[0].boundsInRoot.top <
            rule.onAllNodesWithText("open maps").fetchSemanticsNodes()[0].boundsInRoot.top)
        // The first Delete belongs to the top row, which is the newest entry; afterwards one
        // Delete button must remain.
        rule.onAllNodesWithContentDescription("Delete")[0].performClick()
        rule.waitUntil { deleteButtons() == 1 }
        rule.onNodeWithText("send hi").assertDoesNotExist()

        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("Developer mode").assertExists()
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Permissions").assertExists()
    }

    @Test fun settingsKeyFieldSavesWhatIsTypedOverTheMaskWithoutItsBullets() {
        // A key is stored first, so the field shows its mask when the settings screen opens.
        ServiceLocator.secureStorage.setApiKey("sk-old")
        runBlocking { ServiceLocator.settings.setDebugMode(true) }
        rule.onNodeWithContentDescription("Settings").performClick()
        // The key field is found by its Password semantics, not by its text.
        val keyField = SemanticsMatcher.keyIsDefined(SemanticsProperties.Password)
        rule.waitUntil { rule.onAllNodes(keyField).fetchSemanticsNodes().isNotEmpty() }
        // Typing into the masked field must save exactly the typed text, so the stored key becomes
        // sk-new with no mask characters in front.
        rule.onNode(keyField).performTextInput("sk-new")
        assertEquals("sk-new", ServiceLocator.secureStorage.apiKey)
    }
}
