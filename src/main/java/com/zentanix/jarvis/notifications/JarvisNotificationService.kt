/*
 * The notification listener that the optional Notification access permission grants; the system
 * binds it once the user turns that access on.
 */
package com.zentanix.jarvis.notifications

import android.service.notification.NotificationListenerService

class JarvisNotificationService : NotificationListenerService()
