/*
 * Keeps a microphone-typed foreground service alive and loops on the speech engine. It listens for
 * a wake phrase, captures the command that follows through the transcriber or the device
 * recognizer, and runs that command as a separate task job. Commands first go through local
 * shortcut parsing, and only otherwise through a JarvisAgent built fresh for each task from the
 * current settings. The agent's events are mirrored into JarvisServiceState, the status
 * notification and the overlay. The wake loop, the running task and spoken output coordinate
 * through the speaking flag, the taskJob reference and pendingConfirm, which lets the loop hand a
 * heard yes or no to a waiting confirmation.
 */
package com.zentanix.jarvis.background

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.zentanix.jarvis.agent.AgentBrain
import com.zentanix.jarvis.agent.AgentEvent
import com.zentanix.jarvis.agent.AgentOutcome
import com.zentanix.jarvis.agent.ConfirmationMode
import com.zentanix.jarvis.agent.ConfirmationRequest
import com.zentanix.jarvis.agent.JarvisAgent
import com.zentanix.jarvis.ai.AIProvider
import com.zentanix.jarvis.ai.AIProviderFactory
import com.zentanix.jarvis.automation.ActionType
import com.zentanix.jarvis.automation.AgentAction
import com.zentanix.jarvis.core.Constants
import com.zentanix.jarvis.core.ServiceLocator
import com.zentanix.jarvis.data.settings.SettingsRepository
import com.zentanix.jarvis.notifications.JarvisNotifications
import com.zentanix.jarvis.security.SecureStorage
import com.zentanix.jarvis.ui.UnlockActivity
import com.zentanix.jarvis.ui.overlay.JarvisOverlay
import com.zentanix.jarvis.voice.AndroidSpeechEngine
import com.zentanix.jarvis.voice.GroqTranscriber
import com.zentanix.jarvis.voice.GroqVoiceEngine
import com.zentanix.jarvis.voice.JarvisVoice
import com.zentanix.jarvis.voice.LocalCommand
import com.zentanix.jarvis.voice.LocalIntents
import com.zentanix.jarvis.voice.SpeechEngine
import com.zentanix.jarvis.voice.SpeechEvent
import com.zentanix.jarvis.voice.VoiceIntents
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

/**
 * The always-on core. A long-lived [LifecycleService] that runs in the foreground with the
 * microphone service type, listens for the "Jarvis" wake word, runs the spoken commands and
 * drives the overlay and the status notification.
 */
class JarvisForegroundService : LifecycleService() {

    /**
     * All four are assigned in onCreate and released in onDestroy; triggerManual checks that voice
     * is initialized before touching any of them.
     */
    private lateinit var voice: JarvisVoice
    private lateinit var speech: SpeechEngine
    private lateinit var transcriber: GroqTranscriber
    private lateinit var overlay: JarvisOverlay

    /**
     * These are getters rather than stored values, so every access reads the current
     * ServiceLocator instance instead of one captured when the service was constructed.
     */
    private val settings: SettingsRepository get() = ServiceLocator.settings
    private val secure: SecureStorage get() = ServiceLocator.secureStorage

    /** True while Jarvis is speaking — the listener waits so it doesn't hear itself. */
    @Volatile private var speaking = false

    /** True once the startup greeting has been spoken — so it announces only once. */
    @Volatile private var greeted = false

    /**
     * mainJob is the wake loop, debugJob collects DebugBus commands, and taskJob is the command
     * currently running; start() relaunches the first two only when they are not active.
     */
    private var mainJob: Job? = null
    private var debugJob: Job? = null
    internal var taskJob: Job? = null

    /**
     * When the agent asks a yes/no mid-task, it parks here and the main loop routes the
     * user's next "yes"/"no" to it instead of treating it as a fresh wake command.
     */
    @Volatile private var pendingConfirm: CompletableDeferred<Boolean>? = null

