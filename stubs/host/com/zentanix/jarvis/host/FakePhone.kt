/*
 * STAND-IN for the phone around Jarvis under Robolectric (the host's part, not the app's): other
 * installed launcher apps, one other app's screen as the accessibility service's active window,
 * and a log of what happens on that screen's nodes. The start harness and the tests share it.
 */
package com.zentanix.jarvis.host

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Rect
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.test.core.app.ApplicationProvider
import com.zentanix.jarvis.accessibility.JarvisAccessibilityService
import java.time.Duration
import java.util.Collections
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object FakePhone {
    /** What the user would see happen on the other app's screen: clicks and typed text. */
    val screenLog: MutableList<String> = Collections.synchronizedList(ArrayList())

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    fun installApp(label: String, packageName: String) {
        val pm = shadowOf(context.packageManager)
        val info = PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                nonLocalizedLabel = label
            }
        }
        pm.installPackage(info)
        val component = ComponentName(packageName, "$packageName.MainActivity")
        pm.addActivityIfNotPresent(component).nonLocalizedLabel = label
        pm.addIntentFilterForActivity(
            component,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
    }

    fun node(
        text: String? = null,
        description: String? = null,
        className: String = "android.widget.TextView",
        clickable: Boolean = false,
        editable: Boolean = false,
        scrollable: Boolean = false,
        bounds: Rect = Rect(0, 0, 100, 100),
        vararg children: AccessibilityNodeInfo,
    ): AccessibilityNodeInfo = AccessibilityNodeInfo.obtain().also { n ->
        n.text = text
        n.contentDescription = description
        n.className = className
        n.isClickable = clickable
        n.isEditable = editable
        n.isScrollable = scrollable
        n.isVisibleToUser = true
        n.setBoundsInScreen(bounds)
        children.forEach { shadowOf(n).addChild(it) }
        shadowOf(n).setOnPerformActionListener { action, args ->
            val label = n.text ?: n.contentDescription ?: n.className
            when (action) {
                AccessibilityNodeInfo.ACTION_SET_TEXT -> {
                    n.text = args?.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)
                    screenLog += "typed \"${n.text}\""
                }
                AccessibilityNodeInfo.ACTION_CLICK -> screenLog += "clicked \"$label\""
                AccessibilityNodeInfo.ACTION_LONG_CLICK -> screenLog += "long-clicked \"$label\""
                else -> screenLog += "action $action on \"$label\""
            }
            true
        }
    }

    /** A messaging app's chat screen: a contact row, the message field and the Send button. */
    fun chatScreen(): AccessibilityNodeInfo = node(
        className = "android.widget.FrameLayout",
        bounds = Rect(0, 0, 1080, 2400),
        children = arrayOf(
            node("Alice", className = "android.widget.TextView", clickable = true, bounds = Rect(0, 200, 1080, 320)),
            node("Message", className = "android.widget.EditText", clickable = true, editable = true, bounds = Rect(0, 2200, 900, 2350)),
            node(description = "Send", className = "android.widget.ImageButton", clickable = true, bounds = Rect(900, 2200, 1080, 2350)),
        ),
    ).also { it.packageName = "com.example.messages" }

    /** Runs the main looper, as the phone does, until [done] holds or [timeoutMs] passes. */
    fun runMainUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        return true
    }

    /** Connects Jarvis's accessibility service, as the system does once the user enables it; a new screen log starts. */
    fun connectAccessibility(root: AccessibilityNodeInfo?): JarvisAccessibilityService {
        screenLog.clear()
        val service = Robolectric.setupService(JarvisAccessibilityService::class.java)
        service.onServiceConnected()
        shadowOf(service).setRootInActiveWindow(root)
        shadowOf(service).setCanDispatchGestures(true)
        service.onAccessibilityEvent(
            AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
                packageName = root?.packageName
                className = "com.example.messages.ChatActivity"
            },
        )
        return service
    }
}
