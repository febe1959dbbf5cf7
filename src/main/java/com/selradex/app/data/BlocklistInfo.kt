package com.selradex.app.data

/** What the UI shows of the downloaded blocklist. */
data class BlocklistInfo(
    val domainRules: Int = 0,
    val substringRules: Int = 0,
    val skipped: Int = 0,
    val lastUpdatedMillis: Long = 0L,
    val loading: Boolean = false,
    val sourceUrl: String = "",
)