    /**
     * Used only to release the beep ToneGenerator later from the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        voice = GroqVoiceEngine(this)
        speech = AndroidSpeechEngine(this)
        transcriber = GroqTranscriber(this)
        overlay = JarvisOverlay(this)
    }

    /**
     * A null intent or any unrecognized action, including ACTION_START, falls through to start(),
     * so a sticky restart delivered with no intent rebuilds the foreground notification and the
     * loops.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        when (intent?.action) {
            // Disable returns START_NOT_STICKY so the system does not recreate the service after
            // it stops itself.
            ACTION_DISABLE -> {
                stopEverything()
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_STOP_TASK -> {
                // Cancels only the running command; the wake loop keeps listening.
                taskJob?.cancel()
                return START_STICKY
            }
            ACTION_TRIGGER -> {
                triggerManual()
                return START_STICKY
            }
        }
        start()
        return START_STICKY
    }

    private fun start() {
        Log.d(TAG, "start(): starting foreground + main loop")
        // Without foreground status the microphone loop cannot run, so the service stops itself
        // rather than continuing in the background.
        if (!tryStartForeground()) {
            Log.e(TAG, "startForeground FAILED")
            stopSelf()
            return
        }
        // Language and speed are loaded in separate runCatching blocks so a failure in one does
        // not skip the other; nothing orders this coroutine before the main loop's greeting.
        lifecycleScope.launch {
            runCatching { voice.setLanguage(settings.speechLanguage.first()) }
            runCatching { voice.setSpeed(settings.ttsSpeed.first()) }
        }
        // The check isActive != true covers both a null job and a finished or cancelled one, so
        // repeated start intents never stack a second loop on a live one.
        if (mainJob?.isActive != true) startMainLoop()
        if (debugJob?.isActive != true) {
            // Commands injected from the debug screen.
            debugJob = lifecycleScope.launch(Dispatchers.Default) {
                // Each debug command becomes the task job, with the overlay and the local
                // shortcuts, as a spoken command does.
                DebugBus.commands.collect(StartCommandCollector(this@JarvisForegroundService))
            }
        }
    }

    /**
     * Wake-loop. Shows last recognized utterance under the notification title.
     *
     * While a task is running, the loop stays alive so it keeps hearing:
     *  - "stop" / "cancel" → kill the task immediately,
     *  - "yes" / "no" → if a confirmation is pending.
     */
    private fun startMainLoop() {
        // Each pass works in order: pause while media plays, wait for spoken output to end, listen
        // once, then route the text by priority. The priorities are a pending confirmation first,
        // then a mid-task stop, then the wake word, and only then is a new task launched.
        mainJob = lifecycleScope.launch(Dispatchers.Default) {
            Log.d(TAG, "main loop started")
            // The flag lives on the service instance, so a loop relaunched in the same instance
            // stays silent, while a newly created service greets again.
            if (!greeted) {
                greeted = true
                say("Online and ready.")
            }
            while (isActive) {
                // busy is sampled once per pass; a task that ends during the listen still leaves
                // this pass in gate-less mode.
                val busy = taskJob?.isActive == true
                // While media is playing and no task runs, release the mic until the audio stops.
                if (!busy && isMediaPlaying()) {
                    runCatching { speech.stopListening() }
                    setPhase(ServicePhase.STOPPED, running = true)
                    updateNotification(
                        "Paused while media plays — tap to talk",
                        JarvisServiceState.state.value.lastCommand,
                    )
                    delay(1500L) // poll cheaply; no mic session is running during the wait
                    continue
                }
                if (!busy) {
                    setPhase(ServicePhase.LISTENING, running = true)
                    updateNotification("Listening for \"Jarvis\"…", JarvisServiceState.state.value.lastCommand)
                }
                // Polls every 80 ms so that listening never starts while say or sayFast holds the
                // speaking flag.
                while (speaking && isActive) delay(80)

                // While busy, transcribe EVERYTHING we hear so "stop" can cut in before the
                // wake word; while idle, require the wake word as before.
                val gate = if (busy) null else "jarvis"
                val heard = listenOnce(earlyTrigger = gate)
                Log.d(TAG, "heard: \"$heard\" (busy=$busy)")
                // A null result here means the listen timed out; the loop pauses 30 ms and starts
                // the next pass.
                if (heard.isNullOrBlank()) {
                    delay(30)
                    continue
                }

                // A pending confirmation takes priority: any yes/no-ish phrase answers it.
                val pending = pendingConfirm
                if (pending != null) {
                    val answer = VoiceIntents.parseYesNo(heard)
                    if (answer != null) {
                        pending.complete(answer)
                        // Cleared here as well as in voiceConfirm, so on the next pass further
                        // speech is treated normally rather than as an answer.
                        pendingConfirm = null
                        continue
                    }
                }

                // Mid-task "stop" cancels the running task.
                if (taskJob?.isActive == true && VoiceIntents.isStop(heard)) {
                    Log.d(TAG, "STOP during task")
                    taskJob?.cancel()
                    overlay.update("Stopped", accent = JarvisOverlay.Accent.DENIED)
                    sayFast("Stopped.")
                    delay(600)
                    overlay.hide()
                    continue
                }

                // Whether idle or busy, any other text without the wake word is dropped.
                if (!VoiceIntents.hasWake(heard)) continue
                Log.d(TAG, "WAKE matched")
                overlay.show("Yes?", accent = JarvisOverlay.Accent.LISTENING)

                // inline holds whatever stripWakeWord leaves after removing the wake word from the
                // same utterance.
                val inline = VoiceIntents.stripWakeWord(heard).trim()
                // "Jarvis, stop" with no taskJob: cancel is a harmless no-op, but confirm it.
                if (inline.isNotBlank() && VoiceIntents.isStop(inline)) {
                    taskJob?.cancel()
                    sayFast("Stopped.")
                    overlay.hide()
                    continue
                }
                // A remainder longer than three characters is used directly. For example, "open
                // maps" (9 characters) skips recording, while a remainder of "hi" (2) or an empty
                // one goes to the record path. The equals check catches a remainder that still
                // reads as the wake word.
                val utterance = when {
                    inline.length > 3 && !inline.equals("jarvis", ignoreCase = true) -> inline
                    else -> {
                        // Whisper path: stop the recognizer first (Android holds one mic
                        // session at a time), cue the user, then record + transcribe. Fall
                        // back to the device recognizer if Whisper is disconnected/off.
                        runCatching { speech.stopListening() }
                        playWakeBeep()
                        overlay.update("Listening…")
                        // Waits 120 ms after starting the 150 ms beep before recording begins.
                        delay(120)
                        val recorded = if (transcriber.enabled) transcriber.recordAndTranscribe() else null
                        Log.d(TAG, "command via ${if (recorded != null) "whisper" else "recognizer"}: \"$recorded\"")
                        // A null from the transcriber, whether it is disabled or returned nothing,
                        // falls back to a 10-second device recognition with no wake gate.
                        recorded ?: listenOnce(timeoutMs = 10_000L)
                    }
                }
                if (utterance.isNullOrBlank()) {
                    overlay.hide()
                    continue
                }
                // Any previous task is cancelled before the new one is assigned, so this loop
                // never leaves two commands running.
                taskJob?.cancel()
                JarvisServiceState.update { it.copy(lastCommand = utterance) }
                // The task is launched rather than awaited, so the loop keeps listening for stop
                // and for confirmation answers while it runs.
                taskJob = lifecycleScope.launch(Dispatchers.Default) {
                    runCommandWithOverlay(utterance)
                }
            }
        }
    }

