package com.selradex.app.ui

import com.selradex.app.data.DomainEntry

/** Entries sharing a root domain, with the query total, the verdict
 * tallies and the last time any of them was seen. */
private data class RootGroup(
    val root: String,
    val entries: List<DomainEntry>,
    val total: Int,
    val blockedCount: Int,
    val allowedCount: Int,
    val lastSeen: Long,
)
