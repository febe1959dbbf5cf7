/*
 * Shows the user's own domain rules (blocked hosts, allowed hosts and regex patterns) read from
 * BlocklistManager, and adds or removes them through Rules. A `version` counter is the only
 * refresh signal. Each successful edit writes through Rules and then increments it, and the three
 * snapshots, cached with remember(version), are read again. RegexCard dry-runs a pattern on a
 * coroutine against the hosts Engine currently knows, and after a successful apply it calls back
 * so the parent bumps the counter. SectionLabel, RuleRow and AddButton are stateless helpers that
 * only draw what callers pass in and forward clicks.
 */
package com.selradex.app.ui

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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selradex.app.data.BlocklistManager
import com.selradex.app.data.Engine
import com.selradex.app.ui.theme.Coral
import com.selradex.app.ui.theme.Teal as Mint
import com.selradex.app.ui.theme.Surface2
import com.selradex.app.ui.theme.TextHi
import com.selradex.app.ui.theme.TextLo
import com.selradex.app.ui.theme.Violet
import com.selradex.app.ui.theme.VioletDeep as VioletB
import kotlinx.coroutines.launch

@Composable
fun ManageDomainsScreen() {
    val context = LocalContext.current
    // Bumped after every rule change. The snapshots below are re-read only when this value
    // changes, so any new write through Rules must also increment it or the lists on screen stay
    // stale.
    var version by remember { mutableIntStateOf(0) }
    var input by remember { mutableStateOf("") }
    // Keyed on version, so recompositions caused by typing in a field reuse the cached list
    // instead of querying BlocklistManager again. The list is sorted so rows appear in
    // alphabetical order.
    val blocked = remember(version) { BlocklistManager.userBlockedSnapshot().sorted() }
    val allowed = remember(version) { BlocklistManager.userAllowedSnapshot().sorted() }
    // Patterns are sorted as plain strings, the same way as the host lists.
    val regexes = remember(version) { BlocklistManager.regexSnapshot().sorted() }

    // Normalises a typed host: trimmed, lower-case, without a trailing dot or a leading "*." (a
    // rule already covers the subdomains).
    fun clean(s: String) = s.trim().lowercase().removeSuffix(".").removePrefix("*.")

    // Only the header sits outside the LazyColumn, so the title stays fixed while the cards and
    // rule rows scroll beneath it.
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 18.dp).padding(top = 26.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Domains", color = TextHi, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(4.dp))
        Text("Your local rules — block or let domains pass", color = TextLo, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(14.dp))

        // Each section below is emitted only when its list is non-empty, so an empty category adds
        // neither a label nor rows.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {

            // ADD A RULE (top)
            item {
                GlassCard(Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text("Add a rule", color = TextHi, style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(2.dp))
                        Text(
                            "Type a domain or *.wildcard, then pick an action",
                            color = TextLo,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        Spacer(Modifier.height(12.dp))
                        OutlinedTextField(
                            value = input,
                            onValueChange = { input = it },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            placeholder = { Text("e.g. tracker.example.com", color = TextLo) },
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = TextHi,
                                unfocusedTextColor = TextHi,
                                focusedBorderColor = Violet,
                                unfocusedBorderColor = TextLo.copy(alpha = 0.3f),
                                cursorColor = Violet,
                            ),
                        )
                        Spacer(Modifier.height(10.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            AddButton(
                                "Block",
                                Icons.Filled.Block,
                                Coral,
                                Modifier.weight(1f),
                            ) {
                                // Example: "  *.Ads.Example.com. " is trimmed, lower-cased, loses
                                // the trailing dot and then the "*." prefix, giving
                                // "ads.example.com". Input of only spaces cleans to "", so nothing
                                // is written and the field keeps its text.
                                val d = clean(input)
                                if (d.isNotEmpty()) {
                                    // The rule is written first, then the field is cleared, then
                                    // version is bumped so the lists re-read the updated
                                    // snapshots. The result of Rules.block is not checked here.
                                    Rules.block(context, d); input = ""; version++
                                }
                            }
                            Spacer(Modifier.size(10.dp))
                            AddButton(
                                "Allow",
                                Icons.Filled.Check,
                                Mint,
                                Modifier.weight(1f),
                            ) {
                                val d = clean(input)
                                if (d.isNotEmpty()) {
                                    // Same sequence as Block, but writes an allow rule for the
                                    // cleaned host.
                                    Rules.allow(context, d); input = ""; version++
                                }
                            }
                        }
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "Allow lets a host through even if a list blocks it.",
                            color = TextLo.copy(alpha = 0.8f),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }

            // REGEX BUILDER: write a pattern, dry-run it, then block matches.
            item { Spacer(Modifier.height(8.dp)); RegexCard { version++ } }

            // REGEX PATTERNS
            if (regexes.isNotEmpty()) {
                item { Spacer(Modifier.height(8.dp)); SectionLabel("Blocked by pattern", regexes.size, VioletB) }
                // Keys carry a per-list prefix ("r_", "a_", "b_") because LazyColumn needs keys
                // that are unique across all items, and one string could appear in more than one
                // list.
                items(regexes, key = { "r_$it" }) { pattern ->
                    RuleRow(pattern, VioletB, Icons.Filled.Tag) {
                        // Removes the pattern by its exact text as listed, then bumps version so
                        // the row disappears.
                        Rules.removeRegex(context, pattern); version++
                    }
                }
            }

            // DOMAIN LISTS
            if (allowed.isNotEmpty()) {
                item { Spacer(Modifier.height(8.dp)); SectionLabel("Allowed domains", allowed.size, Mint) }
                items(allowed, key = { "a_$it" }) { host ->
                    RuleRow(host, Mint, Icons.Filled.Check) {
                        // Both the allowed and the blocked rows remove through Rules.reset with
                        // the host string. The list a row sits in does not change which call is
                        // made.
                        Rules.reset(context, host); version++
                    }
                }
            }

            // Unlike the other two section labels, this one has no extra 8.dp spacer above it.
            if (blocked.isNotEmpty()) {
                item {
                    SectionLabel("Blocked domains", blocked.size, Coral)
                }
                items(blocked, key = { "b_$it" }) { host ->
                    RuleRow(host, Coral, Icons.Filled.Block) {
                        Rules.reset(context, host); version++
                    }
                }
            }

            // The placeholder appears only when all three lists are empty at once.
            if (blocked.isEmpty() && allowed.isEmpty() && regexes.isEmpty()) {
                item { Text("No rules yet", color = TextLo, style = MaterialTheme.typography.bodyMedium) }
            }

            // Trailing space so the last row can scroll clear of the bottom edge.
            item { Spacer(Modifier.height(20.dp)) }
        }
    }
}

