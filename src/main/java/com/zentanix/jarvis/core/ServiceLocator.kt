/*
 * Holds process-wide singletons, all built from one application context. init must run before any
 * property is first read, because every lazy initializer reads appContext, and reading it unset
 * throws UninitializedPropertyAccessException. Each instance is created once, on first access.
 */
package com.zentanix.jarvis.core

import android.content.Context
import com.zentanix.jarvis.apps.AppResolver
import com.zentanix.jarvis.automation.JarvisActionExecutor
import com.zentanix.jarvis.data.history.HistoryRepository
import com.zentanix.jarvis.data.history.JarvisDatabase
import com.zentanix.jarvis.data.settings.SettingsRepository
import com.zentanix.jarvis.observation.ObservationEngine
import com.zentanix.jarvis.permissions.PermissionManager
import com.zentanix.jarvis.security.SecureStorage

/**
 * Lightweight hand-rolled dependency injection. Repositories are created lazily.
 */
object ServiceLocator {

    private lateinit var appContext: Context

    fun init(context: Context) {
        // Keeps the application context rather than the caller's, so the long-lived singletons do
        // not hold a shorter-lived context.
        appContext = context.applicationContext
    }

    val settings: SettingsRepository by lazy { SettingsRepository(appContext) }

    val permissions: PermissionManager by lazy { PermissionManager(appContext) }

    val secureStorage: SecureStorage by lazy { SecureStorage(appContext) }

    val appResolver: AppResolver by lazy { AppResolver(appContext) }

    val observation: ObservationEngine by lazy { ObservationEngine() }

    /**
     * Takes the shared observation and appResolver instances, so its first access also creates
     * those two if they do not exist yet.
     */
    val actionExecutor: JarvisActionExecutor by lazy {
        JarvisActionExecutor(appContext, observation, appResolver)
    }

    val database: JarvisDatabase by lazy { JarvisDatabase.build(appContext) }

    /**
     * Its first access opens the database through database and then wraps that database's DAO.
     */
    val history: HistoryRepository by lazy { HistoryRepository(database.commandDao()) }
}
