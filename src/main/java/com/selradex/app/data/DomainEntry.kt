package com.selradex.app.data

/** A distinct host with its hit count and block state. */
data class DomainEntry(
    val host: String,
    val root: String,
    val count: Int,
    val blocked: Boolean,
    val rule: String?,
    val type: String,
    val lastSeen: Long,
)
