/*
 * STAND-IN host, not part of Jarvis: starts Jarvis under Robolectric from its own manifest and plays
 * the phone and the user around it. The phone: a few launcher apps, a chat app's screen as the
 * accessibility service's active window, the recognizer's results and the microphone, the main
 * looper, and starting the service the app asks for. The user: turns the master switch on, then
 * each line of target/jarvis-turns.txt is one turn, typed into the developer command field, or
 * spoken ("say:...") to the recognizer, or to the microphone while Jarvis records. It prints what
 * a phone would show or say and saves a PNG of the main screen. Run by stubs/start-jarvis.sh.
 */
package com.zentanix.jarvis.host

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.provider.Settings
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.zentanix.jarvis.accessibility.JarvisAccessibilityService
import com.zentanix.jarvis.background.JarvisForegroundService
import com.zentanix.jarvis.background.JarvisServiceState
import com.zentanix.jarvis.background.ServicePhase
import com.zentanix.jarvis.core.ServiceLocator
import com.zentanix.jarvis.ui.MainActivity
import java.io.File
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Drives Jarvis through one scripted session. run prepares the fake phone and, if the jarvis.aiUrl
 * system property is set, points Jarvis at that AI endpoint. It then opens the main screen, clicks
 * the first toggleable node, builds and starts the service Jarvis asked for, and replays each
 * turn. Every action is followed by pump or settle, which advance the main looper and call report.
 * report uses the printed counters and the seen set so that each log line, spoken text,
 * notification, overlay text, screen entry and global action is printed once, and each batch of
 * gestures is counted once. The session ends with a screenshot, the stored history and a disable
 * command to the service.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JarvisHost {
    private val app = RuntimeEnvironment.getApplication()
    private val seen = HashSet<String>()
    private var printedLogs = 0
    private var printedSpoken = 0
    private var printedScreen = 0
    private var printedGlobals = 0
    private var printedGestures = 0
    private lateinit var a11y: JarvisAccessibilityService
    private lateinit var activity: MainActivity

    /** The microphone: 16 kHz samples of what the user says while Jarvis records, else silence. */
    private val mic = ConcurrentLinkedQueue<Short>()
    @Volatile private var lastMicRead = 0L
    private var micFed = false

    @Test fun run() {
        val turns = File("target/jarvis-turns.txt").takeIf { it.exists() }?.readLines()?.filter { it.isNotBlank() }.orEmpty()
        setUpPhone()
        System.getProperty("jarvis.aiUrl")?.let { url ->
            // What the user enters in Settings > Developer.
            runBlocking {
                ServiceLocator.settings.setDebugMode(true)
                ServiceLocator.settings.setAiProvider("compatible")
                ServiceLocator.settings.setAiBaseUrl(url)
                ServiceLocator.settings.setConfirmationMode(0)
            }
            ServiceLocator.secureStorage.setApiKey("local")
        }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        pump(300)
        println("[user] turns Jarvis on")
        clickNode { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        pump(300)
        // On a phone the system would create and start the requested service; here the host builds
        // it from the recorded intent and calls onStartCommand itself.
        val intent = shadowOf(app).nextStartedService ?: error("Jarvis did not ask to start its service")
        val service = Robolectric.buildService(JarvisForegroundService::class.java, intent).create().get()
        // A real speech engine reports readiness on its own; here success is reported by hand, and
        // only to the last instance created.
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS) }
        service.onStartCommand(intent, 0, 1)
        settle()
        for (turn in turns) {
            println("\n[user] $turn")
            if (turn.startsWith("say:")) say(turn.removePrefix("say:").trim()) else type(turn)
            settle()
        }
        screenshot()
        println("\n[history]")
        runBlocking { ServiceLocator.history.history.first() }.forEach {
            println("  ${it.command} | ${it.status} | ${it.detail} | ${it.durationMs} ms")
        }
        service.onStartCommand(android.content.Intent(JarvisForegroundService.ACTION_DISABLE), 0, 2)
        pump(200)
        service.onDestroy()
    }

    private fun setUpPhone() {
        // Frames at the display's pace, so the pulsing status indicator cannot starve the main looper.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // Unlike a phone, these permissions, overlay drawing and the accessibility service are all
        // turned on with no user prompt and no Settings screen.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true)
        Settings.Secure.putString(
            app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, JarvisAccessibilityService::class.java).flattenToString(),
        )
        FakePhone.installApp("Calculator", "com.android.calculator2")
        FakePhone.installApp("Camera", "com.android.camera")
        FakePhone.installApp("Maps", "com.google.android.apps.maps")
        FakePhone.installApp("Messages", "com.example.messages")
        a11y = FakePhone.connectAccessibility(FakePhone.chatScreen())
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                lastMicRead = System.currentTimeMillis()
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = mic.poll() ?: 0
                // Reads are paced as 16 kHz whatever rate the recorder was opened with, and each
                // read returns the full requested count, padding with silence when nothing is
                // queued.
                Thread.sleep(sizeInShorts * 1000L / 16_000)
                return sizeInShorts
            }
        })
    }

    /** Types into the developer command field of the main screen and presses Send. */
    private fun type(command: String) {
        val field = findNode { it.config.getOrNull(SemanticsActions.SetText) != null }
            ?: return println("  (no command field: developer mode is off)")
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(command))
        pump(200)
        clickNode { texts(it).contains("Send") && it.config.getOrNull(SemanticsActions.OnClick) != null }
    }

    /** Speaks to the microphone while Jarvis records, else to the recognizer it listens with. */
    private fun say(text: String) {
        if (System.currentTimeMillis() - lastMicRead < 300) {
            val pcm = speechPcm(text)
            if (pcm != null) {
                pcm.forEach { mic.add(it) }
                micFed = true
                return
            }
        }
        if (!FakePhone.runMainUntil(15_000) { report(); ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }) {
            return println("  (Jarvis is not listening)")
        }
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        pump(400)
        // Delivers one exact hypothesis with no partial results or alternatives, unlike a real
        // recognizer.
        shadowOf(recognizer).triggerOnResults(
            Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) },
        )
    }

    /** The user's voice as 16 kHz mono samples, from Debian's espeak-ng and sox. */
    private fun speechPcm(text: String): ShortArray? = runCatching {
        val wav = File.createTempFile("say", ".wav")
        val raw = File.createTempFile("say", ".raw")
        ProcessBuilder("espeak-ng", "-w", wav.path, text).start().waitFor()
        ProcessBuilder("sox", wav.path, "-r", "16000", "-c", "1", "-b", "16", "-e", "signed-integer", raw.path).start().waitFor()
        val bytes = raw.readBytes()
        ShortArray(bytes.size / 2) { ((bytes[2 * it + 1].toInt() shl 8) or (bytes[2 * it].toInt() and 0xff)).toShort() }
    }.getOrNull()

    /** Runs the main looper until nothing new has been shown or said for a while, or a minute passes. */
    private fun settle() {
        val end = System.currentTimeMillis() + 60_000
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            if (pump(50)) quietSince = System.currentTimeMillis()
            // Waiting for the user: not speaking, and asking a question, listening for a command, or idle.
            val phase = JarvisServiceState.state.value.phase
            val overlay = overlays().flatMap { textsOf(it) }
            val listening = overlay.any { it.startsWith("Listening") }
            if (!listening) micFed = false
            val idle = !speaking() && (
                phase == ServicePhase.CONFIRMING || (listening && !micFed) ||
                    (phase != ServicePhase.WORKING && overlay.isEmpty() && System.currentTimeMillis() - lastMicRead > 500)
                )
            if (idle && System.currentTimeMillis() - quietSince > 1_500) return
        }
    }

    /** Runs the main looper for [ms] and prints what changed; true when something did. */
    private fun pump(ms: Long): Boolean {
        var changed = false
        FakePhone.runMainUntil(ms) {
            changed = report() || changed
            false
        }
        return changed
    }

    private fun report(): Boolean {
        val out = ArrayList<String>()
        val logs = ShadowLog.getLogsForTag("Jarvis")
        logs.drop(printedLogs).forEach { l ->
            Regex("TTS speak \\(groqEnabled=\\w+\\): \"(.*)\"").find(l.msg)?.let { out += "Jarvis says: ${it.groupValues[1]}" }
            if (l.msg.startsWith("heard: \"") && !l.msg.startsWith("heard: \"null")) out += "Jarvis ${l.msg.substringBefore(" (busy")}"
            if (l.msg.startsWith("command via")) out += "Jarvis: ${l.msg}"
            if (l.type >= Log.WARN) out += "log: ${l.msg}"
        }
        printedLogs = logs.size
        val spoken = ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList }.orEmpty()
        spoken.drop(printedSpoken).forEach { out += "Jarvis says (device voice): $it" }
        printedSpoken = spoken.size
        val nm = app.getSystemService(NotificationManager::class.java)!!
        shadowOf(nm).allNotifications.forEach { n ->
            val line = "notification: ${n.extras.getString(Notification.EXTRA_TITLE)} | ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}" +
                " [${n.actions?.joinToString { it.title }}]"
            if (seen.add(line)) out += line
        }
        overlays().forEach { v ->
            val text = textsOf(v).joinToString(" / ")
            if (text.isNotBlank() && seen.add("overlay $text")) out += "overlay: $text"
        }
        while (true) {
            val started = shadowOf(app).nextStartedActivity ?: break
            out += "started activity: ${started.component?.flattenToShortString() ?: started.action}"
        }
        val screen = FakePhone.screenLog.toList()
        screen.drop(printedScreen).forEach { out += "on screen: $it" }
        printedScreen = screen.size
        val globals = shadowOf(a11y).globalActionsPerformed
        globals.drop(printedGlobals).forEach { out += "global action: ${GLOBALS[it] ?: it}" }
        printedGlobals = globals.size
        val gestures = shadowOf(a11y).gesturesDispatched
        if (gestures.size > printedGestures) out += "gestures dispatched: ${gestures.size - printedGestures}"
        printedGestures = gestures.size
        out.forEach { println("  $it") }
        return out.isNotEmpty()
    }

    /** Whether the cloud voice is still playing the last line it was asked to say. */
    private fun speaking(): Boolean {
        val tts = ShadowLog.getLogsForTag("Jarvis").map { it.msg }.filter { it.startsWith("TTS") || it.startsWith("Groq TTS") }
        val last = tts.lastOrNull() ?: return false
        return !(last.startsWith("TTS playback done") || last.startsWith("Groq") || last.startsWith("TTS speak (groqEnabled=false"))
    }

    /** The floating views Jarvis added over other apps (its overlay card). */
    private fun overlays(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
            .filter { it.javaClass == android.widget.LinearLayout::class.java }

    private fun textsOf(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() && v.visibility == View.VISIBLE }
        is ViewGroup -> (0 until v.childCount).flatMap { textsOf(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun root(): SemanticsNode {
        fun find(v: View): ViewRootForTest? = if (v is ViewRootForTest) v else
            (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.window.decorView)!!.semanticsOwner.rootSemanticsNode
    }

    private fun findNode(match: (SemanticsNode) -> Boolean): SemanticsNode? {
        fun walk(n: SemanticsNode): SemanticsNode? = if (match(n)) n else n.children.firstNotNullOfOrNull { walk(it) }
        return walk(root())
    }

    private fun clickNode(match: (SemanticsNode) -> Boolean) {
        findNode(match)?.config?.getOrNull(SemanticsActions.OnClick)?.action?.invoke()
    }

    private fun texts(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun screenshot() {
        val decor = activity.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        File("target/jarvis-main-screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("\n[screenshot] target/jarvis-main-screen.png")
    }

    private companion object {
        val GLOBALS = mapOf(1 to "back", 2 to "home", 3 to "recents", 4 to "notifications")
    }
}
