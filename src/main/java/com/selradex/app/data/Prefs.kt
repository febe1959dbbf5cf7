package com.selradex.app.data

import android.content.Context

/** The app's settings, kept in one SharedPreferences file. */
class Prefs(context: Context) {

    private val sp = context.getSharedPreferences("selradex", Context.MODE_PRIVATE)

    /** The user's intent: true while filtering is switched on, so relaunch and boot restore it. */
    var vpnEnabled: Boolean
        get() = sp.getBoolean("vpn_enabled", false)
        set(value) = sp.edit().putBoolean("vpn_enabled", value).apply()

    var userBlocked: Set<String>
        get() = sp.getStringSet("user_blocked", null)?.toSet() ?: emptySet()
        set(value) = sp.edit().putStringSet("user_blocked", HashSet(value)).apply()

    var userAllowed: Set<String>
        get() = sp.getStringSet("user_allowed", null)?.toSet() ?: emptySet()
        set(value) = sp.edit().putStringSet("user_allowed", HashSet(value)).apply()

    var userRegex: Set<String>
        get() = sp.getStringSet("user_regex", null)?.toSet() ?: emptySet()
        set(value) = sp.edit().putStringSet("user_regex", HashSet(value)).apply()

    var blockConsent: Boolean
        get() = sp.getBoolean("block_consent", true)
        set(value) = sp.edit().putBoolean("block_consent", value).apply()

    var blockAds: Boolean
        get() = sp.getBoolean("block_ads", true)
        set(value) = sp.edit().putBoolean("block_ads", value).apply()

    /** True once the bundled default rules have been added. */
    var seededDefaults: Boolean
        get() = sp.getBoolean("seeded_defaults", false)
        set(value) = sp.edit().putBoolean("seeded_defaults", value).apply()

    var blocklistUrl: String
        get() = sp.getString("blocklist_url", null) ?: BlocklistManager.DEFAULT_URL
        set(value) = sp.edit().putString("blocklist_url", value).apply()

    /** Time of the last successful blocklist download, 0 before the first. */
    var lastUpdated: Long
        get() = sp.getLong("last_updated", 0L)
        set(value) = sp.edit().putLong("last_updated", value).apply()

    /** True: forward to the detected system DNS; false: to [upstreamDns]. */
    var dnsAuto: Boolean
        get() = sp.getBoolean("dns_auto", true)
        set(value) = sp.edit().putBoolean("dns_auto", value).apply()

    var upstreamDns: String
        get() = sp.getString("upstream_dns", null) ?: "1.1.1.1"
        set(value) = sp.edit().putString("upstream_dns", value).apply()

    /** Decoy lookups sent so far. */
    var noiseCount: Long
        get() = sp.getLong("noise_count", 0L)
        set(value) = sp.edit().putLong("noise_count", value).apply()

    /** Automatic noise bursts on or off. */
    var noiseAuto: Boolean
        get() = sp.getBoolean("noise_auto", false)
        set(value) = sp.edit().putBoolean("noise_auto", value).apply()
}
