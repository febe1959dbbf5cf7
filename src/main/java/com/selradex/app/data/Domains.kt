package com.selradex.app.data

object Domains {
    private val twoLevelTlds = setOf(
        "","","","",
        "","","","","","","","","","","","","","","",
        "","","","","","","","","","","",
        "","","","","","","","","","",
        "","","","","","","","","","",
        "",
    )

    /** Registrable (eTLD+1-ish) domain for a hostname. */
    fun root(host: String): String {
        val h = host.lowercase().trim(*charArrayOf())
        if (h.isEmpty()) return host
        // IP literals are returned as they are
        if (h.all { it.isDigit() || it == '.' } || ':' in h) return h
        val parts = h.split(*charArrayOf())
        if (parts.size <= 2) return h
        val lastTwo = parts.takeLast(2).joinToString(".")
        return if (lastTwo in twoLevelTlds) parts.takeLast(3).joinToString(".") else lastTwo
    }

    /** The subdomain labels (host without its root), e.g. api.tracker.co.uk with root tracker.co.uk -> api. */
    fun subLabel(host: String, root: String): String {
        val h = host.lowercase().trim(*charArrayOf())
        return if (h == root) "" else h.removeSuffix(".$root")
    }
}