    /**
     * Full interaction in one tap — the button-triggered twin of hearing the wake word.
     * Ignores re-taps while a task is running (spoken "stop" still cancels).
     */
    private fun triggerManual() {
        if (!::voice.isInitialized) return
        if (taskJob?.isActive == true) return // busy: spoken "stop" cancels; ignore re-taps
        taskJob = lifecycleScope.launch(Dispatchers.Default) {
            overlay.show("Listening…", accent = JarvisOverlay.Accent.LISTENING)
            runCatching { speech.stopListening() } // free the mic before Whisper records
            playWakeBeep()
            delay(120L)
            // This is the same capture path as the wake loop's record branch, but it has no inline
            // text and starts only when no task is active.
            val utterance = (if (transcriber.enabled) transcriber.recordAndTranscribe() else null)
                ?: listenOnce(timeoutMs = 10_000L)
            if (utterance.isNullOrBlank()) {
                overlay.hide()
                return@launch
            }
            JarvisServiceState.update { it.copy(lastCommand = utterance) }
            runCommandWithOverlay(utterance)
        }
    }

    /** One spoken/typed command → overlay lifecycle. Errors hide the overlay and propagate. */
    internal suspend fun runCommandWithOverlay(command: String) {
        // The subtitle shows the raw command while it runs.
        overlay.show("On it…", accent = JarvisOverlay.Accent.WORKING)
        overlay.update(subtitle = command)
        // Cancellation or an exception skips the Done update and its one-second hold, so only a
        // normal return shows Done; finally hides the overlay in every case.
        try {
            handleCommand(command)
            overlay.update("Done", accent = JarvisOverlay.Accent.SUCCESS)
            delay(1_000)
        } finally {
            overlay.hide()
        }
    }

