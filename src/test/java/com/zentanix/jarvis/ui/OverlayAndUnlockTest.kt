/*
 * Checks that JarvisOverlay adds a window only when overlays are allowed and updates its texts in
 * place, and that UnlockActivity completes UnlockCoordinator's pending result. views lists the
 * views added through the shadow WindowManager. texts assumes each one is a ViewGroup whose
 * children are all TextViews and returns the visible texts in child order.
 */
package com.zentanix.jarvis.ui

import android.app.Application
import android.app.KeyguardManager
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.zentanix.jarvis.background.UnlockCoordinator
import com.zentanix.jarvis.ui.overlay.JarvisOverlay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OverlayAndUnlockTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private fun views() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(android.view.WindowManager::class.java)).views
    private fun texts() = views().flatMap { v -> (0 until (v as android.view.ViewGroup).childCount).map { v.getChildAt(it) as TextView } }
        .filter { it.visibility == View.VISIBLE }.map { it.text.toString() }

    @Test fun overlayShowsUpdatesAndHidesOnlyWithThePermission() {
        val overlay = JarvisOverlay(app)
        // Without the overlay permission, show must add no view at all.
        ShadowSettings.setCanDrawOverlays(false)
        overlay.show("Yes?", JarvisOverlay.Accent.LISTENING)
        assertTrue(views().isEmpty())

        ShadowSettings.setCanDrawOverlays(true)
        overlay.show("On it…", JarvisOverlay.Accent.WORKING)
        // Updating only the subtitle keeps the title set by show.
        overlay.update(subtitle = "open maps")
        assertEquals(listOf("On it…", "open maps"), texts())
        // Changing the title and accent keeps the earlier subtitle.
        overlay.update("Done", accent = JarvisOverlay.Accent.SUCCESS)
        assertEquals(listOf("Done", "open maps"), texts())
        overlay.hide()
        assertTrue(views().isEmpty())
    }

    @Test fun unlockActivityReportsTheKeyguardResult() {
        val km = app.getSystemService(KeyguardManager::class.java)!!
        shadowOf(km).setKeyguardLocked(true)
        // begin is called before the activity starts, so the activity has a pending result to
        // complete.
        val pending = UnlockCoordinator.begin()
        val activity = Robolectric.buildActivity(UnlockActivity::class.java).setup().get()
        // The keyguard is reported unlocked only after the activity is set up; the result is then
        // expected completed with true and the activity finishing.
        shadowOf(km).setKeyguardLocked(false)
        assertTrue(pending.isCompleted && pending.getCompleted())
        assertTrue(activity.isFinishing)

        // A second round with a locked, secure keyguard must not complete the result with true: it
        // stays pending or completes false.
        val second = UnlockCoordinator.begin()
        shadowOf(km).setKeyguardLocked(true)
        shadowOf(km).setIsKeyguardSecure(true)
        Robolectric.buildActivity(UnlockActivity::class.java).setup()
        assertFalse(second.isCompleted && second.getCompleted())
    }
}
