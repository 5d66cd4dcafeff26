/*
 * Runs a bounded loop that captures the screen, asks the brain for a decision and executes the
 * chosen action. It stops when the brain reports completion, failure or a question, or when the
 * step limit is reached. Every executed or rejected action goes into a transcript that is passed
 * to the next decision, so earlier results steer later choices. Screen and action fingerprints
 * from consecutive steps catch repeated actions that change nothing. State changes, thoughts,
 * speech, confirmation prompts and the final outcome all flow through one shared event stream, and
 * every exit emits a terminal state change followed by a Finished event.
 */
package com.zentanix.jarvis.agent

import android.util.Log
import com.zentanix.jarvis.ai.AiException
import com.zentanix.jarvis.apps.AppResolver
import com.zentanix.jarvis.automation.ActionResult
import com.zentanix.jarvis.automation.ActionType
import com.zentanix.jarvis.automation.ActionValidator
import com.zentanix.jarvis.automation.AgentAction
import com.zentanix.jarvis.automation.ErrorCodes
import com.zentanix.jarvis.automation.JarvisActionExecutor
import com.zentanix.jarvis.automation.ValidationResult
import com.zentanix.jarvis.observation.ObservationEngine
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * The agent loop. Runs a bounded OBSERVE → THINK → ACT loop, asking [AgentBrain]
 * for each decision, and exposes an [events] stream so the UI can render live
 * state, thoughts, speech and the confirmation prompt. Failures end in an
 * [AgentOutcome.Failed] carrying an error code.
 *
 * Each cycle observes the real screen and the result of each action is fed
 * back into the next decision through the transcript.
 */
