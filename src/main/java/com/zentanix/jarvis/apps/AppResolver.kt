/*
 * Matches a spoken or typed app name against the device's launcher activities. installedApps loads
 * the list once and reuses it until invalidate clears it. resolve and candidates both read that
 * shared list. resolve tries an exact normalized label first, then falls back to token scoring.
 */
package com.zentanix.jarvis.apps

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

/**
 * Resolves a spoken/typed app name ("open watson") to a launchable package.
 *
 * Only activities that handle ACTION_MAIN + CATEGORY_LAUNCHER are considered.
 */
class AppResolver(private val context: Context) {

    /**
     * Volatile makes a loaded list visible across threads, but two concurrent misses can each run
     * load; the last write is kept.
     */
    @Volatile
    private var cache: List<InstalledApp>? = null

    fun installedApps(): List<InstalledApp> {
        cache?.let { return it }
        val loaded = load()
        cache = loaded
        return loaded
    }

    /**
     * The next installedApps call rebuilds the list from PackageManager.
     */
    fun invalidate() { cache = null }

    private fun load(): List<InstalledApp> {
        val pm = context.packageManager
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // API 33 and later use the ResolveInfoFlags overload; older versions use the int-flags
        // overload.
        val resolved = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.queryIntentActivities(launcher, PackageManager.ResolveInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            pm.queryIntentActivities(launcher, 0)
        }
        // A package with several launcher activities keeps only its first label, and sorting
        // ignores case.
        return resolved
            .map { InstalledApp(it.loadLabel(pm).toString(), it.activityInfo.packageName) }
            .distinctBy { it.packageName }
            .sortedBy { it.label.lowercase() }
    }

    /**
     * Resolve a spoken name to a package.
     * Strategy: exact normalized label match, then token-overlap scoring.
     */
    fun resolve(query: String): InstalledApp? {
        val apps = installedApps()
        val q = normalize(query)
        // A query like "!!!" normalizes to empty, so nothing matches.
        if (q.isBlank()) return null

        // 1) Exact match on normalized label.
        apps.firstOrNull { normalize(it.label) == q }?.let { return it }

        // 2) Token overlap: score each app by how many query tokens appear
        //    in its label or package name, and pick the highest positive score.
        val qTokens = q.split(" ").filter { it.length >= 2 }
        // For a query like "a", no token reaches two characters.
        if (qTokens.isEmpty()) return null

        // maxByOrNull keeps the first of equal scores, so the alphabetically earlier label wins
        // ties.
        return apps
            .map { app -> app to score(app, q, qTokens) }
            .filter { it.second > 0.0 }
            .maxByOrNull { it.second }
            ?.first
    }

    private fun score(app: InstalledApp, q: String, qTokens: List<String>): Double {
        val label = normalize(app.label)
        val pkg = normalize(app.packageName)
        var s = 0.0
        for (t in qTokens) {
            if (label.contains(t)) s += 1.0
            else if (pkg.contains(t)) s += 0.9
        }
        // For query "my app" against label "my app pro" and package "com.x.myapp", the score is
        // 1+1+1.5+1 = 4.5.
        if (label.startsWith(q)) s += 1.5
        else if (label.contains(q)) s += 0.8
        // Bonus when the package name ends with the query (spaces removed).
        if (pkg.endsWith("." + q.replace(" ", ""))) s += 1.0
        return s
    }

    /** Apps whose normalized label contains the normalized query. */
    fun candidates(query: String): List<InstalledApp> {
        // A blank query matches every app, because contains("") is true.
        val q = normalize(query)
        return installedApps()
            .filter { normalize(it.label).contains(q) }
    }

    /**
     * Dots survive so package segments stay intact; non-ASCII letters are stripped.
     */
    private fun normalize(s: String): String =
        s.lowercase().trim()
            .replace(Regex("[^a-z0-9. ]"), "")
            .replace(Regex("\\s+"), " ")
}
