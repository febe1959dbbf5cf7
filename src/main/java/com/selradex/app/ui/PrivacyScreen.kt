package com.selradex.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.selradex.app.data.BlocklistManager
import com.selradex.app.data.NoiseEngine
import com.selradex.app.data.Prefs
import com.selradex.app.ui.theme.TextHi
import com.selradex.app.ui.theme.TextLo
import com.selradex.app.ui.theme.Violet
import kotlinx.coroutines.launch

@Composable
fun PrivacyScreen() {
    val context = LocalContext.current
    val prefs = remember { Prefs(context) }
    val scope = rememberCoroutineScope()
    var consent by remember { mutableStateOf(BlocklistManager.getConsentEnabledNow()) }
    var ads by remember { mutableStateOf(BlocklistManager.getAdsEnabledNow()) }
    var autoNoise by remember { mutableStateOf(prefs.noiseAuto) }
    // Handed to the burst coroutine, which updates both when it is done.
    val noiseCount = remember { mutableStateOf(prefs.noiseCount) }
    val sending = remember { mutableStateOf(false) }

    ScrollingScreen("Privacy") {
        Text("Requests blocked before any page asks", color = TextLo, style = MaterialTheme.typography.bodyMedium)

        GlassCard(Modifier.fillMaxWidth()) {
            Column {
                ToggleRow("Block cookie-consent requests", "${BlocklistManager.getConsentRuleCount()} rules", consent) {
                    consent = it
                    prefs.blockConsent = it
                    BlocklistManager.setConsentEnabled(it)
                }
                Spacer(Modifier.height(10.dp))
                ToggleRow("Block ads", "${BlocklistManager.getAdRuleCount()} rules", ads) {
                    ads = it
                    prefs.blockAds = it
                    BlocklistManager.setAdsEnabled(it)
                }
            }
        }

        GlassCard(Modifier.fillMaxWidth()) {
            Column {
                Text("Noise", color = TextHi, style = MaterialTheme.typography.titleMedium)
                Text(
                    "Lookups of popular sites you never visited, to blur your real queries.",
                    color = TextLo, style = MaterialTheme.typography.labelSmall,
                )
                Spacer(Modifier.height(8.dp))
                Text("${noiseCount.value} decoy lookups sent", color = TextHi, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(10.dp))
                // Disabled while a burst is under way.
                ActionButton(
                    if (sending.value) "Sending…" else "Send noise now",
                    if (sending.value) TextLo else Violet,
                    enabled = !sending.value,
                ) {
                    sending.value = true
                    scope.launch(block = SendNoiseBurst(context, prefs, noiseCount, sending))
                }
                Spacer(Modifier.height(10.dp))
                ToggleRow("Automatic noise", "A burst every 20 minutes", autoNoise) {
                    autoNoise = it
                    prefs.noiseAuto = it
                    NoiseEngine.apply(context)
                }
            }
        }
    }
}
