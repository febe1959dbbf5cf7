package com.selradex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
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

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp)
            .padding(top = 26.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Privacy", color = TextHi, style = MaterialTheme.typography.headlineSmall)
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
                Text(
                    if (sending.value) "Sending…" else "Send noise now",
                    color = if (sending.value) TextLo else Violet,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Violet.copy(alpha = 0.14f))
                        .clickable(enabled = !sending.value) {
                            sending.value = true
                            scope.launch(block = PrivacyScreenPrivacyScreenClosure1x2x1x4x1x1(context, prefs, noiseCount, sending))
                        }
                        .padding(12.dp),
                )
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