    /**
     * Classify [command] and act without an LLM whenever it's a known shortcut; anything
     * unrecognized goes to the full agent task.
     */
    private suspend fun handleCommand(command: String) {
        // Anything LocalIntents.parse does not recognize becomes null and goes to the full agent
        // through runTask.
        when (val local = LocalIntents.parse(command)) {
            LocalCommand.Stop -> {
                // Reached from inside taskJob, this cancels the calling coroutine itself, so the
                // delay in sayFast then throws CancellationException and runCommandWithOverlay
                // skips its Done state.
                taskJob?.cancel()
                sayFast("Stopped.")
            }
            LocalCommand.Unlock -> {
                // ensureUnlocked returns true at once when the keyguard is not locked, so "unlock"
                // on an unlocked phone still answers "Unlocked."
                val ok = ensureUnlocked()
                say(if (ok) "Unlocked." else "I couldn't unlock it. Please unlock it yourself.")
            }
            LocalCommand.Back -> quickAction(AgentAction(ActionType.BACK.wire), "Going back")
            LocalCommand.Home -> quickAction(AgentAction(ActionType.HOME.wire), "Home")
            LocalCommand.Recents -> quickAction(AgentAction(ActionType.RECENT_APPS.wire), "Recent apps")
            is LocalCommand.Launch -> quickLaunch(local.appName, command)
            is LocalCommand.Greeting -> say(local.reply)
            null -> runTask(command)
        }
    }

    /** A one-step action with no LLM round-trip. Asks to unlock first if the phone is locked. */
    private suspend fun quickAction(action: AgentAction, message: String) {
        // A locked phone gets a spoken refusal instead of the action being performed.
        if (!ensureUnlocked()) {
            say("Please unlock your phone first.")
            return
        }
        // Phase returns to LISTENING after the single action, and quick actions record no history
        // entry.
        setPhase(ServicePhase.WORKING, running = true)
        say(message)
        ServiceLocator.actionExecutor.execute(action)
        setPhase(ServicePhase.LISTENING, running = true)
    }

    /** Instant launch via the app resolver; falls back to the agent if unresolved. */
    private suspend fun quickLaunch(appName: String, originalCommand: String) {
        // Resolution happens before the lock check, so an unknown app name is passed to runTask,
        // which makes its own unlock request.
        val app = ServiceLocator.appResolver.resolve(appName)
        if (app == null) {
            Log.d(TAG, "quickLaunch: '$appName' not resolved, handing to AI")
            runTask(originalCommand)
            return
        }
        Log.d(TAG, "quickLaunch: '$appName' -> ${app.label} (${app.packageName})")
        if (!ensureUnlocked()) {
            say("Please unlock your phone first.")
            return
        }
        setPhase(ServicePhase.WORKING, running = true)
        sayFast("Opening ${app.label}.")
        ServiceLocator.actionExecutor.execute(
            AgentAction(ActionType.LAUNCH_APP.wire, packageName = app.packageName),
        )
        setPhase(ServicePhase.LISTENING, running = true)
    }