class JarvisAgent(
    private val observation: ObservationEngine,
    private val brain: AgentBrain,
    private val executor: JarvisActionExecutor,
    private val appResolver: AppResolver,
    private val maxSteps: Int = 25,
    private val confirmationMode: ConfirmationMode = ConfirmationMode.ALWAYS_SENSITIVE,
    /** Speaks a message. */
    private val speak: suspend (String) -> Unit = {},
    /** Asks the user to approve a gated action; returns true to proceed. */
    private val confirm: suspend (ConfirmationRequest) -> Boolean = { true },
) {
    // With replay = 1, a collector that subscribes late immediately receives the most recent
    // event, such as the latest StateChanged or Finished. The extra buffer of 32 lets emits run
    // ahead of slow collectors before emit has to suspend.
    private val _events = MutableSharedFlow<AgentEvent>(replay = 1, extraBufferCapacity = 32)
    val events: SharedFlow<AgentEvent> = _events.asSharedFlow()

    // Volatile so that threads outside the running coroutine read the latest value, written by
    // setState or by the cancellation handler.
    @Volatile
    var state: AgentState = AgentState.IDLE
        private set

    /**
     * Executes one natural-language command end-to-end. Returns a structured
     * [AgentOutcome]; cancellation is reported through [events] and rethrown.
     */
    suspend fun run(command: String): AgentOutcome {
        // The whole body sits inside this try so that cancellation, AI errors and any other
        // exception each end in a reported outcome.
        try {
        val transcript = ArrayList<TranscriptEntry>()
        // If listing installed apps throws, the brain gets an empty list instead of the run
        // failing.
        val availableApps = runCatching { appResolver.installedApps() }.getOrDefault(emptyList())
        setState(AgentState.THINKING)

        // These hold the previous step's action and screen fingerprints, and noEffect counts
        // consecutive repeats that changed nothing; only a real execution resets the counter.
        var lastActionSig: String? = null
        var prevScreenSig: String? = null
        var noEffect = 0

        var step = 1
        // step counts brain decisions, including empty, invalid and repeated ones, so maxSteps
        // bounds the number of decide calls; with the default of 25, there are at most 25
        // decisions.
        while (step <= maxSteps) {
            // Throws CancellationException if the coroutine was cancelled, which the handler at
            // the bottom turns into a Cancelled outcome.
            currentCoroutineContext().ensureActive()

            val screen = observation.capture()
            // Cheap, stable UI fingerprint to detect no-effect (stuck) loops.
            val sig = screen?.let { "${it.packageName}|${it.elements.size}|" + it.elements.take(10).joinToString(",") { e -> e.label.take(16) } }
            // Always false on the first step, because prevScreenSig is still null, and whenever
            // capture returns null.
            val unchanged = sig != null && sig == prevScreenSig
            Log.d("Jarvis", "step $step: screen pkg=${screen?.packageName} elements=${screen?.elements?.size}")
            setState(AgentState.THINKING)
            val d = brain.decide(command, screen, transcript, availableApps, step, maxSteps)
            Log.d(
                "Jarvis",
                "step $step: decision status=${d.status} action=${d.action?.type} target=${d.action?.target?.describe} say=${d.say}",
            )
            d.thought?.takeIf { it.isNotBlank() }?.let { emit(AgentEvent.Thought(it)) }
            d.say?.takeIf { it.isNotBlank() }?.let { emit(AgentEvent.Speaking(it)) }

            // Any status other than these three falls through to the action handling below.
            when (d.status) {
                AgentDecision.STATUS_COMPLETE -> {
                    // The planner may include a terminal action alongside "complete".
                    // Execute it once before returning done.
                    d.action?.let { terminal ->
                        if (terminal.actionType != ActionType.FINISH &&
                            terminal.actionType != ActionType.OBSERVE &&
                            ActionValidator.validate(terminal) is ValidationResult.Valid
                        ) {
                            // Uses the same confirmation gate as the main loop; if the user
                            // declines, the run ends as Completed("Cancelled.") rather than as a
                            // failure.
                            if (RiskClassifier.requiresConfirmation(terminal, confirmationMode)) {
                                val summary = summarize(terminal)
                                setState(AgentState.CONFIRMING)
                                emit(AgentEvent.ConfirmationRequested(summary))
                                val approved = confirm(ConfirmationRequest(terminal, summary))
                                if (!approved) {
                                    safeSpeak("Okay, I won't do that.")
                                    transcript.add(
                                        TranscriptEntry(
                                            terminal,
                                            ActionResult.fail(
                                                terminal.type, ErrorCodes.USER_CANCELLED, recoverable = false,
                                            ),
                                        ),
                                    )
                                    return finish(AgentOutcome.Completed("Cancelled."))
                                }
                            }
                            setState(AgentState.ACTING)
                            emit(AgentEvent.ActionStarted(terminal))
                            // The result of the terminal action is recorded but not checked, so
                            // the run completes whether or not it succeeded.
                            val res = executor.execute(terminal)
                            emit(AgentEvent.ActionFinished(res))
                            transcript.add(TranscriptEntry(terminal, res))
                            Log.d("Jarvis", "executed final action on complete: ${terminal.type} -> ${res.success}")
                        }
                    }
                    // Falls back to "Done." when the decision has no usable speech.
                    safeSpeak(d.say?.takeIf { it.isNotBlank() } ?: "Done.")
                    return finish(AgentOutcome.Completed(d.say))
                }
                AgentDecision.STATUS_FAILED -> {
                    val reason = d.reason ?: "I couldn't complete that."
                    safeSpeak(d.say?.takeIf { it.isNotBlank() } ?: reason)
                    // A reported failure always carries the code TASK_FAILED; the brain's own
                    // reason, or a default one, becomes the message.
                    return fail(AgentOutcome.Failed("TASK_FAILED", reason))
                }
                AgentDecision.STATUS_ASK_USER -> {
                    val question = d.question ?: "Could you clarify that?"
                    safeSpeak(d.say?.takeIf { it.isNotBlank() } ?: question)
                    emit(AgentEvent.Question(question))
                    // A clarification request ends the run in the DONE state, not FAILED.
                    return finish(AgentOutcome.NeedsClarification(question))
                }
            }

            val action = d.action
            // A decision without an action uses up a step but leaves the fingerprints and the
            // noEffect counter untouched.
            if (action == null) { step++; continue }

            // The target description wins, then the app name, then the text. For example, a CLICK
            // on "Send" gives the signature "CLICK|Send".
            val targetKey = action.target?.describe ?: action.appName ?: action.text.orEmpty()
            val actionSig = "${action.type}|$targetKey"

            // No-effect / stuck detection: same action on an unchanged screen.
            // Replan, then give up after three repeats.
            val repeated = actionSig == lastActionSig && unchanged &&
                action.actionType != ActionType.SCROLL && action.actionType != ActionType.SWIPE &&
                action.actionType != ActionType.WAIT && action.actionType != ActionType.OBSERVE
            // Example: if the same click is chosen on an identical screen at steps 2, 3 and 4,
            // noEffect reaches 1, 2 and then 3, and the run fails as STUCK. Scroll, swipe, wait
            // and observe are exempt because repeating them is normal.
            if (repeated) {
                noEffect++
                if (noEffect >= 3) {
                    safeSpeak("I'm stuck on this screen.")
                    return fail(AgentOutcome.Failed("STUCK", "Repeated an action with no effect on the screen."))
                }
                // The action is not executed; a recoverable failure entry tells the brain to try
                // something different on the next decision.
                transcript.add(
                    TranscriptEntry(
                        action,
                        ActionResult.fail(
                            action.type,
                            "NO_EFFECT: that exact action did nothing \u2014 the screen is unchanged. Do NOT repeat it. Try a DIFFERENT element (e.g. the message input box, or tap the target's coordinates), or go back and retry.",
                            recoverable = true,
                        ),
                    ),
                )
                step++
                lastActionSig = actionSig
                // The fingerprints are updated so that the next identical choice is still compared
                // against this step.
                prevScreenSig = sig
                continue
            }

            // Validation comes before the confirmation gate, so the user is never asked to approve
            // an invalid action.
            val validation = ActionValidator.validate(action)
            if (validation is ValidationResult.Invalid) {
                // The rejection reason goes back to the brain through the transcript. The
                // fingerprints are not updated here, and the noEffect counter is not reset.
                transcript.add(
                    TranscriptEntry(
                        action,
                        ActionResult.fail(
                            action.type, "INVALID_ACTION: ${validation.reason}", recoverable = false,
                        ),
                    ),
                )
                step++
                continue
            }

            if (RiskClassifier.requiresConfirmation(action, confirmationMode)) {
                val summary = summarize(action)
                setState(AgentState.CONFIRMING)
                emit(AgentEvent.ConfirmationRequested(summary))
                // Suspends until the confirm callback returns; the default callback always
                // approves.
                val approved = confirm(ConfirmationRequest(action, summary))
                if (!approved) {
                    safeSpeak("Okay, I won't do that.")
                    transcript.add(
                        TranscriptEntry(
                            action,
                            ActionResult.fail(
                                action.type, ErrorCodes.USER_CANCELLED, recoverable = false,
                            ),
                        ),
                    )
                    return finish(AgentOutcome.Completed("Cancelled."))
                }
            }

            setState(AgentState.ACTING)
            emit(AgentEvent.ActionStarted(action))
            // Execution failures do not end the run here; they reach the brain through the
            // transcript entry.
            val actionResult = executor.execute(action)
            emit(AgentEvent.ActionFinished(actionResult))
            transcript.add(TranscriptEntry(action, actionResult))
            // An executed FINISH action ends the run immediately, using the decision's speech as
            // the completion message.
            if (action.actionType == ActionType.FINISH) return finish(AgentOutcome.Completed(d.say))

            // The counter resets only after a real execution, so repeats must be consecutive to
            // reach the limit of three.
            lastActionSig = actionSig
            prevScreenSig = sig
            noEffect = 0
            step++
        }
        safeSpeak("I couldn't finish that in time.")
        // Also reached straight away when maxSteps is zero or negative, because the loop body
        // never runs.
        return fail(AgentOutcome.Failed(ErrorCodes.ACTION_TIMEOUT, "Reached the action limit before finishing."))
        } catch (c: CancellationException) {
            // State is set directly and events are sent with tryEmit, which never suspends, so
            // nothing here depends on the cancelled coroutine; if the buffer is full, these events
            // can be dropped. Rethrowing keeps cancellation propagating to the caller.
            state = AgentState.CANCELLED
            _events.tryEmit(AgentEvent.StateChanged(AgentState.CANCELLED))
            _events.tryEmit(AgentEvent.Finished(AgentOutcome.Cancelled))
            throw c
        } catch (e: AiException) {
            // The AI exception's own code becomes the outcome's error code.
            Log.w("Jarvis", "AI error [${e.code}]: ${e.message}")
            safeSpeak("Sorry, the AI service is busy. Try again.")
            return fail(AgentOutcome.Failed(e.code, e.message ?: "AI error"))
        } catch (e: Exception) {
            // Unlike AI errors, unexpected exceptions end the run without any spoken message.
            return fail(AgentOutcome.Failed("INTERNAL_ERROR", e.message ?: "Unexpected error"))
        }
    }

    // finish ends in DONE and fail ends in FAILED; both emit the state change before Finished, so
    // collectors see the end state first.
    private suspend fun finish(outcome: AgentOutcome): AgentOutcome = finishOutcome(outcome, AgentState.DONE)
    private suspend fun fail(outcome: AgentOutcome): AgentOutcome = finishOutcome(outcome, AgentState.FAILED)
    private suspend fun finishOutcome(outcome: AgentOutcome, endState: AgentState): AgentOutcome {
        setState(endState)
        emit(AgentEvent.Finished(outcome))
        return outcome
    }

    private suspend fun safeSpeak(text: String) {
        // Errors thrown while speaking are ignored, so speech problems never change the outcome;
        // cancellation is rethrown, so a cancelled run ends as Cancelled.
        runCatching { speak(text) }.onFailure { if (it is CancellationException) throw it }
    }

    private suspend fun setState(newState: AgentState) {
        state = newState
        // Every call emits an event, even when the state is unchanged, as happens with repeated
        // THINKING.
        emit(AgentEvent.StateChanged(newState))
    }

    private suspend fun emit(event: AgentEvent) { _events.emit(event) }

    // Builds the text shown and passed for confirmation. For example, INPUT_TEXT with text "hello"
    // and target "Message" gives Type "hello" into Message, with the text cut to 80 characters;
    // LAUNCH_APP falls back to the package name when there is no app name.
    private fun summarize(action: AgentAction): String = when (action.actionType) {
        ActionType.INPUT_TEXT -> "Type \"${action.text?.take(80)}\"" +
            (action.target?.describe?.let { " into $it" } ?: "")
        ActionType.CLICK, ActionType.LONG_CLICK -> "Tap \"${action.target?.describe}\""
        ActionType.LAUNCH_APP -> "Open ${action.appName ?: action.packageName}"
        else -> action.type + (action.target?.describe?.let { " on $it" } ?: "")
    }
}
