/*
 * Shows the domains seen so far, grouped by root domain, with filter chips and controls to block
 * or allow each root or host. LogScreen takes a snapshot from Engine whenever tick, filter or
 * blockVersion changes, filters it by the current BlocklistManager verdict, groups it by root and
 * sorts it newest first. Each RootCard has a root-level switch and an expandable list of SubRows.
 * Both call Rules.allow or Rules.block and then onChanged, which increments blockVersion so the
 * groups and every cached block lookup below are recomputed.
 */
package com.selradex.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selradex.app.data.BlocklistManager
import com.selradex.app.data.DomainEntry
import com.selradex.app.data.Domains
import com.selradex.app.data.Engine
import com.selradex.app.ui.theme.Coral
import com.selradex.app.ui.theme.Outline
import com.selradex.app.ui.theme.Surface2
import com.selradex.app.ui.theme.Teal
import com.selradex.app.ui.theme.TextHi
import com.selradex.app.ui.theme.TextLo
import com.selradex.app.ui.theme.Violet

/** Entries sharing a root domain, with the query total, the verdict
 * tallies and the last time any of them was seen. */
private data class RootGroup(
    val root: String,
    val entries: List<DomainEntry>,
    val total: Int,
    val blockedCount: Int,
    val allowedCount: Int,
    val lastSeen: Long
)

/**
 * Asks BlocklistManager on each call instead of reading a stored verdict, so a host counts as
 * blocked whenever isBlocked returns non-null; grouping calls this up to three times per entry.
 */
private fun isLiveBlocked(host: String): Boolean = BlocklistManager.isBlocked(host) != null

@Composable
fun LogScreen(tick: Long) {
    var filter by remember { mutableIntStateOf(0) } // 0 All,1 Allowed,2 Blocked
    // Used only as a remember key: the block lookups here and in the cards and rows sit inside
    // remember blocks, so they rerun only when this counter changes.
    var blockVersion by remember { mutableIntStateOf(0) }
    // A missing key means collapsed. The map lives here rather than in RootCard, so expansion
    // survives a card leaving composition when it scrolls off.
    val expandedRoots = remember { mutableStateMapOf<String, Boolean>() }

    // Rebuilt only when one of the three keys changes; between changes the same snapshot is shown
    // even if Engine has newer data.
    val groups = remember(tick, filter, blockVersion) {
        val all = Engine.snapshotDomains().filter {
            when (filter) {
                // The filter uses the live verdict, so after a toggle and the blockVersion bump a
                // host moves between the Allowed and Blocked lists.
                1 -> !isLiveBlocked(it.host)
                2 -> isLiveBlocked(it.host)
                else -> true
            }
        }
        // Example: a.ex.com (count 3, lastSeen 100) and b.ex.com (count 2, lastSeen 250), both
        // with root ex.com, give one group with total 5 and lastSeen 250, entries ordered b then
        // a. groupBy yields only non-empty lists, so maxOf always has a value. Under the Blocked
        // filter allowedCount is 0.
        all.groupBy { it.root }.map { (root, list) ->
            RootGroup(
                root = root,
                entries = list.sortedByDescending { it.lastSeen },
                total = list.sumOf { it.count },
                blockedCount = list.count { isLiveBlocked(it.host) },
                allowedCount = list.count { !isLiveBlocked(it.host) },
                lastSeen = list.maxOf { it.lastSeen }
            )
        }.sortedByDescending { it.lastSeen }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp)
            .padding(top = 22.dp)
    ) {
        Text("Activity", style = MaterialTheme.typography.headlineSmall, color = TextHi)
        Spacer(Modifier.height(2.dp))
        // The count is of filtered groups, not of every root seen.
        Text(
            "${groups.size} root domains · tap to expand · switch to block",
            style = MaterialTheme.typography.labelSmall, color = TextLo
        )
        Spacer(Modifier.height(12.dp))

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Chip("All", filter == 0, Violet) { filter = 0 }
            Chip("Allowed", filter == 1, Teal) { filter = 1 }
            Chip("Blocked", filter == 2, Coral) { filter = 2 }
        }
        Spacer(Modifier.height(12.dp))

        // Shown both when the snapshot is empty and when the filter excludes everything; the
        // message is the same in both cases.
        if (groups.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No activity yet", color = TextLo)
            }
        } else {
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                contentPadding = PaddingValues(bottom = 16.dp)
            ) {
                // Keys are roots, which are unique after groupBy, so items keep their identity
                // when resorting by lastSeen moves them.
                items(
                    count = groups.size,
                    key = { groups[it].root }
                ) { idx ->
                    val g = groups[idx]
                    val isOpen = expandedRoots[g.root] == true
                    // onToggleOpen flips the isOpen value captured in this composition.
                    RootCard(g, isOpen, blockVersion,
                        onToggleOpen = { expandedRoots[g.root] = !isOpen },
                        onChanged = { blockVersion++ })
                }
            }
        }
    }
}

/**
 * Card for one root group: a header row with an accent icon, name and subtitle, a root block
 * switch and a chevron, plus an animated list of SubRows. Its block state comes from
 * BlocklistManager, cached per root and blockVersion.
 */
