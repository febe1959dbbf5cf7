package com.selradex.app.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class CachedBlocklistLoader(
    private val context: Context,
) : suspend (CoroutineScope) -> BlocklistManager.ParseResult? {

    /** Returns null when there is no cache or it is unreadable. */
    override suspend fun invoke(scope: CoroutineScope): BlocklistManager.ParseResult? {
        val f = BlocklistManager.cacheFile(context)
        if (!f.exists()) return null
        return runCatching { BlocklistManager.parse(f.readText()) }.getOrNull()
    }
}
