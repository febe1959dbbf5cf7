package com.selradex.app.ui

import com.selradex.app.data.QueryEvent
import java.util.Calendar

/** Type chip label for a query row: the raw query type. */
internal fun QueryEvent.qChip(): String = type

/** Formats a wall-clock timestamp as HH:MM:SS. */
internal fun formatClock(ts: Long): String {
    val c = Calendar.getInstance().apply { timeInMillis = ts }
    return "${c.get(Calendar.HOUR_OF_DAY).twoDigits()}:${
        c.get(Calendar.MINUTE).twoDigits()
    }:${c.get(Calendar.SECOND).twoDigits()}"
}

private fun Int.twoDigits() = toString().padStart(2, '0')

/** Compact relative time for table cells ("4s", "2m", "1h"). */
internal fun relativeTime(ts: Long, now: Long): String {
    if (ts <= 0) return "—"
    val s = (now - ts) / 1000
    return when {
        s < 5     -> "ahora"
        s < 60    -> "${s}s"
        s < 3600  -> "${s / 60}m"
        s < 86400 -> "${s / 3600}h"
        else      -> "${s / 86400}d"
    }
}
