/*
 * Builds the low-priority status notification for the foreground agent service. Its tap target and
 * buttons send actions back to JarvisForegroundService. One helper wraps each action into a
 * service PendingIntent before both are attached to the builder.
 */
package com.zentanix.jarvis.notifications

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.zentanix.jarvis.R
import com.zentanix.jarvis.background.JarvisForegroundService
import com.zentanix.jarvis.core.Constants

object JarvisNotifications {
    /**
     * Distinct request codes and actions keep the stop and trigger PendingIntents from replacing
     * one another. FLAG_UPDATE_CURRENT refreshes an existing match, and FLAG_IMMUTABLE stops
     * senders from altering the Intent.
     */
    private fun buildStatusServiceIntent(
        context: Context,
        action: String,
        requestCode: Int,
    ): PendingIntent =
        PendingIntent.getService(
            context,
            requestCode,
            Intent(context, JarvisForegroundService::class.java).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    fun buildStatus(
        context: Context,
        title: String,
        text: String?,
        running: Boolean,
    ): Notification {
        val stopIntent = buildStatusServiceIntent(
            context,
            JarvisForegroundService.ACTION_STOP_TASK,
            1,
        )
        val triggerIntent = buildStatusServiceIntent(
            context,
            JarvisForegroundService.ACTION_TRIGGER,
            3,
        )

        // Tapping the body and pressing Talk both fire the trigger action. setOnlyAlertOnce keeps
        // repeated status updates silent.
        return NotificationCompat.Builder(context, Constants.CHANNEL_AGENT_STATUS)
            .setSmallIcon(R.drawable.ic_jarvis_status)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setOngoing(running)
            .setOnlyAlertOnce(true)
            .setContentIntent(triggerIntent)
            .addAction(0, "Talk", triggerIntent)
            .addAction(0, "Stop", stopIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }
}