/** Builds a regex rule: preview how many known domains it would match, then apply. */
@Composable
private fun RegexCard(onApplied: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var pattern by remember { mutableStateOf("") }
    // Null means nothing to show. It is cleared on every edit of the field and after a successful
    // apply.
    var preview by remember { mutableStateOf<BlocklistManager.RegexPreview?>(null) }
    // Guards against starting a second preview while one is running, and drives the button label
    // and the hiding of results.
    var computing by remember { mutableStateOf(false) }

    GlassCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Block by regular expression", color = TextHi, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            Text(
                "Blocks any domain whose name matches the pattern. Preview the matches before applying.",
                color = TextLo,
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.height(12.dp))
            // Any edit drops the current preview, so the apply button, which exists only inside a
            // preview, cannot act on a result computed for different text.
            OutlinedTextField(
                value = pattern,
                onValueChange = { pattern = it; preview = null },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
                placeholder = { Text("e.g. ad[s0-9]*\\.example\\.com", color = TextLo) },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = TextHi,
                    unfocusedTextColor = TextHi,
                    focusedBorderColor = Violet,
                    unfocusedBorderColor = TextLo.copy(alpha = 0.3f),
                    cursorColor = Violet,
                ),
            )
            Spacer(Modifier.height(10.dp))
            AddButton(
                if (computing) "Checking…" else "Preview matches",
                Icons.Filled.Search,
                Violet,
                Modifier.fillMaxWidth(),
            ) {
                // The preview runs on the trimmed text. An empty or blank field does nothing.
                val p = pattern.trim()
                if (p.isNotEmpty() && !computing) {
                    computing = true
                    // Runs in the composition's scope, so leaving the screen cancels the check;
                    // computing is reset only when previewRegex returns normally. The result is
                    // kept only while the field still holds the pattern that was checked.
                    scope.launch { BlocklistManager.previewRegex(p, Engine.snapshotDomains().map { it.host }).let { if (pattern.trim() == p) preview = it }; computing = false }
                }
            }

            // While a check runs, any older result is hidden. This covers pressing Preview again
            // on unchanged text, where the previous preview is still set.
            preview?.takeIf { !computing }?.let { pv ->
                Spacer(Modifier.height(12.dp))
                when {
                    // For an invalid pattern, the error from RegexPreview is shown, or "Invalid
                    // pattern" when it carries none. No apply button is offered in this case.
                    !pv.valid -> Text(
                        pv.error ?: "Invalid pattern",
                        color = Coral,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    else -> {
                        // Example: total 1 reads "1 known domain would be blocked", and total 3
                        // reads "3 known domains would be blocked", both in Coral. Total 0 shows
                        // the muted "No known domain matches yet".
                        Text(
                            if (pv.total == 0) "No known domain matches yet"
                            else "${pv.total} known domain${if (pv.total == 1) "" else "s"} would be blocked",
                            color = if (pv.total > 0) Coral else TextLo,
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.Bold,
                        )
                        if (pv.sample.isNotEmpty()) {
                            Spacer(Modifier.height(8.dp))
                            // The sample list is capped at 180.dp tall and scrolls inside this
                            // box, so a long sample cannot push the apply button far down the
                            // card.
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .heightIn(max = 180.dp)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(Color.White.copy(alpha = 0.04f))
                                    .padding(10.dp),
                            ) {
                                Column(Modifier.verticalScroll(rememberScrollState())) {
                                    pv.sample.forEach { host ->
                                        Text(
                                            host,
                                            color = TextHi,
                                            fontFamily = FontFamily.Monospace,
                                            style = MaterialTheme.typography.bodySmall,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                            modifier = Modifier.padding(vertical = 1.dp),
                                        )
                                    }
                                    // The sample can be shorter than the full match count.
                                    // Example: total 57 with 20 sampled hosts shows "+37 more"
                                    // under the list.
                                    if (pv.total > pv.sample.size) {
                                        Text(
                                            "+${pv.total - pv.sample.size} more",
                                            color = TextLo,
                                            style = MaterialTheme.typography.labelSmall,
                                            modifier = Modifier.padding(top = 4.dp),
                                        )
                                    }
                                }
                            }
                        } else {
                            // Reached whenever the sample is empty, including a valid pattern with
                            // zero current matches. Applying is still offered below.
                            Spacer(Modifier.height(4.dp))
                            Text(
                                "No domain known right now matches, but the rule will still block any future host that does.",
                                color = TextLo,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        Spacer(Modifier.height(12.dp))
                        // Visible for any valid preview, even one with zero matches.
                        AddButton(
                            "Block matching domains",
                            Icons.Filled.Block,
                            Coral,
                            Modifier.fillMaxWidth(),
                        ) {
                            // Receives the field text as typed, not the trimmed string the preview
                            // used. On a false return, the pattern and preview stay on screen. On
                            // true, both are cleared and onApplied lets the parent bump version so
                            // the new pattern appears in its list.
                            if (Rules.blockRegex(context, pattern)) {
                                pattern = ""
                                preview = null
                                onApplied()
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SectionLabel(text: String, count: Int, color: Color) {
    Row(
        Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(color))
        Spacer(Modifier.size(8.dp))
        Text(
            "${text.uppercase()} · $count",
            color = color,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun RuleRow(host: String, color: Color, icon: ImageVector, onRemove: () -> Unit) {
    GlassCard(Modifier.fillMaxWidth(), PaddingValues(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(34.dp).clip(RoundedCornerShape(11.dp)).background(color.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) { Icon(icon, null, Modifier.size(18.dp), tint = color) }
            Spacer(Modifier.size(12.dp))
            Text(
                host,
                color = TextHi,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.size(8.dp))
            // The circular remove button runs onRemove directly, with no confirmation step.
            Box(
                Modifier.size(32.dp).clip(CircleShape).background(Surface2).clickable(onClick = onRemove),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.Close, "Remove", Modifier.size(18.dp), tint = TextLo) }
        }
    }
}

@Composable
private fun AddButton(
    text: String,
    icon: ImageVector,
    color: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Row(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(color.copy(alpha = 0.14f))
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(18.dp), tint = color)
        Spacer(Modifier.size(8.dp))
        Text(text, color = color, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    }
}
