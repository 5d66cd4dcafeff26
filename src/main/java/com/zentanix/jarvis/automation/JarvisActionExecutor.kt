/*
 * Carries out one agent action on the phone. Apps are started by their launch intent; screen
 * actions go through the connected accessibility service: targets are found by index in a fresh
 * capture or by their label, acted on directly or through their nearest clickable parent, and
 * tapped by gesture when no node takes the action. Every outcome is an ActionResult with one of
 * the ErrorCodes on failure.
 */
package com.zentanix.jarvis.automation

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.graphics.Path
import android.graphics.Rect
import android.os.Bundle
import android.view.accessibility.AccessibilityNodeInfo
import com.zentanix.jarvis.accessibility.AccessibilityTree
import com.zentanix.jarvis.accessibility.JarvisAccessibilityService
import com.zentanix.jarvis.apps.AppResolver
import com.zentanix.jarvis.observation.ObservationEngine
import kotlinx.coroutines.delay

class JarvisActionExecutor(
    private val context: Context,
    private val observation: ObservationEngine,
    private val appResolver: AppResolver,
) {
    suspend fun execute(action: AgentAction): ActionResult {
        val type = action.actionType
            ?: return ActionResult.fail(action.type, ErrorCodes.INVALID_ACTION, recoverable = false)
        when (type) {
            ActionType.LAUNCH_APP -> return launchApp(action)
            ActionType.WAIT -> {
                delay(action.ms ?: DEFAULT_WAIT_MS)
                return ActionResult.ok(action.type)
            }
            ActionType.OBSERVE, ActionType.READ_SCREEN, ActionType.FINISH, ActionType.ASK_USER ->
                return ActionResult.ok(action.type)
            ActionType.SCREENSHOT ->
                return ActionResult.fail(action.type, ErrorCodes.NOT_SUPPORTED, recoverable = false)
            else -> Unit
        }
        val svc = JarvisAccessibilityService.instance
            ?: return ActionResult.fail(action.type, ErrorCodes.ACCESSIBILITY_REQUIRED, recoverable = false)
        val target = action.target?.describe
        return when (type) {
            ActionType.CLICK, ActionType.LONG_CLICK -> {
                val node = findTarget(action.target)
                    ?: return ActionResult.fail(action.type, ErrorCodes.TARGET_NOT_FOUND, target = target)
                val long = type == ActionType.LONG_CLICK
                val id = if (long) AccessibilityNodeInfo.ACTION_LONG_CLICK else AccessibilityNodeInfo.ACTION_CLICK
                val done = clickableSelfOrParent(node)?.performAction(id) == true ||
                    node.center().let { (x, y) -> svc.gesture(point(x, y), if (long) LONG_PRESS_MS else TAP_MS) }
                result(done, action.type, target)
            }
            ActionType.INPUT_TEXT, ActionType.CLEAR_TEXT -> {
                val node = findTarget(action.target) ?: observation.firstEditable()
                    ?: return ActionResult.fail(action.type, ErrorCodes.TARGET_NOT_FOUND, target = target)
                val text = if (type == ActionType.INPUT_TEXT) action.text.orEmpty() else ""
                val args = Bundle().apply {
                    putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text)
                }
                result(node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args), action.type, target)
            }
            ActionType.SCROLL -> {
                val node = AccessibilityTree.walkMeaningful(svc.rootNode()).firstOrNull { it.isScrollable }
                    ?: return ActionResult.fail(action.type, ErrorCodes.TARGET_NOT_FOUND)
                val backward = action.direction == "backward" || action.direction == "up"
                val id = if (backward) {
                    AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
                } else {
                    AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                }
                result(node.performAction(id), action.type, action.direction)
            }
            ActionType.TAP -> result(svc.gesture(point(action.x!!, action.y!!), TAP_MS), action.type)
            ActionType.SWIPE -> {
                val x = action.x!!.toFloat()
                val y = action.y!!.toFloat()
                val path = Path().apply {
                    moveTo(x, y)
                    when (action.direction) {
                        "down" -> lineTo(x, y + SWIPE_DISTANCE)
                        "left" -> lineTo(x - SWIPE_DISTANCE, y)
                        "right" -> lineTo(x + SWIPE_DISTANCE, y)
                        else -> lineTo(x, (y - SWIPE_DISTANCE).coerceAtLeast(0f))
                    }
                }
                result(svc.gesture(path, SWIPE_MS), action.type, action.direction)
            }
            ActionType.BACK -> global(svc, AccessibilityService.GLOBAL_ACTION_BACK, action.type)
            ActionType.HOME -> global(svc, AccessibilityService.GLOBAL_ACTION_HOME, action.type)
            ActionType.RECENT_APPS -> global(svc, AccessibilityService.GLOBAL_ACTION_RECENTS, action.type)
            ActionType.OPEN_NOTIFICATION ->
                global(svc, AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS, action.type)
            else -> ActionResult.fail(action.type, ErrorCodes.NOT_SUPPORTED, recoverable = false)
        }
    }

    /** The package if given, else the app name through the resolver, started by its launch intent. */
    private fun launchApp(action: AgentAction): ActionResult {
        val pkg = action.packageName ?: action.appName?.let { appResolver.resolve(it)?.packageName }
        val intent = pkg?.let { context.packageManager.getLaunchIntentForPackage(it) }
            ?: return ActionResult.fail(
                action.type, ErrorCodes.APP_NOT_INSTALLED, target = action.appName ?: action.packageName,
            )
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return ActionResult.ok(action.type, target = pkg)
    }

    /** By index in a fresh capture, else by text, content description or view id. */
    private fun findTarget(target: ActionTarget?): AccessibilityNodeInfo? {
        if (target == null) return null
        target.index?.let { i ->
            observation.capture()?.elements?.getOrNull(i)?.let { observation.locate(it) }?.let { return it }
        }
        return listOfNotNull(target.text, target.contentDescription, target.viewId)
            .firstNotNullOfOrNull { observation.findByTarget(it) }
    }

    private fun clickableSelfOrParent(node: AccessibilityNodeInfo): AccessibilityNodeInfo? =
        generateSequence(node) { it.parent }.firstOrNull { it.isClickable }

    private fun AccessibilityNodeInfo.center(): Pair<Int, Int> =
        Rect().also { getBoundsInScreen(it) }.let { it.centerX() to it.centerY() }

    private fun point(x: Int, y: Int) = Path().apply { moveTo(x.toFloat(), y.toFloat()) }

    private fun global(svc: JarvisAccessibilityService, id: Int, type: String) =
        result(svc.performGlobalAction(id), type)

    private fun result(done: Boolean, type: String, target: String? = null) =
        if (done) ActionResult.ok(type, target) else ActionResult.fail(type, "ACTION_FAILED", target = target)

    private companion object {
        const val DEFAULT_WAIT_MS = 800L
        const val TAP_MS = 50L
        const val LONG_PRESS_MS = 700L
        const val SWIPE_MS = 300L
        const val SWIPE_DISTANCE = 600f
    }
}
