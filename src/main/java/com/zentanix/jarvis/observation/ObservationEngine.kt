/*
 * Turns the accessibility service's live window into a ScreenState snapshot and later maps
 * snapshot elements back to live nodes. Every method returns null when serviceProvider yields no
 * service. Otherwise it walks the current root with AccessibilityTree.walkMeaningful, so indices
 * line up with capture's ordering only while the screen is unchanged.
 */
package com.zentanix.jarvis.observation

import android.view.accessibility.AccessibilityNodeInfo
import com.zentanix.jarvis.accessibility.AccessibilityTree
import com.zentanix.jarvis.accessibility.JarvisAccessibilityService

/**
 * Captures live screen state via AccessibilityService and maps indexed [ScreenElement]s back to
 * actionable [AccessibilityNodeInfo]s. Nodes are resolved by re-walking the live tree using the
 * filtered ordering from [AccessibilityTree.walkMeaningful] so an index always points at the same
 * meaningful element that was observed. The live root is re-acquired on every call (never cached).
 */
class ObservationEngine(
    private val serviceProvider: () -> JarvisAccessibilityService? = { JarvisAccessibilityService.instance },
) {
    val isAvailable: Boolean get() = serviceProvider() != null

    fun capture(): ScreenState? {
        val svc = serviceProvider() ?: return null
        val root = svc.rootNode()
        if (root == null) {
            // Fall back to window-level metadata even if the node tree is temporarily unavailable.
            return ScreenState(svc.currentPackage ?: "unknown", svc.currentClassName, emptyList())
        }
        val meaningful = AccessibilityTree.walkMeaningful(root)
        val elements = meaningful.mapIndexed { i, n -> AccessibilityTree.toElement(n, i) }
        // Prefers the root's own package, then the service's last known package, then "unknown".
        val pkg = root.packageName?.toString() ?: svc.currentPackage ?: "unknown"
        // Marks the snapshot truncated once the walk yields MAX_NODES or more nodes.
        return ScreenState(
            packageName = pkg,
            activity = svc.currentClassName,
            elements = elements,
            truncated = meaningful.size >= AccessibilityTree.MAX_NODES,
        )
    }

    /** Re-acquire the live node for an [element] observed earlier in a snapshot. */
    fun locate(element: ScreenElement): AccessibilityNodeInfo? {
        // The lookup has three tiers. First it takes the node at the same index if its class and
        // label still match. Next it takes the first full match anywhere. Last it takes the first
        // node sharing any label, regardless of class. Example: an element observed at index 3
        // that has shifted to index 5 is found by the second tier.
        val svc = serviceProvider() ?: return null
        val meaningful = AccessibilityTree.walkMeaningful(svc.rootNode())
        meaningful.getOrNull(element.index)?.let { if (matches(it, element)) return it }
        meaningful.firstOrNull { matches(it, element) }?.let { return it }
        return meaningful.firstOrNull { sameLabel(it, element) }
    }

    /** Live node whose visible label exactly matches [target], falling back to contains. */
    fun findByTarget(target: String): AccessibilityNodeInfo? {
        val svc = serviceProvider() ?: return null
        val meaningful = AccessibilityTree.walkMeaningful(svc.rootNode())
        // Trimming and lowercasing let "  Send " match a node labelled "send". Exact matches win
        // over substring ones.
        val needle = target.trim().lowercase()
        return meaningful.firstOrNull { exactLabel(it, needle) }
            ?: meaningful.firstOrNull { containsLabel(it, needle) }
    }

    fun firstEditable(): AccessibilityNodeInfo? {
        val svc = serviceProvider() ?: return null
        return AccessibilityTree.walkMeaningful(svc.rootNode()).firstOrNull { it.isEditable() }
    }

    private fun matches(node: AccessibilityNodeInfo, element: ScreenElement): Boolean {
        // A null className on the element skips the class check.
        if (element.className != null && node.className?.toString() != element.className) return false
        return sameLabel(node, element)
    }

    private fun sameLabel(node: AccessibilityNodeInfo, element: ScreenElement): Boolean {
        val text = node.text?.toString()
        val desc = node.contentDescription?.toString()
        val viewId = node.viewIdResourceName
        // Any one non-null field that is equal on both sides counts as a match. Null element
        // fields never match.
        return (element.text != null && element.text == text) ||
            (element.contentDescription != null && element.contentDescription == desc) ||
            (element.viewId != null && element.viewId == viewId)
    }

    // Exact matching ignores the view id and checks only text and content description.
    private fun exactLabel(node: AccessibilityNodeInfo, needle: String): Boolean {
        val text = node.text?.toString()?.trim()?.lowercase()
        if (text == needle) return true
        val desc = node.contentDescription?.toString()?.trim()?.lowercase()
        return desc == needle
    }

    private fun containsLabel(node: AccessibilityNodeInfo, needle: String): Boolean {
        val text = node.text?.toString()?.lowercase()
        val desc = node.contentDescription?.toString()?.lowercase()
        val viewId = node.viewIdResourceName?.lowercase()
        // Only the part after the last slash is searched. So an id like "app:id/send_button"
        // matches "send", but the package prefix is never searched.
        return (text?.contains(needle) == true) ||
            (desc?.contains(needle) == true) ||
            (viewId?.substringAfterLast('/')?.contains(needle) == true)
    }
}
