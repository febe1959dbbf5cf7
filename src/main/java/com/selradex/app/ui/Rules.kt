package com.selradex.app.ui

import android.content.Context
import com.selradex.app.data.BlocklistManager
import com.selradex.app.data.Prefs

/**
 * Per-host override rules.
 *
 * Overrides update BlocklistManager in memory first, then persist through
 * Prefs. Blocking or allowing a host also removes it from the opposite
 * override set.
 */
object Rules {

    /** Sets the "block" verdict for host. */
    fun block(context: Context, host: String) {
        val h = host.trim().lowercase().removeSuffix(".")
        if (h.isEmpty()) return
        BlocklistManager.removeUserAllow(h)
        BlocklistManager.addUserBlock(h)
        save(context)
    }

    /** Sets the "allow" verdict for host. */
    fun allow(context: Context, host: String) {
        val h = host.trim().lowercase().removeSuffix(".")
        if (h.isEmpty()) return
        BlocklistManager.removeUserBlock(h)
        BlocklistManager.addUserAllow(h)
        save(context)
    }

    /** Removes any override for host. */
    fun reset(context: Context, host: String) {
        val h = host.trim().lowercase().removeSuffix(".")
        BlocklistManager.removeUserBlock(h)
        BlocklistManager.removeUserAllow(h)
        save(context)
    }

    /** Adds a regex block rule. Returns true if accepted. */
    fun blockRegex(context: Context, pattern: String): Boolean {
        val ok = BlocklistManager.addRegexRule(pattern)
        if (ok) saveRegex(context)
        return ok
    }

    fun removeRegex(context: Context, pattern: String) {
        BlocklistManager.removeRegexRule(pattern)
        saveRegex(context)
    }

    private fun save(context: Context) {
        val prefs = Prefs(context)
        prefs.userBlocked = BlocklistManager.userBlockedSnapshot()
        prefs.userAllowed = BlocklistManager.userAllowedSnapshot()
    }

    private fun saveRegex(context: Context) {
        Prefs(context).userRegex = BlocklistManager.regexSnapshot()
    }
}