    /** Run a multi-step task through the agent (unlocks first, speaks acks/confirmations). */
    private suspend fun runTask(command: String) = coroutineScope {
        if (!ensureUnlocked()) {
            say("Please unlock your phone, then say it again.")
            updateNotification("Locked — unlock to continue", command)
            return@coroutineScope
        }

        setPhase(ServicePhase.WORKING, running = true)
        updateNotification("Working…", command)

        // A new provider, brain and agent are built for every task, so settings changes apply from
        // the next command on.
        val provider = buildProvider()
        val brain = AgentBrain(provider)
        // The stored confirmation mode is mapped through ConfirmationMode.fromValue.
        val maxActions = settings.maxActions.first()
        val mode = ConfirmationMode.fromValue(settings.confirmationMode.first())
        // The last two arguments route the agent's acknowledgements through sayFast and its
        // confirmation questions through voiceConfirm, which relies on the wake loop to supply the
        // answer.
        val agent = JarvisAgent(
            ServiceLocator.observation,
            brain,
            ServiceLocator.actionExecutor,
            ServiceLocator.appResolver,
            maxActions,
            mode,
            { text -> sayFast(text) },
            { req -> voiceConfirm(req) },
        )

        // Mirror the agent's events into the notification and the service state.
        val startedAt = System.currentTimeMillis()
        // startedAt, captured just before this line, is the task start time; history receives it
        // with the elapsed milliseconds as durationMs.
        val eventsJob = launch {
            agent.events.collect { event -> onAgentEvent(event, command) }
        }
        // finally cancels the collector even when run throws or is cancelled; otherwise
        // coroutineScope would keep waiting for that child to finish.
        val outcome = try {
            agent.run(command)
        } finally {
            eventsJob.cancel()
        }
        // History failures are swallowed so that a recording error does not turn a finished task
        // into a failure; this step is not reached when run throws or is cancelled.
        runCatching {
            ServiceLocator.history.record(
                command = command,
                status = statusWord(outcome),
                detail = label(outcome),
                startedAt = startedAt,
                durationMs = System.currentTimeMillis() - startedAt,
            )
        }
        // After a normal result the phase goes back to LISTENING; for example, Failed with message
        // "timeout" is shown as "Failed: timeout".
        JarvisServiceState.update {
            it.copy(phase = ServicePhase.LISTENING, lastStatus = label(outcome))
        }
        updateNotification(label(outcome), command)
    }

    /**
     * Runs in runTask's collector coroutine; for example, ActionStarted shows "Working: " followed
     * by the action type string from describe.
     */
    internal fun onAgentEvent(event: AgentEvent, command: String) {
        when (event) {
            is AgentEvent.ActionStarted ->
                updateNotification(describe(event.action.type), command)
            is AgentEvent.Speaking -> {
                setPhase(ServicePhase.SPEAKING, running = true)
                updateNotification(event.text, command)
            }
            is AgentEvent.ConfirmationRequested ->
                setPhase(ServicePhase.CONFIRMING, running = true)
            is AgentEvent.Finished ->
                JarvisServiceState.update { it.copy(lastStatus = label(event.outcome)) }
            else -> Unit
        }
    }

    /**
     * Say the request, then wait [CONFIRM_TIMEOUT_MS] for "yes" or "no" — answered by voice,
     * not tap. Silence or an unintelligible reply both resolve to `false` (safe default).
     */
    internal suspend fun voiceConfirm(req: ConfirmationRequest): Boolean {
        // pendingConfirm is set only after say returns, so speech heard while the question is
        // being asked is not taken as an answer.
        setPhase(ServicePhase.CONFIRMING, running = true)
        updateNotification("Confirm: ${req.summary}", JarvisServiceState.state.value.lastCommand)
        overlay.update("${req.summary}? Say yes or no", accent = JarvisOverlay.Accent.LISTENING)
        say("${req.summary}. Should I go ahead? Say yes or no.")

        val answer = CompletableDeferred<Boolean>()
        pendingConfirm = answer
        // A timeout gives null, which maps to false; for example, no yes or no within 15 seconds
        // means the step is not approved.
        // finally clears it also when the task is cancelled while waiting, so no later answer is
        // taken for this question.
        return try {
            withTimeoutOrNull(CONFIRM_TIMEOUT_MS) { answer.await() } ?: false
        } finally {
            pendingConfirm = null
        }
    }

