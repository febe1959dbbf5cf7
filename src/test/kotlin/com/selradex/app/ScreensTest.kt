/*
 * Compose UI tests that drive MainActivity's six tabs through the semantics tree: clicking tabs,
 * typing and flipping switches. Engine.record feeds fake queries in. Assertions read both
 * on-screen text and BlocklistManager and Prefs state, so each test checks that a UI action
 * reaches the rule layers and, where relevant, survives a restart. The default tall, narrow window
 * gives the compact layout, and one test overrides it with a wide window.
 */
package com.selradex.app

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.selradex.app.data.BlocklistManager
import com.selradex.app.data.Engine
import com.selradex.app.data.Prefs
import com.selradex.app.ui.Rules
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The six tabs, used as a person would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ScreensTest {
    /**
     * The rule launches MainActivity before each test and exposes its semantics tree.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun quiet() {
        Engine.clear()
        // Consent blocking matches every host (its hidden rule): off, so hosts can be allowed.
        BlocklistManager.setConsentEnabled(false)
    }

    /**
     * A tab is matched by both text and selectability, so a heading with the same text is not
     * taken for the tab.
     */
    private fun tab(name: String) = compose.onNode(hasText(name) and isSelectable())
    private fun open(name: String) { tab(name).performClick(); compose.waitForIdle() }
    private fun text(t: String) = compose.onNodeWithText(t)
    /**
     * Polls for up to three seconds, for text that appears after state changes outside the test's
     * own clicks, such as Engine.record.
     */
    private fun shown(t: String) = compose.waitUntil(3000) { compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Finds the switch in the same row as the text by requiring a sibling that carries it.
     */
    private fun switchBeside(t: String): SemanticsNodeInteraction = compose.onNode(isToggleable() and hasAnySibling(hasText(t)))
    /**
     * Records an A query from a fake app; a blocked record uses the host itself as its rule. The
     * default label Mail gives the package com.example.mail.
     */
    private fun record(host: String, blocked: Boolean, uid: Int = 10001, label: String = "Mail") =
        Engine.record(host, "A", uid, "com.example.${label.lowercase()}", label, blocked, if (blocked) host else null)

    @Test
    fun compactWindowsHaveABottomBarOfSixTabs() {
        val names = listOf("Home", "Activity", "Apps", "Domains", "Privacy", "Settings")
        val tops = names.map { tab(it).fetchSemanticsNode().boundsInRoot.top }.toSet()
        // A single top edge for all six tabs means they sit in one row, the bottom bar.
        assertEquals(1, tops.size)
        open("Settings")
        text("Test a domain").assertExists()
    }

    @Test
    @Config(qualifiers = "w900dp-h700dp")
    fun wideWindowsHaveASideRail() {
        val lefts = listOf("Home", "Settings").map { tab(it).fetchSemanticsNode().boundsInRoot.left }.toSet()
        // A single left edge means the tabs stack in one column, the side rail.
        assertEquals(1, lefts.size)
        open("Privacy")
        text("Block ads").assertExists()
    }

    @Test
    fun homeShowsCountersAndTheLiveFeed() {
        text("Live feed").performClick()
        text("No queries yet").assertExists()
        text("Close").performClick()
        record("tracker.example.com", true)
        record("mail.example.com", false)
        shown("2")
        // One blocked and one allowed query: once the total shows 2, exactly two nodes show 1.
        assertEquals(2, compose.onAllNodesWithText("1").fetchSemanticsNodes().size)
        text("Live feed").performClick()
        text("mail.example.com").assertExists()
        compose.onAllNodesWithText("tracker.example.com").assertCountEquals(2) // host and its rule
    }

    @Test
    fun activityFiltersByVerdictAndItsSwitchBlocks() {
        Rules.block(app, "ads.shop.test")
        record("ads.shop.test", true)
        record("cdn.shop.test", false)
        open("Activity")
        // Waiting for the summary ensures both records are rendered before filtering.
        shown("2 root domains · tap to expand · switch to block")
        text("Blocked").performClick()
        text("ads.shop.test").assertExists()
        text("cdn.shop.test").assertDoesNotExist()
        text("Allowed").performClick()
        text("ads.shop.test").assertDoesNotExist()
        // Flipping the switch of an allowed host adds a user block, after which the Allowed filter
        // hides it.
        switchBeside("cdn.shop.test").performClick()
        assertTrue(BlocklistManager.isUserBlocked("cdn.shop.test"))
        text("cdn.shop.test").assertDoesNotExist()
        text("Blocked").performClick()
        text("cdn.shop.test").assertExists()
    }

    @Test
    fun appsAreNamedSearchableAndTheirHostsSwitchable() {
        record("api.mail.test", false)
        record("track.mail.test", false)
        record("tiles.maps.test", false, 10002, "Maps")
        open("Apps")
        // Hosts are counted per app: two hosts for Mail, and one for Maps from uid 10002.
        shown("Mail · 2 domains")
        text("Maps · 1 domains").assertExists()
        // The search also matches domains, so Mail keeps only its track host and Maps drops out.
        compose.onNode(hasText("Search apps and domains")).performTextReplacement("track")
        text("Mail · 1 domains").assertExists()
        text("Maps · 1 domains").assertDoesNotExist()
        switchBeside("track.mail.test").performClick()
        assertEquals("track.mail.test", BlocklistManager.isBlocked("track.mail.test"))
        shown("blocked by you · 1 queries")
    }

    @Test
    fun domainsAddsAndRemovesBlockAllowAndPatternRules() {
        BlocklistManager.setUserBlocked(emptySet())
        BlocklistManager.setRegexRules(emptySet())
        record("ads1.seen.test", false)
        open("Domains")
        text("No rules yet").assertExists()
        val field = compose.onNode(hasText("e.g. tracker.example.com"))
        // The leading wildcard and the upper case are stripped, so the rule is stored as
        // example.com.
        field.performTextReplacement("*.Example.com")
        text("Block").performClick()
        assertEquals("example.com", BlocklistManager.isBlocked("a.example.com"))
        field.performTextReplacement("good.example.com")
        text("Allow").performClick()
        assertNull(BlocklistManager.isBlocked("good.example.com"))

        // The second text field on the Domains tab is the pattern input.
        val pattern = compose.onAllNodes(hasSetTextAction())[1]
        pattern.performTextReplacement("(bad")
        text("Preview matches").performClick()
        // The test expects this invalid-pattern message word for word.
        shown("Expresión regular no válida")
        pattern.performTextReplacement("^ads[0-9]")
        text("Preview matches").performClick()
        // Of the recorded hosts, only ads1.seen.test matches ^ads[0-9].
        shown("1 known domain would be blocked")
        text("Block matching domains").performClick()
        // ads2.other.test was never recorded, yet the stored pattern blocks it.
        assertEquals("re:^ads[0-9]", BlocklistManager.isBlocked("ads2.other.test"))
        assertEquals(setOf("^ads[0-9]"), Prefs(app).userRegex)

        // Rows stand in order: patterns, allowed, blocked.
        repeat(3) { compose.onAllNodes(hasContentDescription("Remove"))[0].performClick() }
        // After three removals of the first row, every list is empty both on screen and in Prefs.
        text("No rules yet").assertExists()
        assertEquals(emptySet<String>(), Prefs(app).userBlocked + Prefs(app).userAllowed + Prefs(app).userRegex)
    }

    @Test
    fun privacySwitchesStayAfterARestartAndNoiseIsCounted() {
        open("Privacy")
        // Ad blocking is on by default before the switch is clicked.
        assertEquals("ads:adnxs.com", BlocklistManager.isBlocked("ib.adnxs.com"))
        text("Block ads").performClick()
        assertNull(BlocklistManager.isBlocked("ib.adnxs.com"))
        // onCreate reloads the switch from Prefs, so the off state must survive it.
        app.onCreate()
        assertFalse(BlocklistManager.getAdsEnabledNow())
        text("0 decoy lookups sent").assertExists()
        text("Send noise now").performClick()
        // One burst sends five lookups, as NoiseAndReminderTest also checks.
        shown("5 decoy lookups sent")
    }

    @Test
    fun settingsUpdatesTheListTestsADomainAndClearsActivity() {
        // Waiting out the startup refresh keeps it from overwriting the list fetched from the
        // local server.
        awaitStartup()
        val server = listServer(File("stubs/blocklist.txt").readText())
        open("Settings")
        compose.onNode(hasText("Blocklist URL")).performTextReplacement(server.url())
        text("Update now").performClick()
        shown("4 domain rules · 2 keyword rules · 2 skipped")
        server.stop(0)
        assertEquals(server.url(), Prefs(app).blocklistUrl)

        Rules.block(app, "tracker.example.com")
        Rules.allow(app, "good.example.com")
        val probe = compose.onNode(hasText("Host to test"))
        probe.performTextReplacement("tracker.example.com")
        // The probe prints one line per matching layer.
        text("Blocked by you: tracker.example.com").assertExists()
        probe.performTextReplacement("cdn.good.example.com")
        // cdn.good.example.com passes through the allow on its parent domain.
        text("Allowed").assertExists()
        text("Allowed by you: good.example.com").assertExists()
        probe.performTextReplacement("metrics.example.org")
        // metrics.example.org is blocked only by the downloaded list.
        text("List: metrics.example.org").assertExists()

        record("a.test", true)
        text("Clear activity").performClick()
        assertEquals(0, Engine.counters().total)
    }
}
