/*
 * Reports whether the app currently holds each JarvisPermission and builds the intents that open
 * the Settings page where the user can grant it. status sends each entry to one private check that
 * queries the system on every call with nothing cached, and allStatuses and requiredGranted both
 * loop over status, so calling them again after the user returns from Settings sees the new state.
 * The intents carry FLAG_ACTIVITY_NEW_TASK, which lets them be started from the application
 * context held here.
 */
package com.zentanix.jarvis.permissions

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.text.TextUtils
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.zentanix.jarvis.core.Constants

/**
 * Checks whether Jarvis holds each [JarvisPermission] and builds the intents
 * that lead the user to grant them.
 */
class PermissionManager(private val appContext: Context) {

    // region ---- Status ------------------------------------------------------

    /** Current grant state of [permission]. */
    fun status(permission: JarvisPermission): Boolean = when (permission) {
        JarvisPermission.Microphone -> isRuntimeGranted(Manifest.permission.RECORD_AUDIO)
        JarvisPermission.Accessibility -> isAccessibilityServiceEnabled()
        JarvisPermission.Notifications -> areNotificationsEnabled()
        JarvisPermission.NotificationAccess -> isNotificationListenerEnabled()
        JarvisPermission.Overlay -> Settings.canDrawOverlays(appContext)
        JarvisPermission.BatteryOptimization -> isIgnoringBatteryOptimizations()
    }

    /** Snapshot of every permission's grant state. */
    fun allStatuses(): Map<JarvisPermission, Boolean> =
        JarvisPermission.entries.associateWith { status(it) }

    /** True when every permission marked [JarvisPermission.required] is granted. */
    fun requiredGranted(): Boolean =
        JarvisPermission.entries.filter { it.required }.all { status(it) }

    // endregion --------------------------------------------------------------

    // region ---- Individual checks ------------------------------------------

    private fun isRuntimeGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED

    private fun areNotificationsEnabled(): Boolean {
        // Android 13+ has a runtime POST_NOTIFICATIONS permission; earlier builds
        // only have the per-app "are notifications blocked" setting.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            isRuntimeGranted(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            NotificationManagerCompat.from(appContext).areNotificationsEnabled()
        }
    }

    /**
     * Whether the Jarvis accessibility service is switched on in system settings,
     * read from the secure Settings string.
     */
    private fun isAccessibilityServiceEnabled(): Boolean {
        // Builds the flattened form stored in the secure setting: the app's package name, a slash,
        // then the full class name.
        val expected = ComponentName(
            appContext.packageName,
            Constants.ACCESSIBILITY_SERVICE_CLASS
        ).flattenToString()

        // The setting is null when no accessibility service has been switched on, which counts as
        // not granted.
        val enabledServices = Settings.Secure.getString(
            appContext.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false

        // The setting is a colon-separated list of flattened names, and the comparison ignores
        // case, so an entry that differs from expected only in letter case still counts as
        // enabled.
        val splitter = TextUtils.SimpleStringSplitter(':').apply { setString(enabledServices) }
        return splitter.any { it.equals(expected, ignoreCase = true) }
    }

    private fun isNotificationListenerEnabled(): Boolean {
        // Kept as a ComponentName rather than a string, because entries are compared only after
        // being parsed below.
        val expected = ComponentName(
            appContext.packageName,
            Constants.NOTIFICATION_LISTENER_SERVICE_CLASS
        )
        // The listener setting is read by its literal key, and a null value means no listener is
        // enabled, so the check returns false.
        val enabled = Settings.Secure.getString(
            appContext.contentResolver,
            "enabled_notification_listeners"
        ) ?: return false
        // Each entry is parsed back into a ComponentName, so a short form such as "pkg/.Class"
        // still matches, while an entry that fails to parse becomes null and never matches; unlike
        // the accessibility check, this comparison is case-sensitive.
        return enabled.split(":").any { ComponentName.unflattenFromString(it) == expected }
    }

    private fun isIgnoringBatteryOptimizations(): Boolean {
        val pm = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(appContext.packageName)
    }

    // endregion --------------------------------------------------------------

    // region ---- Settings intents -------------------------------------------

    /**
     * The Settings screen to open so the user can grant [permission].
     *
     * Runtime permissions ([JarvisPermission.Microphone], [JarvisPermission.Notifications])
     * return null because they're not granted from a settings page.
     */
    fun settingsIntentFor(permission: JarvisPermission): Intent? = when (permission) {
        // For these the when yields null, so the safe call below skips addFlags and the caller
        // receives null.
        JarvisPermission.Microphone, JarvisPermission.Notifications -> null
        JarvisPermission.Accessibility -> Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        JarvisPermission.NotificationAccess -> Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
        // The package URI makes Settings open this app's own entry instead of the full list.
        JarvisPermission.Overlay -> Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${appContext.packageName}")
        )
        // Uses the same package URI, so the system asks about exempting this app directly rather
        // than showing a list.
        JarvisPermission.BatteryOptimization -> Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${appContext.packageName}")
        )
    }?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** The app details page in system settings. */
    fun appDetailsIntent(): Intent = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:${appContext.packageName}")
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    // endregion --------------------------------------------------------------
}
