/*
 * Walks a live accessibility tree depth-first and keeps the nodes worth showing to the agent:
 * visible ones that carry a label or can be clicked, edited or scrolled. The order is stable for
 * an unchanged screen, so an element's index finds the same node again.
 */
package com.zentanix.jarvis.accessibility

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import com.zentanix.jarvis.observation.Bounds
import com.zentanix.jarvis.observation.ScreenElement

object AccessibilityTree {

    /** At most this many nodes are kept; ObservationEngine marks a full walk as truncated. */
    const val MAX_NODES = 200

    fun walkMeaningful(root: AccessibilityNodeInfo?): List<AccessibilityNodeInfo> {
        val out = ArrayList<AccessibilityNodeInfo>()
        fun visit(node: AccessibilityNodeInfo) {
            if (out.size >= MAX_NODES) return
            if (isMeaningful(node)) out += node
            for (i in 0 until node.childCount) node.getChild(i)?.let { visit(it) }
        }
        root?.let { visit(it) }
        return out
    }

    fun toElement(node: AccessibilityNodeInfo, index: Int): ScreenElement {
        val r = Rect()
        node.getBoundsInScreen(r)
        return ScreenElement(
            index = index,
            className = node.className?.toString(),
            text = node.text?.toString()?.takeIf { it.isNotBlank() },
            contentDescription = node.contentDescription?.toString()?.takeIf { it.isNotBlank() },
            viewId = node.viewIdResourceName,
            bounds = Bounds(r.left, r.top, r.right, r.bottom),
            clickable = node.isClickable,
            editable = node.isEditable,
            scrollable = node.isScrollable,
        )
    }

    private fun isMeaningful(node: AccessibilityNodeInfo): Boolean =
        node.isVisibleToUser && (
            !node.text.isNullOrBlank() || !node.contentDescription.isNullOrBlank() ||
                node.viewIdResourceName != null ||
                node.isClickable || node.isEditable || node.isScrollable
            )
}
