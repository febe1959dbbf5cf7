/*
 * Sets up process-wide state when the application starts. It launches Engine's ticker on a
 * long-lived scope, seeds bundled default rules once, copies the user's rules and switches from
 * Prefs into BlocklistManager, then reapplies noise settings and schedules the advertising-ID
 * reminder. The blocklist is published to Engine in stages: a loading placeholder, then the cached
 * list if one loads, then the result of a network refresh. The UI also calls refreshBlocklist,
 * which marks the current info as loading and then either replaces it with the fresh counts or
 * just clears the loading flag when the refresh fails.
 */
package com.selradex.app

import android.app.Application
import com.selradex.app.data.AdId
import com.selradex.app.data.BlocklistInfo
import com.selradex.app.data.BlocklistManager
import com.selradex.app.data.Engine
import com.selradex.app.data.NoiseEngine
import com.selradex.app.data.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MegaDApp : Application() {

    /** Process-lifetime scope, not tied to any Activity. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        Engine.startTicker(appScope)

        val prefs = Prefs(this)
        // Seeding runs before the setters below, so on first launch the bundled defaults are
        // already part of userBlocked and userRegex when they reach BlocklistManager.
        seedDefaultsIfNeeded(prefs)
        // Hydrate the match object's user rules + feature switches before anything queries
        BlocklistManager.setUserBlocked(prefs.userBlocked)
        BlocklistManager.setUserAllowed(prefs.userAllowed)
        BlocklistManager.setRegexRules(prefs.userRegex)
        BlocklistManager.setConsentEnabled(prefs.blockConsent)
        BlocklistManager.setAdsEnabled(prefs.blockAds)
        // Re-apply noise preferences for this process
        NoiseEngine.apply(this)
        // Schedule the advertising-ID reset reminder
        AdId.scheduleReminder(this)

        // Runs on Dispatchers.Default, so onCreate returns without waiting for the cache read or
        // the refresh.
        appScope.launch {
            // Instant cold start: serve the cached list immediately when present,
            // then refresh in the background.
            Engine.setBlocklistInfo(BlocklistInfo(
                loading = true, sourceUrl = prefs.blocklistUrl
            ))
            BlocklistManager.loadCache(this@MegaDApp)?.let { cached ->
                Engine.setBlocklistInfo(BlocklistInfo(
                    domainRules = cached.domainRules,
                    substringRules = cached.substringRules,
                    skipped = cached.skipped,
                    lastUpdatedMillis = prefs.lastUpdated,
                    loading = false,
                    sourceUrl = prefs.blocklistUrl
                ))
            }
            refreshBlocklist()
        }
    }

    /** Bundled default rules, seeded once on first launch. */
    private fun seedDefaultsIfNeeded(prefs: Prefs) {
        // The flag is set even when both raw files are empty or unreadable, so seeding is tried
        // only once per install.
        if (prefs.seededDefaults) return
        val domains = readRawLines(R.raw.default_blocked)
        val regex = readRawLines(R.raw.default_regex)
        // Defaults are added to whatever the user already has rather than replacing it.
        if (domains.isNotEmpty()) prefs.userBlocked = prefs.userBlocked + domains
        if (regex.isNotEmpty()) prefs.userRegex = prefs.userRegex + regex
        prefs.seededDefaults = true
    }

    /**
     * Each line is trimmed, blank lines and lines starting with # are dropped, and LinkedHashSet
     * keeps file order while removing repeats; for example "  a.com ", "#x" and "" give just
     * "a.com". Any read failure yields an empty set, which the caller treats as nothing to seed.
     */
    private fun readRawLines(resId: Int): Set<String> = runCatching {
        resources.openRawResource(resId).bufferedReader().useLines { lines ->
            lines.map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") }
                .toCollection(LinkedHashSet())
        }
    }.getOrDefault(emptySet())

    /** Refresh the list in the background and publish the result to the engine. */
    fun refreshBlocklist() {
        val prefs = Prefs(this)
        appScope.launch {
            Engine.setBlocklistInfo(Engine.blocklist.value.copy(loading = true))
            val result = runCatching {
                // An exception thrown by refresh becomes null here and takes the same path as a
                // missing result.
                BlocklistManager.refresh(this@MegaDApp, prefs.blocklistUrl)
            }.getOrNull()
            if (result != null) {
                // The timestamp is written only on success, so a failed refresh keeps the previous
                // time.
                prefs.lastUpdated = System.currentTimeMillis()
                Engine.setBlocklistInfo(BlocklistInfo(
                    domainRules = result.domainRules,
                    substringRules = result.substringRules,
                    skipped = result.skipped,
                    lastUpdatedMillis = prefs.lastUpdated,
                    loading = false,
                    sourceUrl = prefs.blocklistUrl
                ))
            } else {
                // copy keeps the last published rules, so after a failure the cached or earlier
                // list stays visible with only the loading flag cleared.
                Engine.setBlocklistInfo(Engine.blocklist.value.copy(loading = false))
            }
        }
    }
}