@Composable
private fun RootCard(
    g: RootGroup, open: Boolean, blockVersion: Int,
    onToggleOpen: () -> Unit,
    onChanged: () -> Unit
) {
    val ctx = LocalContext.current
    val rotation by animateFloatAsState(
        targetValue = if (open) 180f else 0f, label = "rot"
    )

    // A user allow entry for the root wins over any block match in rootBlocked below.
    val rootAllowed = remember(g.root, blockVersion) {
        BlocklistManager.isUserAllowed(g.root)
    }
    // Blocked only if the root is not user-allowed and isBlocked returns non-null.
    val rootBlocked = remember(g.root, blockVersion) {
        !rootAllowed && BlocklistManager.isBlocked(g.root) != null
    }
    // Coral if the root is blocked or if any subdomain in the group was blocked when the groups
    // were built, even when the root itself is not.
    val accent = if (rootBlocked || g.blockedCount > 0) Coral else Teal

    GlassCard(Modifier.fillMaxWidth()) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(38.dp).clip(CircleShape)
                        .background(accent.copy(alpha = 0.14f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Filled.Language, null, tint = accent, modifier = Modifier.size(20.dp))
                }
                Spacer(Modifier.size(12.dp))
                // Only this text column and the chevron toggle expansion; the switch handles its
                // own taps.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clickable(onClick = onToggleOpen)
                ) {
                    Text(g.root, style = MaterialTheme.typography.titleMedium,
                        color = TextHi, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The blocked subtitle drops the query total and shows the subdomain count
                    // only.
                    val sub = if (rootBlocked) "Whole domain blocked · ${g.entries.size} subdomains"
                    else "${g.entries.size} subdomains · ${g.total} queries"
                    Text(sub, style = MaterialTheme.typography.labelSmall,
                        color = if (rootBlocked) Coral else TextLo)
                }
                // The new checked value is ignored: the action is chosen from rootBlocked, so a
                // blocked root is allowed and any other root is blocked. Only the root's own rule
                // is written here.
                Switch(
                    checked = rootBlocked,
                    onCheckedChange = {
                        if (rootBlocked) Rules.allow(ctx, g.root) else Rules.block(ctx, g.root)
                        onChanged()
                    },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Coral,
                        checkedTrackColor = Coral.copy(alpha = 0.4f),
                        uncheckedThumbColor = TextLo,
                        uncheckedTrackColor = Outline
                    )
                )
                Spacer(Modifier.size(4.dp))
                Icon(
                    Icons.Filled.ExpandMore,
                    contentDescription = null,
                    modifier = Modifier
                        .size(22.dp)
                        .rotate(rotation)
                        .clickable(onClick = onToggleOpen),
                    tint = TextLo
                )
            }

            // Expanded subdomain list
            AnimatedVisibility(visible = open) {
                Column(Modifier.padding(top = 10.dp)) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(Outline.copy(alpha = 0.6f))
                    )
                    // Only the first 30 entries are shown, newest first because entries were
                    // sorted by lastSeen; any others are not shown and there is no indicator for
                    // them.
                    g.entries.take(30).forEach { e ->
                        SubRow(e, blockVersion, onChanged)
                    }
                }
            }
        }
    }
}

/**
 * One host line: a status dot, a label from Domains.subLabel, the full host with its last-seen
 * time, the query count, and a pill that toggles the host's rule.
 */
@Composable
private fun SubRow(e: DomainEntry, blockVersion: Int, onChanged: () -> Unit) {
    val ctx = LocalContext.current
    // Unlike RootCard, there is no user-allow check; the verdict is just isBlocked being non-null,
    // cached until blockVersion changes.
    val isBlocked = remember(e.host, blockVersion) { BlocklistManager.isBlocked(e.host) != null }
    val dot = if (isBlocked) Coral else Teal

    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp, horizontal = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(7.dp).clip(CircleShape).background(dot))
        Spacer(Modifier.size(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                Domains.subLabel(e.host, e.root),
                color = TextHi,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            Text(
                "${e.host} · ${formatClock(e.lastSeen)}",
                style = MaterialTheme.typography.labelSmall,
                color = TextLo, maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(Modifier.size(8.dp))
        Text(
            "×${e.count}",
            style = MaterialTheme.typography.labelSmall,
            color = TextLo,
            fontFamily = FontFamily.Monospace
        )
        Spacer(Modifier.size(8.dp))
        // The whole pill is the tap target, and its colour follows the same verdict as the dot.
        Box(
            Modifier
                .clip(RoundedCornerShape(9.dp))
                .background(dot.copy(alpha = 0.16f))
                .clickable {
                    // Chooses the action from the cached isBlocked, then onChanged triggers the
                    // recompute that updates this row.
                    if (isBlocked) Rules.allow(ctx, e.host) else Rules.block(ctx, e.host)
                    onChanged()
                }
                .padding(horizontal = 10.dp, vertical = 5.dp)
        ) {
            Text(
                if (isBlocked) "Blocked" else "OK",
                color = dot,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Filter pill: when selected it gets an accent tint and bold text. Tapping it sets the filter, so
 * tapping the selected chip leaves the filter unchanged rather than clearing it.
 */
@Composable
private fun Chip(label: String, selected: Boolean, accent: Color, onClick: () -> Unit) {
    Box(
        Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(
                if (selected) accent.copy(alpha = 0.16f) else Surface2
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    ) {
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = if (selected) accent else TextLo,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
        )
    }
}
