/*
 * Drives JarvisForegroundService under Robolectric through one long scenario: start and foreground
 * notification, local shortcuts sent through DebugBus, a voice command from the notification's
 * Talk action, an AI task answered by a MockWebServer, stopping a running task, pausing for media,
 * and disabling. startService prepares the process before the service exists: it clears DebugBus's
 * replay, grants the microphone and connects the accessibility service to FakePhone's chat screen.
 * Every check polls with FakePhone.runMainUntil, which idles the main looper while the service
 * works. ServiceLocator state carries from step to step, so each step depends on the ones before
 * it.
 */
package com.zentanix.jarvis.background

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.zentanix.jarvis.accessibility.JarvisAccessibilityService
import com.zentanix.jarvis.core.ServiceLocator
import com.zentanix.jarvis.host.FakePhone
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class JarvisForegroundServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    private lateinit var a11y: JarvisAccessibilityService
    private lateinit var controller: ServiceController<JarvisForegroundService>

    @Before fun startService() {
        // A SharedFlow replays its cache to new collectors, so a command left by an earlier test
        // would otherwise reach this service as soon as it subscribes.
        DebugBus.commands.resetReplayCache()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Must run before the service is created, so the service finds the chat screen as the
        // active window and an emptied screenLog.
        a11y = FakePhone.connectAccessibility(FakePhone.chatScreen())
        // create() only runs onCreate, and startCommand follows once TextToSpeech has been marked
        // ready.
        controller = Robolectric.buildService(JarvisForegroundService::class.java, Intent(JarvisForegroundService.ACTION_START)).create()
        // Robolectric's TextToSpeech never calls its init listener on its own, so onInit(SUCCESS)
        // is invoked by hand, and spoken text is then recorded.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        controller.startCommand(0, 1)
    }

    @After fun stopService() {
        controller.destroy()
        runCatching { server.shutdown() } // the held-back reply of the stopped task never finishes
    }

    /**
     * Reads the most recently created TextToSpeech instance, so text spoken by an older instance
     * is not in this list.
     */
    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    /**
     * Each reply is wrapped as a chat-completion body with its content JSON-quoted, and replies
     * are served one per request in queue order; the settings then select the "compatible"
     * provider at the mock server's /v1 with a non-blank key.
     */
    private fun useAi(vararg replies: String) = runBlocking {
        replies.forEach { server.enqueue(MockResponse().setBody("""{"choices":[{"message":{"role":"assistant","content":${org.json.JSONObject.quote(it)}}}]}""")) }
        ServiceLocator.settings.setAiProvider("compatible")
        ServiceLocator.settings.setAiBaseUrl(server.url("/v1").toString())
        ServiceLocator.secureStorage.setApiKey("key")
    }

    /** One scenario: ServiceLocator's singletons live as long as the process, as on a phone. */
    @Test fun foregroundShortcutsTalkAgentStopAndDisable() {
        val service = controller.get()
        val n = shadowOf(service).lastForegroundNotification
        assertEquals("Jarvis active", n.extras.getString(Notification.EXTRA_TITLE))
        // Checks the action titles in order; the second one, Stop, must fire ACTION_STOP_TASK.
        assertEquals(listOf("Talk", "Stop"), n.actions.map { it.title.toString() })
        assertEquals(JarvisForegroundService.ACTION_STOP_TASK, shadowOf(n.actions[1].actionIntent).savedIntent.action)
        assertTrue(FakePhone.runMainUntil { "Online and ready." in spoken() })

        FakePhone.installApp("Calculator", "com.android.calculator2")
        DebugBus.commands.tryEmit("open Calculator")
        // Checks the launch by the started activity's package name, which comes from the launcher
        // app installed just above.
        assertTrue(FakePhone.runMainUntil { shadowOf(app).peekNextStartedActivity()?.component?.packageName == "com.android.calculator2" })
        assertTrue(FakePhone.runMainUntil { "Opening Calculator." in spoken() })
        DebugBus.commands.tryEmit("go home")
        // "go home" has to end as a global HOME action through the connected accessibility
        // service.
        assertTrue(FakePhone.runMainUntil { AccessibilityService.GLOBAL_ACTION_HOME in shadowOf(a11y).globalActionsPerformed })

        // Talk in the notification (once the last task is over): Jarvis listens for one command at once.
        assertTrue(FakePhone.runMainUntil { service.taskJob?.isActive == false })
        // Keeps the current recognizer intent, so the identity check below (!==) can tell when a
        // new listen has started.
        val listening = ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it).lastRecognizerIntent }
        // Calls onStartCommand directly with the intent the Talk action would deliver.
        service.onStartCommand(Intent(JarvisForegroundService.ACTION_TRIGGER), 0, 2)
        assertTrue(FakePhone.runMainUntil { shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).lastRecognizerIntent !== listening })
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
            Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("go back")) },
        )
        assertTrue(FakePhone.runMainUntil { AccessibilityService.GLOBAL_ACTION_BACK in shadowOf(a11y).globalActionsPerformed })

        // Two replies for two agent requests: the first asks for a click on the contact row's
        // text, the second ends the task and gives the sentence to say.
        useAi("""{"action":{"type":"click","target":{"text":"Alice"}}}""", """{"status":"complete","say":"Opened the chat."}""")
        DebugBus.commands.tryEmit("show the chat with Alice")
        val history = { runBlocking { ServiceLocator.history.history.first() } }
        // Waits for both the history row and the status, with a longer timeout for two HTTP
        // rounds.
        assertTrue(FakePhone.runMainUntil(20_000) { history().isNotEmpty() && JarvisServiceState.state.value.lastStatus == "Opened the chat." })
        // FakePhone's node listener writes this entry when the contact row receives ACTION_CLICK.
        assertTrue("clicked \"Alice\"" in FakePhone.screenLog)
        // single() requires exactly one row, so the shortcut and voice commands above left no
        // history entries.
        val row = history().single()
        assertEquals(listOf("show the chat with Alice", "Completed", "Opened the chat."), listOf(row.command, row.status, row.detail))

        // The 30 s header delay keeps this request in flight, so the task is still running when
        // the stop arrives; it is also why stopService tolerates a failing shutdown.
        server.enqueue(MockResponse().setBody("{}").setHeadersDelay(30, java.util.concurrent.TimeUnit.SECONDS))
        DebugBus.commands.tryEmit("show the chat with Bob")
        // A request count of 3 means the two replies above were used and the third request has
        // been sent.
        assertTrue(FakePhone.runMainUntil { JarvisServiceState.state.value.lastCommand == "show the chat with Bob" && server.requestCount == 3 })
        service.onStartCommand(Intent(JarvisForegroundService.ACTION_STOP_TASK), 0, 3)
        // The stop intent must cancel the job itself, not merely let it finish.
        assertTrue(service.taskJob!!.isCancelled)

        // Media starts playing: the next listen ends on the recognizer's error and Jarvis pauses.
        shadowOf(app.getSystemService(AudioManager::class.java)).setIsMusicActive(true)
        // With music reported active, ending the listen on ERROR_NO_MATCH must post the paused
        // notification rather than start listening again.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        val nm = app.getSystemService(NotificationManager::class.java)!!
        // Reads the title of the notification posted with id 1001; it returns null while no such
        // notification exists.
        val title = { shadowOf(nm).getNotification(1001)?.extras?.getString(Notification.EXTRA_TITLE) }
        assertTrue(title().toString(), FakePhone.runMainUntil { title() == "Paused while media plays — tap to talk" })
        assertEquals(ServicePhase.STOPPED, JarvisServiceState.state.value.phase)

        // START_NOT_STICKY means the system will not recreate the service after the disable.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(Intent(JarvisForegroundService.ACTION_DISABLE), 0, 4))
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(JarvisServiceState.state.value.running)
    }
}
