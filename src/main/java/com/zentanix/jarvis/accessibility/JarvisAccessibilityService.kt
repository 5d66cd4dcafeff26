/*
 * The accessibility service Jarvis reads and acts through. While connected it is reachable as
 * instance; it remembers the package and class of the last window that came to the front.
 */
package com.zentanix.jarvis.accessibility

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Path
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

class JarvisAccessibilityService : AccessibilityService() {

    @Volatile var currentPackage: String? = null
        private set

    @Volatile var currentClassName: String? = null
        private set

    public override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        event.packageName?.let { currentPackage = it.toString() }
        event.className?.let { currentClassName = it.toString() }
    }

    override fun onInterrupt() = Unit

    override fun onUnbind(intent: Intent?): Boolean {
        if (instance === this) instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    /** The active window's root node, or null while the window has none. */
    fun rootNode(): AccessibilityNodeInfo? = rootInActiveWindow

    /** A one-stroke gesture along [path] lasting [durationMs]. */
    fun gesture(path: Path, durationMs: Long): Boolean = dispatchGesture(
        GestureDescription.Builder()
            .addStroke(GestureDescription.StrokeDescription(path, 0, durationMs))
            .build(),
        null,
        null,
    )

    companion object {
        @Volatile var instance: JarvisAccessibilityService? = null
            private set
    }
}
