/*
 * Builds the settings tab as four cards in a scrolling screen: the blocklist source with its rule
 * counts, the upstream DNS choice, a live check of one host against every block layer, and a
 * button that clears recorded activity. Field values live in remembered Compose state, seeded once
 * from Prefs. The blocklist stats and the upstream in use come from Engine flows, collected with
 * lifecycle awareness so they update as the engine publishes. Edits reach Prefs only on a button
 * press or a toggle. DNS changes are then pushed to a running DnsVpnService through applySettings,
 * and the blocklist download is left to the onRefresh callback.
 */
package com.selradex.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selradex.app.data.BlocklistManager
import com.selradex.app.data.Engine
import com.selradex.app.data.Prefs
import com.selradex.app.ui.theme.Coral
import com.selradex.app.ui.theme.Teal
import com.selradex.app.ui.theme.TextHi
import com.selradex.app.ui.theme.TextLo
import com.selradex.app.ui.theme.Violet
import com.selradex.app.vpn.DnsVpnService

@Composable
fun SettingsScreen(onRefresh: () -> Unit) {
    val context = LocalContext.current
    // Remembered, so recompositions reuse one Prefs instance instead of building a new one on
    // every pass.
    val prefs = remember { Prefs(context) }
    val blocklist by Engine.blocklist.collectAsStateWithLifecycle()
    val upstream by Engine.upstream.collectAsStateWithLifecycle()
    // remember has no key here, so typed text survives recompositions and Prefs is read only when
    // the screen first enters composition.
    var url by remember { mutableStateOf(prefs.blocklistUrl) }
    var dnsAuto by remember { mutableStateOf(prefs.dnsAuto) }
    var server by remember { mutableStateOf(prefs.upstreamDns) }
    // The probe is never stored; it starts empty, so the test card shows no verdict until
    // something is typed.
    var probe by remember { mutableStateOf("") }

    ScrollingScreen("Settings") {

        // BLOCKLIST
        GlassCard(Modifier.fillMaxWidth()) {
            Column {
                Text("Blocklist", color = TextHi, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                Field(url, { url = it }, "Blocklist URL", KeyboardType.Uri)
                Spacer(Modifier.height(8.dp))
                ActionButton("Update now", Violet) {
                    // An empty URL is not stored; the refresh then uses the stored one.
                    val u = url.trim()
                    if (u.isNotEmpty()) prefs.blocklistUrl = u
                    // Prefs is written before onRefresh runs, so a refresh that reads the stored
                    // URL sees the edited value.
                    onRefresh()
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    "${blocklist.domainRules} domain rules · ${blocklist.substringRules} keyword rules · ${blocklist.skipped} skipped",
                    color = TextHi, style = MaterialTheme.typography.bodyMedium,
                )
                // While loading, the age is hidden. Otherwise relativeTime turns lastUpdatedMillis
                // into text against the clock read at this recomposition, so the shown age moves
                // only when something recomposes.
                Text(
                    if (blocklist.loading) "Loading…"
                    else "Updated ${relativeTime(blocklist.lastUpdatedMillis, System.currentTimeMillis())}",
                    color = TextLo, style = MaterialTheme.typography.labelSmall,
                )
            }
        }

        // DNS
        GlassCard(Modifier.fillMaxWidth()) {
            Column {
                Text("DNS", color = TextHi, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                // The local state shows or hides the manual server field and Prefs keeps the
                // choice. The safe call skips the push when no service instance is active, leaving
                // the change only in Prefs.
                ToggleRow("Automatic", "Use the network's own DNS server", dnsAuto) {
                    dnsAuto = it
                    prefs.dnsAuto = it
                    DnsVpnService.active?.applySettings()
                }
                if (!dnsAuto) {
                    Spacer(Modifier.height(8.dp))
                    Field(server, { server = it }, "DNS server address", KeyboardType.Uri)
                    Spacer(Modifier.height(8.dp))
                    ActionButton("Apply", Violet) {
                        // Unlike the blocklist URL, the trimmed text is stored even when empty.
                        // The In use line below follows what the engine reports, not this field.
                        prefs.upstreamDns = server.trim()
                        DnsVpnService.active?.applySettings()
                    }
                }
                Spacer(Modifier.height(8.dp))
                // ifEmpty shows a dash while the engine reports no upstream.
                Text("In use: ${upstream.ifEmpty { "—" }}", color = TextLo, style = MaterialTheme.typography.labelSmall)
            }
        }

        // TEST A DOMAIN
        GlassCard(Modifier.fillMaxWidth()) {
            Column {
                Text("Test a domain", color = TextHi, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                Field(probe, { probe = it }, "Host to test", KeyboardType.Uri)
                // The check runs on every recomposition, so each keystroke queries
                // BlocklistManager again with the trimmed text. A blank field skips both the
                // verdict and the layer list.
                val host = probe.trim()
                if (host.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    // isBlocked returns the deciding rule text, or null for an allowed host, and
                    // that text is shown beside the verdict.
                    val rule = BlocklistManager.isBlocked(host)
                    Text(
                        if (rule != null) "Blocked · $rule" else "Allowed",
                        color = if (rule != null) Coral else Teal,
                        fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium,
                    )
                    // Every layer that matches, in the order isBlocked weighs them.
                    listOf(
                        "Cookies" to BlocklistManager.consentMatch(host),
                        "Allowed by you" to BlocklistManager.allowMatch(host),
                        "Blocked by you" to BlocklistManager.userMatch(host),
                        "Pattern" to BlocklistManager.regexMatch(host),
                        "Ads" to BlocklistManager.adMatch(host),
                        "List" to BlocklistManager.listMatch(host),
                    ).forEach { (layer, match) ->
                        if (match != null) {
                            // Only layers that match print a line. A host can therefore read
                            // Allowed above an Allowed by you line that explains why.
                            Text("$layer: $match", color = TextLo, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }

        // ACTIVITY
        GlassCard(Modifier.fillMaxWidth()) {
            // ScreensTest checks that this drops Engine.counters().total to zero.
            ActionButton("Clear activity", Coral) { Engine.clear() }
        }
    }
}

/**
 * Shared single-line outlined field. The caller owns the value and receives every edit through
 * onChange. The keyboard type only picks the keyboard offered; it does not validate the input.
 */
@Composable
private fun Field(value: String, onChange: (String) -> Unit, label: String, type: KeyboardType) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        singleLine = true,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = type),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = TextHi,
            unfocusedTextColor = TextHi,
            cursorColor = Violet,
            focusedBorderColor = Violet,
            unfocusedBorderColor = TextLo.copy(alpha = 0.3f),
        ),
        modifier = Modifier.fillMaxWidth(),
    )
}