    /** Lock gate. Returns true immediately if already unlocked; otherwise asks to unlock. */
    private suspend fun ensureUnlocked(): Boolean {
        // A missing KeyguardManager is treated as unlocked.
        val km = getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        if (km == null || !km.isKeyguardLocked) return true
        // The deferred from UnlockCoordinator.begin() is awaited for up to UNLOCK_TIMEOUT_MS; a
        // failed startActivity or a timeout both return false.
        val deferred = UnlockCoordinator.begin()
        val intent = Intent(this, UnlockActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (runCatching { startActivity(intent) }.isFailure) return false
        return withTimeoutOrNull(UNLOCK_TIMEOUT_MS) { deferred.await() } ?: false
    }

    /**
     * Listen for a single utterance for up to [timeoutMs]. A partial result containing
     * [earlyTrigger] ends the wait early to keep the wake loop snappy.
     */
    private suspend fun listenOnce(timeoutMs: Long = 12_000L, earlyTrigger: String? = null): String? {
        // Each call starts a new recognition session; say, sayFast and the record paths stop it
        // before using audio.
        speech.startListening()
        val event = withTimeoutOrNull(timeoutMs) {
            // A FinalResult, an Error, or with a gate a PartialResult containing the gate text
            // ends the wait; every other event is skipped.
            speech.events.first { e -> isSpeechEnd(e, earlyTrigger) }
        }
        // A timeout yields null; for example, with the "jarvis" gate the partial text "ok jarvis"
        // is returned as soon as it appears.
        return when (event) {
            is SpeechEvent.FinalResult -> event.text
            is SpeechEvent.PartialResult -> event.text // may be stripped of the wake word by caller
            else -> null
        }
    }

    private suspend fun buildProvider(): AIProvider = AIProviderFactory.create(settings, secure)

    // --- helpers ---

    private fun tryStartForeground(): Boolean = runCatching {
        val notification = JarvisNotifications.buildStatus(
            this, "Jarvis active", "Listening for commands…", running = true,
        )
        // The microphone service type exists from API 29 (Q); older releases pass 0.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        } else 0
        // The notification id is shared with updateNotification, so every status update replaces
        // this foreground notification.
        ServiceCompat.startForeground(this, Constants.FOREGROUND_NOTIFICATION_ID, notification, type)
        // Any exception, such as a refused foreground start, makes getOrDefault return false.
        true
    }.getOrDefault(false)

    /**
     * The notification is always built with running = true.
     */
    private fun updateNotification(title: String, text: String?) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(
            Constants.FOREGROUND_NOTIFICATION_ID,
            JarvisNotifications.buildStatus(this, title, text, running = true),
        )
    }

    /** Speak [text], holding off the wake loop until it's done. */
    private suspend fun say(text: String) {
        if (text.isBlank()) return
        // The flag is set first so the wake loop blocks at its speaking wait; finally clears it
        // even if speak throws or the caller is cancelled.
        speaking = true
        try {
            runCatching { speech.stopListening() }
            voice.speak(text)
            delay(200) // guard so the wake loop doesn't transcribe the tail of the reply
        } finally {
            speaking = false
        }
    }

    /** Short acknowledgement through the voice's fast path. */
    internal suspend fun sayFast(text: String) {
        if (text.isBlank()) return
        // Same guard as say, but with a 150 ms tail instead of 200 ms.
        speaking = true
        try {
            runCatching { speech.stopListening() }
            voice.speakFast(text)
            delay(150)
        } finally {
            speaking = false
        }
    }

