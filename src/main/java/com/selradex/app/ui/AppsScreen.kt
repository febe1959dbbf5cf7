/*
 * Renders the list of apps that have DNS activity, each with a collapsible list of its domains,
 * plus a search field that filters and expands those lists. AppsScreen takes a snapshot from
 * Engine on each tick, filters it by the query and hands each domain to DomainRow. DomainRow reads
 * block state from BlocklistManager and changes it through Rules. The blockVersion counter is
 * shared by all rows, so a toggle in any row makes every row look up its state again.
 */
package com.selradex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selradex.app.data.AppDomain
import com.selradex.app.data.BlocklistManager
import com.selradex.app.data.Engine
import com.selradex.app.ui.theme.Coral as coral
import com.selradex.app.ui.theme.Outline as outline
import com.selradex.app.ui.theme.Teal as teal
import com.selradex.app.ui.theme.TextHi as textHi
import com.selradex.app.ui.theme.TextLo as textLo
import com.selradex.app.ui.theme.Violet as violet

@Composable
fun AppsScreen(tick: Long) {
    // The snapshot is retaken only when tick changes, so typing a query filters the same snapshot
    // instead of calling Engine again.
    val apps = remember(tick) { Engine.snapshotApps() }   // apps with DNS activity only
    var query by remember { mutableStateOf("") }
    // Bumped when domain state changes so rows re-query their block state.
    var blockVersion by remember { mutableIntStateOf(0) }

    // Only the query is trimmed and lowercased, so " Ads " becomes "ads" before it is matched
    // against hosts.
    val q = query.trim().lowercase()
    // With a query, pair each app with its matching domains;
    // without one, pair each app with all of its domains.
    val shown = remember(apps, q) {
        // For example, with the query "ads", an app with hosts x.ads.net and y.com is paired with
        // [x.ads.net], and an app with no matching host is dropped.
        if (q.isEmpty()) apps.map { it to it.domainList }
        else apps.mapNotNull { a ->
            val hits = a.domainList.filter { it.host.contains(q) }
            if (hits.isEmpty()) null else a to hits
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 18.dp)
            .padding(top = 26.dp)
    ) {
        Text("Apps", color = textHi, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(4.dp))
        // The count shows the query as typed, while matching uses the trimmed form q.
        Text(
            text = if (q.isEmpty()) "${apps.size} apps with DNS activity · sorted by name"
                   else "${shown.size} apps match \"$query\"",
            color = textLo,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(12.dp))
        // Search field
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            singleLine = true,
            placeholder = { Text("Search apps and domains") },
            leadingIcon = {
                Icon(Icons.Filled.Search, contentDescription = null, tint = textLo)
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textHi,
                unfocusedTextColor = textHi,
                cursorColor = violet,
                focusedBorderColor = violet,
                unfocusedBorderColor = textLo.copy(alpha = 0.3f)
            ),
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(Modifier.height(14.dp))

        // An empty shown list has two causes: no apps at all, or every app filtered out by the
        // query.
        if (shown.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    if (apps.isEmpty()) "No activity yet" else "No domains match",
                    color = textLo
                )
            }
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keying by uid keeps each row's remembered manuallyOpen with its app when the
                // list changes, and uids must be distinct because LazyColumn rejects duplicate
                // keys.
                items(shown, key = { it.first.uid }) { (app, domains) ->
                    var manuallyOpen by remember { mutableStateOf(false) }
                    // Searching forces every matching section open; clearing the query falls back
                    // to each section's own manuallyOpen flag.
                    val force = q.isNotEmpty()   // expand only while searching
                    // Collapsible section: tap the header to expand / collapse its domains.
                    Column {
                        // While searching, domains holds only the matches, so this count is the
                        // number of matching hosts, not the app's total.
                        Text(
                            "${app.label} · ${domains.size} domains",
                            color = textHi,
                            style = MaterialTheme.typography.titleSmall,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { manuallyOpen = !manuallyOpen }
                        )
                        if (force || manuallyOpen) {
                            // Every row gets the same counter and the same increment, so toggling
                            // one domain also refreshes the state of its siblings.
                            domains.forEach { domain ->
                                DomainRow(domain, blockVersion) { blockVersion++ }
                            }
                        }
                    }
                }
            }
        }
    }
}

// One domain row: a state dot, the host with its status line, and a block switch.
@Composable
private fun DomainRow(domain: AppDomain, blockVersion: Int, onToggled: () -> Unit) {
    // Read during composition because the Switch callback runs later, outside composition, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    // blockVersion is a cache-bust: changing it makes remember() re-run these lookups,
    // so the dot and toggle reflect a fresh state after a tick or a toggle bump.
    val allowed = remember(domain.host, blockVersion) { BlocklistManager.isUserAllowed(domain.host) }
    val userBlocked = remember(domain.host, blockVersion) { BlocklistManager.isUserBlocked(domain.host) }
    // A non-null result from isBlocked counts as blocked, whether it comes from a user entry or a
    // rule.
    val effectivelyBlocked = remember(domain.host, blockVersion) { BlocklistManager.isBlocked(domain.host) != null }

    // The toggle means "blocked", so it's driven directly by effectivelyBlocked.
    val stateColor = when {
        effectivelyBlocked -> coral
        else -> teal
    }

    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical=4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 6dp box with 3dp corners is clipped to a circle.
        Box(
            Modifier
                .size(6.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(stateColor)
        )
        Spacer(Modifier.size(8.dp))
        // Weight 1f gives the text all the width left over, which pushes the switch to the end and
        // lets a long host ellipsize.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                domain.host,
                color = if (effectivelyBlocked) coral else textHi,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium
            )
            // The checks run in order: a block by the user is reported before a block by a rule,
            // and "allowed by you" shows only when the domain is not effectively blocked.
            val statusLabel = when {
                effectivelyBlocked && userBlocked -> "blocked by you · ${domain.count} queries"
                effectivelyBlocked                -> "blocked by rule · ${domain.count} queries"
                allowed           -> "allowed by you · ${domain.count} queries"
                else              -> "${domain.count} queries"
            }
            Text(
                statusLabel,
                color = textLo,
                style = MaterialTheme.typography.labelSmall
            )
        }
        Spacer(Modifier.size(8.dp))
        // The callback ignores the new checked value and decides from effectivelyBlocked, so a
        // blocked domain is always sent to Rules.allow and an unblocked one to Rules.block.
        Switch(
            // effectivelyBlocked only — a domain reads "on" whether blocked by the user
            // or by a rule.
            checked = effectivelyBlocked,
            onCheckedChange = {
                if (effectivelyBlocked) Rules.allow(context, domain.host)
                else Rules.block(context, domain.host)
                // Bump the version so the dot and toggle re-read and recolor now,
                // instead of waiting for the next activity tick.
                onToggled()
            },
            colors = SwitchDefaults.colors(
                checkedThumbColor = coral,
                checkedTrackColor = coral.copy(alpha = 0.4f),
                uncheckedThumbColor = textLo,
                uncheckedTrackColor = outline
            ),
        )
    }
}
