package com.selradex.app.ui

import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selradex.app.data.Engine
import com.selradex.app.data.QueryEvent
import com.selradex.app.ui.theme.Coral
import com.selradex.app.ui.theme.Teal
import com.selradex.app.ui.theme.TextHi
import com.selradex.app.ui.theme.TextLo
import com.selradex.app.ui.theme.Violet
import kotlin.random.Random

/** A comet particle; mutable so its position, speed and life can be
 * updated in place. */
private class Comet(
    var x: Float,
    val y: Float,
    var vx: Float,
    val blocked: Boolean,
) {
    var life = 1f
    var bounced = false
}

/** Where the shield stands across the sky, as a fraction of its width. */
private const val SHIELD_X = 0.5f

@Composable
fun DashboardScreen(tick: Long, onStart: () -> Unit, onStop: () -> Unit) {
    val running by Engine.running.collectAsStateWithLifecycle()
    val upstream by Engine.upstream.collectAsStateWithLifecycle()
    val blocklist by Engine.blocklist.collectAsStateWithLifecycle()
    val counters = remember(tick) { Engine.counters() }
    var feedOpen by remember { mutableStateOf(false) }

    ScrollingScreen("Home") {
        Text(
            if (running) "Filtering on · DNS queries pass the shield" else "Filtering off",
            color = if (running) Teal else TextLo,
            style = MaterialTheme.typography.bodyMedium,
        )

        // One control: it starts when filtering is off and stops when it is on.
        val accent = if (running) Coral else Violet
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(accent.copy(alpha = 0.14f))
                .clickable { if (running) onStop() else onStart() }
                .padding(vertical = 14.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(if (running) Icons.Filled.Stop else Icons.Filled.PlayArrow, null, tint = accent)
            Spacer(Modifier.size(8.dp))
            Text(
                if (running) "Stop filtering" else "Start filtering",
                color = accent, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold,
            )
        }

        GlassCard(Modifier.fillMaxWidth()) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Counter("Queries", counters.total, TextHi)
                Counter("Blocked", counters.blocked, Coral)
                Counter("Allowed", counters.allowed, Teal)
            }
        }

        GlassCard(Modifier.fillMaxWidth()) {
            Column {
                Comets(tick, Modifier.fillMaxWidth().height(140.dp))
                Spacer(Modifier.height(8.dp))
                Text(
                    "Live feed",
                    color = Violet,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.clickable { feedOpen = true }.padding(vertical = 4.dp),
                )
            }
        }

        GlassCard(Modifier.fillMaxWidth()) {
            Column {
                Text("Upstream DNS", color = TextLo, style = MaterialTheme.typography.labelSmall)
                Text(upstream.ifEmpty { "—" }, color = TextHi, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(8.dp))
                Text("Blocklist", color = TextLo, style = MaterialTheme.typography.labelSmall)
                Text(
                    if (blocklist.loading) "Loading… · ${blocklist.domainRules} domains"
                    else "${blocklist.domainRules} domains · ${blocklist.substringRules} keywords",
                    color = TextHi, style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }

    if (feedOpen) LiveFeedDialog(tick) { feedOpen = false }
}

@Composable
private fun Counter(label: String, value: Int, color: Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text("$value", color = color, style = MaterialTheme.typography.headlineSmall)
        Text(label, color = TextLo, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Each query recorded since the last tick sets off one comet from the left: blocked ones (coral)
 * bounce back off the shield in the middle, allowed ones (teal) pass it; all fade as they age.
 */
@Composable
private fun Comets(tick: Long, modifier: Modifier) {
    val comets = remember { ArrayList<Comet>() }
    // The id of the newest query that already has its comet; older ones set off none.
    var lastId by remember { mutableLongStateOf(Engine.snapshotLog().firstOrNull()?.id ?: 0L) }
    var frame by remember { mutableLongStateOf(0L) }

    LaunchedEffect(tick) {
        val log = Engine.snapshotLog()
        log.takeWhile { it.id > lastId }.forEach { ev ->
            comets.add(Comet(0f, Random.nextFloat() * 0.8f + 0.1f, 0.5f + Random.nextFloat() * 0.3f, ev.blocked))
        }
        log.firstOrNull()?.let { lastId = it.id }
        // Frames run only while comets fly; tests suspend this infinite animation.
        var last = 0L
        while (comets.isNotEmpty()) {
            withInfiniteAnimationFrameNanos { now ->
                val dt = if (last == 0L) 0f else (now - last) / 1e9f
                last = now
                for (c in comets) {
                    c.x += c.vx * dt
                    if (c.blocked && !c.bounced && c.x >= SHIELD_X) { c.vx = -c.vx; c.bounced = true }
                    c.life -= dt / 1.8f
                }
                comets.removeAll { it.life <= 0f || it.x > 1.1f || it.x < -0.1f }
                frame = now
            }
        }
        frame = 0L
    }

    Canvas(modifier) {
        frame // read, so that every frame redraws
        val shield = Offset(size.width * SHIELD_X, size.height / 2)
        drawCircle(Violet.copy(alpha = 0.12f), radius = size.height * 0.42f, center = shield)
        drawCircle(Violet.copy(alpha = 0.5f), radius = size.height * 0.42f, center = shield, style = Stroke(2.dp.toPx()))
        for (c in comets) {
            val color = (if (c.blocked) Coral else Teal).copy(alpha = c.life.coerceIn(0f, 1f))
            val head = Offset(c.x * size.width, c.y * size.height)
            val tail = Offset(head.x - c.vx * size.width * 0.12f, head.y)
            drawLine(color.copy(alpha = color.alpha * 0.4f), tail, head, strokeWidth = 3.dp.toPx())
            drawCircle(color, radius = 4.dp.toPx(), center = head)
        }
    }
}

/** The recent queries, newest first. */
@Composable
private fun LiveFeedDialog(tick: Long, onDismiss: () -> Unit) {
    val events = remember(tick) { Engine.snapshotLog() }
    val keyOf: (Any?) -> Any? = { (it as QueryEvent).id }
    Dialog(onDismissRequest = onDismiss) {
        GlassCard(Modifier.fillMaxWidth()) {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Live feed", color = TextHi, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    Text("Close", color = Violet, fontWeight = FontWeight.Bold, modifier = Modifier.clickable(onClick = onDismiss))
                }
                Spacer(Modifier.height(10.dp))
                if (events.isEmpty()) {
                    Text("No queries yet", color = TextLo, style = MaterialTheme.typography.bodyMedium)
                } else {
                    LazyColumn(Modifier.heightIn(max = 460.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        @Suppress("UNCHECKED_CAST")
                        items(
                            count = events.size,
                            key = ItemKeyAtIndex(
                                keyOf, events
                            ) as (Int) -> Any,
                            contentType = ItemContentTypeAtIndex(
                                NoContentType, events
                            ),
                        ) { i -> FeedRow(events[i]) }
                    }
                }
            }
        }
    }
}

@Composable
private fun FeedRow(ev: QueryEvent) {
    val color = if (ev.blocked) Coral else Teal
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.clip(RoundedCornerShape(8.dp)).background(color.copy(alpha = 0.14f))
                .padding(horizontal = 8.dp, vertical = 4.dp)
        ) {
            Text(ev.qChip(), color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
        }
        Spacer(Modifier.size(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                ev.host, color = TextHi, fontFamily = FontFamily.Monospace, maxLines = 1,
                overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium,
            )
            Text("${ev.appLabel} · ${formatClock(ev.timestamp)}", color = TextLo, style = MaterialTheme.typography.labelSmall)
            if (ev.blocked && ev.rule != null) {
                Text(ev.rule, color = Coral, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