    /**
     * Every caller in this class passes running = true.
     */
    private fun setPhase(phase: ServicePhase, running: Boolean) {
        JarvisServiceState.update { it.copy(phase = phase, running = running) }
    }

    private fun playWakeBeep() {
        runCatching {
            // Plays a 150 ms acknowledgement tone on the music stream at volume 70; the generator
            // is released 400 ms later on the main looper, after the tone has ended.
            val tone = ToneGenerator(AudioManager.STREAM_MUSIC, 70)
            tone.startTone(ToneGenerator.TONE_PROP_ACK, 150)
            mainHandler.postDelayed({ runCatching { tone.release() } }, 400)
        }
    }

    /** Is the phone playing audio right now? */
    private fun isMediaPlaying(): Boolean {
        // A missing AudioManager and a throwing isMusicActive both count as not playing, so the
        // loop listens rather than pausing.
        val am = getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
        return runCatching { am.isMusicActive }.getOrDefault(false)
    }

    /**
     * debugJob is not cancelled here; it ends with lifecycleScope when the service is destroyed.
     */
    private fun stopEverything() {
        taskJob?.cancel()
        mainJob?.cancel()
        runCatching { speech.stopListening() }
        runCatching { overlay.hide() }
        JarvisServiceState.reset()
    }

    /**
     * stopEverything runs first so the loops stop before the engines they use are torn down; each
     * teardown is wrapped so that one failure does not skip the rest.
     */
    override fun onDestroy() {
        stopEverything()
        runCatching { speech.destroy() }
        runCatching { voice.shutdown() }
        runCatching { overlay.destroy() }
        super.onDestroy()
    }

    private fun describe(actionType: String) = "Working: $actionType"

    /**
     * Exhaustive over the outcome types; Cancelled is matched as an object, not with is.
     */
    private fun statusWord(outcome: AgentOutcome): String = when (outcome) {
        is AgentOutcome.Completed -> "Completed"
        is AgentOutcome.Failed -> "Failed"
        is AgentOutcome.NeedsClarification -> "Needs input"
        AgentOutcome.Cancelled -> "Cancelled"
    }

    /**
     * Completed with a null or blank message falls back to "Completed", and NeedsClarification
     * shows its question.
     */
    private fun label(outcome: AgentOutcome): String = when (outcome) {
        is AgentOutcome.Completed -> outcome.message?.takeIf { it.isNotBlank() } ?: "Completed"
        is AgentOutcome.Failed -> "Failed: ${outcome.message}"
        is AgentOutcome.NeedsClarification -> outcome.question
        AgentOutcome.Cancelled -> "Cancelled"
    }

    companion object {
        /**
         * ACTION_START has no branch in onStartCommand; it reaches start() through the default
         * path.
         */
        const val ACTION_START = "com.zentanix.jarvis.action.START"
        const val ACTION_STOP_TASK = "com.zentanix.jarvis.action.STOP_TASK"
        const val ACTION_DISABLE = "com.zentanix.jarvis.action.DISABLE"
        const val ACTION_TRIGGER = "com.zentanix.jarvis.action.TRIGGER"
        private const val TAG = "Jarvis"

        /** Starts the always-on service as a foreground service. */
        fun start(context: Context) {
            val intent = Intent(context, JarvisForegroundService::class.java).setAction(ACTION_START)
            // startForegroundService requires the service to call startForeground soon after
            // starting, which start() does before anything else.
            ContextCompat.startForegroundService(context, intent)
        }

        fun disable(context: Context) {
            val intent = Intent(context, JarvisForegroundService::class.java).setAction(ACTION_DISABLE)
            // Delivered as ACTION_DISABLE, which cancels the jobs, resets state, stops the service
            // and returns START_NOT_STICKY.
            context.startService(intent)
        }

        /** How long the unlock gate waits for the user to unlock the phone. */
        private const val UNLOCK_TIMEOUT_MS = 30_000L

        /** How long a confirmation waits for "yes"/"no" before defaulting to cancel. */
        private const val CONFIRM_TIMEOUT_MS = 15_000L
    }
}
