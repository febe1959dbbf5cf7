package com.selradex.app.data

/** One app's DNS activity, with the hosts it asked for. */
data class AppStat(
    val uid: Int,
    val packageName: String?,
    val label: String,
    val total: Int,
    val blocked: Int,
    val lastSeen: Long,
    val domainCount: Int,
    val domainList: List<AppDomain>,
)

/** A host one app asked for, with its query count. */
data class AppDomain(val host: String, val count: Int)
