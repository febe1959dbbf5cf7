/*
 * Collects recorded host queries into a newest-first log capped at 400 entries, plus per-uid and
 * per-host tallies, all guarded by one lock. record changes that state under the lock and sets a
 * volatile dirty flag. The loop started by startTicker checks the flag every 300 ms and bumps
 * tick, so collectors of tick rebuild from the snapshot methods, which copy state under the same
 * lock. clear resets the tallies and bumps tick at once, and the running, blocklist and upstream
 * flows simply hold whatever their setters last stored.
 */
package com.selradex.app.data

import java.util.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Shared event sink for recorded queries.
 * Keeps an in-memory ring buffer of recent queries plus running aggregates.
 */
object Engine {

    private const val MAX_LOG = 400

    private val lock = Any()
    private val log = ArrayDeque<QueryEvent>()
    private val apps = HashMap<Int, MutableAppStat>()
    private val domains = HashMap<String, MutableDomain>()
    /**
     * clear never resets this, so event ids stay unique across clears.
     */
    private var nextId = 1L
    private var total = 0
    private var blocked = 0
    /**
     * Volatile because record writes it under the lock, but the ticker coroutine reads and resets
     * it without the lock.
     */
    @Volatile private var dirty = false

    // Cheap revision counter the UI collects to know when to rebuild.
    private val _tick = MutableStateFlow(0L)
    val tick: StateFlow<Long> = _tick.asStateFlow()

    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running.asStateFlow()

    private val _blocklist = MutableStateFlow(BlocklistInfo())
    val blocklist: StateFlow<BlocklistInfo> = _blocklist.asStateFlow()

    private val _upstream = MutableStateFlow("")
    val upstream: StateFlow<String> = _upstream.asStateFlow()

    fun setUpstream(value: String) { _upstream.value = value }

    fun setRunning(value: Boolean) { _running.value = value }

    fun setBlocklistInfo(info: BlocklistInfo) { _blocklist.value = info }

    /** Records one query into the log and the per-app and per-domain aggregates. */
    fun record(host: String, type: String, uid: Int, packageName: String?, appLabel: String, isBlocked: Boolean, rule: String?) {
        synchronized(lock) {
            val ev = QueryEvent(
                id = nextId++,
                timestamp = System.currentTimeMillis(),
                host = host,
                type = type,
                uid = uid,
                packageName = packageName,
                appLabel = appLabel,
                blocked = isBlocked,
                rule = rule
            )
            log.addFirst(ev)
            // Events are added at the head and trimmed from the tail, so the 401st event evicts
            // the oldest one. The totals and aggregates are not reduced on eviction, so they cover
            // every query since the last clear, not just the logged ones.
            while (log.size > MAX_LOG) log.removeLast()

            total++
            if (isBlocked) blocked++

            val stat = apps.getOrPut(uid) { MutableAppStat(uid, packageName, appLabel) }
            stat.total++
            if (isBlocked) stat.blocked++
            stat.domains[host] = (stat.domains[host] ?: 0) + 1
            stat.lastSeen = ev.timestamp

            // The root is computed only when a host is first seen.
            val d = domains.getOrPut(host) { MutableDomain(host, Domains.root(host)) }
            d.count++
            d.blocked = isBlocked      // a domain stays classified by its latest query
            d.rule = rule
            d.type = type
            d.lastSeen = ev.timestamp

            dirty = true
        }
        // The UI tick is not bumped per query; startTicker merges updates on a timer.
    }

    /**
     * The third value is derived: for example, 10 total with 3 blocked gives 7.
     */
    fun counters(): Counters = synchronized(lock) { Counters(total, blocked, total - blocked) }

    fun snapshotLog(): List<QueryEvent> = synchronized(lock) { log.toList() }

    /** Per-app aggregates with their full domain set, sorted by label. */
    fun snapshotApps(): List<AppStat> = synchronized(lock) {
        // Lowercasing the label makes the sort order case-insensitive.
        apps.values.map { it.freeze() }.sortedBy { it.label.lowercase() }
    }

    fun snapshotDomains(): List<DomainEntry> = synchronized(lock) {
        domains.values.map { it.freeze() }
    }

    fun clear() {
        synchronized(lock) {
            log.clear(); apps.clear(); domains.clear()
            total = 0; blocked = 0; dirty = true
        }
        // The tick is bumped right away instead of waiting up to 300 ms. Because dirty is also
        // set, the ticker bumps it once more.
        _tick.value = _tick.value + 1
    }

    /** Throttles UI refreshes: bumps the tick at most every 300 ms when something changed. */
    fun startTicker(scope: CoroutineScope) {
        scope.launch {
            while (isActive) {
                delay(300)
                if (dirty) {
                    // The flag is reset before the bump, so a record that lands after this point
                    // sets it again and is picked up on the next cycle.
                    dirty = false
                    _tick.value = _tick.value + 1
                }
            }
        }
    }

    private class MutableAppStat(
        val uid: Int,
        val packageName: String?,
        var label: String,
    ) {
        var total = 0
        var blocked = 0
        var lastSeen = 0L
        val domains = HashMap<String, Int>()

        /**
         * The domain count is the number of distinct hosts this uid queried, and the list is
         * sorted by host.
         */
        fun freeze() = AppStat(
            uid, packageName, label, total, blocked, lastSeen, domains.size,
            domains.map { AppDomain(it.key, it.value) }.sortedBy { it.host }
        )
    }

    private class MutableDomain(val host: String, val root: String) {
        var count = 0
        var blocked = false
        var rule: String? = null
        var type = ""
        var lastSeen = 0L

        fun freeze() = DomainEntry(host, root, count, blocked, rule, type, lastSeen)
    }
}
