/*
 * Runs as a suspend function object. It opens a GET connection, reads the whole body, saves it to
 * the cache file, and then parses that same text.
 */
package com.selradex.app.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import java.net.HttpURLConnection
import java.net.URL

internal class BlocklistDownloader(
    private val url: String,
    private val context: Context,
) : suspend (CoroutineScope) -> BlocklistManager.ParseResult {

    /** Downloads the list at [url], caches its text and parses it. Throws on network/parse failure. */
    override suspend fun invoke(scope: CoroutineScope): BlocklistManager.ParseResult {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            // Timeouts are in milliseconds: 15 s to connect and 20 s for each read.
            connectTimeout = 15_000
            readTimeout = 20_000
            requestMethod = "GET"
            setRequestProperty("User-Agent", "SelraDex/1.0")
            instanceFollowRedirects = true
        }
        try {
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            BlocklistManager.cacheFile(context).writeText(text)
            return BlocklistManager.parse(text)
        } finally {
            // Runs on success and on any exception, so the connection is always released.
            conn.disconnect()
        }
    }
}
