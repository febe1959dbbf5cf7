package com.selradex.app.data

import android.content.Context
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * DNS noise: lookups of decoy hosts, picked at random from popular sites, so that the real
 * queries are mixed with ones the user never made.
 */
object NoiseEngine {

    private val DECOYS = listOf(
        "wikipedia.org", "bbc.co.uk", "nytimes.com", "github.com", "stackoverflow.com",
        "reddit.com", "imdb.com", "weather.com", "espn.com", "booking.com",
        "spotify.com", "netflix.com", "ebay.com", "cnn.com", "theguardian.com",
    )
    private const val BURST_SIZE = 5
    private const val INTERVAL_MS = 20 * 60_000L

    /** Process-lifetime scope of the automatic bursts. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The automatic loop while it runs; never more than one. */
    internal var loop: Job? = null
        private set

    /** Starts the automatic bursts when Prefs has them on, stops them when off. */
    @Synchronized
    fun apply(context: Context) {
        val app = context.applicationContext
        if (!Prefs(app).noiseAuto) {
            loop?.cancel()
            loop = null
        } else if (loop?.isActive != true) {
            loop = scope.launch {
                while (isActive) {
                    burst(app, false)
                    delay(INTERVAL_MS)
                }
            }
        }
    }

    /**
     * Looks up a few decoys through the ordinary resolver (failures ignored) and adds the number
     * sent to the stored count. A scheduled burst ([manual] false) does nothing once automatic
     * noise is off. Returns the number sent.
     */
    suspend fun burst(context: Context, manual: Boolean): Int = withContext(Dispatchers.IO) {
        val prefs = Prefs(context)
        if (!manual && !prefs.noiseAuto) return@withContext 0
        val picks = DECOYS.shuffled().take(BURST_SIZE)
        for (host in picks) runCatching { InetAddress.getAllByName(host) }
        prefs.noiseCount = prefs.noiseCount + picks.size
        picks.size
    }
}
