/*
 * Application start: hands the context to ServiceLocator and creates the two notification
 * channels that Constants names.
 */
package com.zentanix.jarvis

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import com.zentanix.jarvis.core.Constants
import com.zentanix.jarvis.core.ServiceLocator

class JarvisApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        ServiceLocator.init(this)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannels(
            listOf(
                NotificationChannel(Constants.CHANNEL_AGENT_STATUS, "Jarvis status", NotificationManager.IMPORTANCE_LOW),
                NotificationChannel(Constants.CHANNEL_SETUP, "Setup", NotificationManager.IMPORTANCE_DEFAULT),
            ),
        )
    }
}
