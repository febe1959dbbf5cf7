/*
 * Holds one recorded query: its time, host and type, source app, and whether blocked.
 */
package com.selradex.app.data

/**
 * As a data class, equality and hashing compare all nine fields, including id.
 */
data class QueryEvent(
    val id: Long,
    val timestamp: Long,
    val host: String,
    val type: String,
    val uid: Int,
    val packageName: String?,
    val appLabel: String,
    val blocked: Boolean,
    val rule: String? // why blocked, if known
)
