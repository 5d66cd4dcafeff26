/*
 * Shown over the lock screen (see the manifest) to ask the keyguard to dismiss; the result goes
 * to UnlockCoordinator and the activity finishes.
 */
package com.zentanix.jarvis.ui

import android.app.Activity
import android.app.KeyguardManager
import android.os.Bundle
import com.zentanix.jarvis.background.UnlockCoordinator

class UnlockActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val km = getSystemService(KeyguardManager::class.java)
        if (km == null || !km.isKeyguardLocked) {
            done(true)
            return
        }
        km.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
            override fun onDismissSucceeded() = done(true)
            override fun onDismissCancelled() = done(false)
            override fun onDismissError() = done(false)
        })
    }

    private fun done(unlocked: Boolean) {
        UnlockCoordinator.complete(unlocked)
        finish()
    }
}
