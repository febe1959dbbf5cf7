/*
 * Robolectric tests of the blocklist refresh. A local HTTP server serves the sample list, and the
 * tests check the published counts, the saved timestamp, the file cache in filesDir and rule
 * matching. A failed download must leave the previous list and its stats intact. A cold start
 * through onCreate must publish the cache with its stored timestamp before a download replaces it.
 * Each refresh points Prefs at the server, triggers the start, then polls until the server was hit
 * once and loading is over.
 */
package com.selradex.app

import com.selradex.app.data.BlocklistManager
import com.selradex.app.data.Engine
import com.selradex.app.data.Prefs
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The blocklist downloaded from a local server, cached, and served again on a cold start. */
@RunWith(RobolectricTestRunner::class)
class BlocklistRefreshTest {
    private val sample = File("stubs/blocklist.txt").readText()
    /**
     * A getter, so each read resolves against the current application's filesDir.
     */
    private val cache get() = File(app.filesDir, "blocklist.txt")

    @Before
    fun settle() {
        // The start's own refresh of the default URL fails at once here: no name outside resolves.
        awaitStartup()
        // Consent matching is off so the hosts checked below are decided by the list alone.
        BlocklistManager.setConsentEnabled(false)
    }

    /** Refreshes against a server answering [status], and waits until the refresh is over. */
    private fun refreshFrom(status: Int, body: String = sample, start: () -> Unit = { app.refreshBlocklist() }) {
        val hits = AtomicInteger()
        val server = listServer(body, status, hits)
        Prefs(app).blocklistUrl = server.url()
        start()
        // Waiting for the hit first keeps the loading check from passing before the refresh has
        // begun.
        waitFor { hits.get() == 1 }
        waitFor { !Engine.blocklist.value.loading }
        server.stop(0)
    }

    @Test
    fun refreshDownloadsCachesAndPublishesAndAFailureKeepsTheList() {
        val before = System.currentTimeMillis()
        refreshFrom(200)
        val info = Engine.blocklist.value
        // The sample list yields 4 domain rules, 2 keyword rules and 2 skipped lines.
        // RuleMatchingTest expects the same ParseResult.
        assertEquals(listOf(4, 2, 2), listOf(info.domainRules, info.substringRules, info.skipped))
        assertTrue(info.lastUpdatedMillis >= before)
        assertEquals(info.lastUpdatedMillis, Prefs(app).lastUpdated)
        assertEquals(sample, cache.readText())
        assertEquals("tracker.sample.test", BlocklistManager.isBlocked("tracker.sample.test"))
        // A listed domain also blocks its subdomains, and the rule reported is the listed domain
        // itself.
        assertEquals("banner.example.net", BlocklistManager.isBlocked("cdn.banner.example.net"))

        refreshFrom(404)
        // The whole info, timestamp included, must be unchanged by the 404.
        assertEquals(info, Engine.blocklist.value)
        assertEquals("tracker.sample.test", BlocklistManager.isBlocked("tracker.sample.test"))
    }

    @Test
    fun coldStartServesTheCacheThenTheDownload() {
        cache.writeText(sample)
        Prefs(app).lastUpdated = 1234L
        // The 404 leaves the cache in force, so the stored 1234 comes back as lastUpdatedMillis.
        refreshFrom(404) { app.onCreate() }
        assertEquals(4, Engine.blocklist.value.domainRules)
        assertEquals(1234L, Engine.blocklist.value.lastUpdatedMillis)

        refreshFrom(200, "one.test\ntwo.test\n") { app.onCreate() }
        assertEquals(2, Engine.blocklist.value.domainRules)
        assertEquals("one.test\ntwo.test\n", cache.readText())
    }
}
