/*
 * Robolectric tests of how BlocklistManager decides a host, layer by layer: consent rules, user
 * allow and block lists, regex patterns, ad domains and the downloaded list. Each test starts from
 * empty user, allow and pattern sets and an empty parsed list, all set by clean. A test also calls
 * clean to empty memory before onCreate reloads rules from Prefs. The rule text from isBlocked
 * carries a prefix naming its layer, such as cookies:, re: or ads:, and null means allowed.
 */
package com.selradex.app

import com.selradex.app.data.BlocklistManager
import com.selradex.app.data.Prefs
import com.selradex.app.ui.Rules
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** BlocklistManager's layers, its list parser, and rules kept across starts. */
@RunWith(RobolectricTestRunner::class)
class RuleMatchingTest {
    @Before
    fun clean() {
        BlocklistManager.setUserBlocked(emptySet())
        BlocklistManager.setUserAllowed(emptySet())
        BlocklistManager.setRegexRules(emptySet())
        BlocklistManager.parse("")
    }

    @Test
    fun consentBeatsAnAllowUnlessTheHostItselfIsAllowed() {
        BlocklistManager.setUserAllowed(setOf("cookielaw.org"))
        // Allowing the parent domain does not outweigh the consent layer for a subdomain; only an
        // allow of the exact host does.
        assertEquals("cookies:cookielaw.org", BlocklistManager.isBlocked("cdn.cookielaw.org"))
        BlocklistManager.setUserAllowed(setOf("cdn.cookielaw.org"))
        // Case and a trailing dot are normalised away, so this still hits the exact allow.
        assertNull(BlocklistManager.isBlocked("CDN.cookielaw.org."))
    }

    @Test
    fun theMoreSpecificOfAllowAndBlockWinsAndATieBlocks() {
        BlocklistManager.setConsentEnabled(false)
        BlocklistManager.setUserBlocked(setOf("aliexpress.com", "a.shop.com"))
        BlocklistManager.setUserAllowed(setOf("te.aliexpress.com", "a.shop.com", "doubleclick.net"))
        // te.aliexpress.com is more specific than aliexpress.com, so x.te.aliexpress.com passes,
        // while a.aliexpress.com meets only the block.
        assertNull(BlocklistManager.isBlocked("x.te.aliexpress.com"))
        assertEquals("aliexpress.com", BlocklistManager.isBlocked("a.aliexpress.com"))
        // a.shop.com is both allowed and blocked at the same length, and the tie blocks.
        assertEquals("a.shop.com", BlocklistManager.isBlocked("a.shop.com"))
        // An allow also lets a host past the patterns, ads and lists.
        BlocklistManager.setRegexRules(setOf("double"))
        assertNull(BlocklistManager.isBlocked("doubleclick.net"))
    }

    @Test
    fun patternsThenAdsThenLists() {
        BlocklistManager.setConsentEnabled(false)
        BlocklistManager.setRegexRules(setOf("^track", "(unclosed"))
        // The unclosed pattern fails to compile and is dropped, leaving one rule.
        assertEquals(1, BlocklistManager.getRegexRuleCount())
        // The pattern layer is checked before ads, so a host matching both reports re:.
        assertEquals("re:^track", BlocklistManager.isBlocked("tracking.adnxs.com"))
        assertEquals("ads:adnxs.com", BlocklistManager.isBlocked("ib.adnxs.com"))
        BlocklistManager.setAdsEnabled(false)
        assertNull(BlocklistManager.isBlocked("ib.adnxs.com"))

        val parsed = BlocklistManager.parse(File("stubs/blocklist.txt").readText())
        assertEquals(BlocklistManager.ParseResult(4, 2, 2), parsed)
        assertEquals("ads.sample.test", BlocklistManager.isBlocked("ads.sample.test"))
        assertEquals("banner.example.net", BlocklistManager.isBlocked("img.banner.example.net"))
        // Wildcard lines are reported as written. *.pixel.example.com* needs a label before the
        // domain, so the bare domain passes.
        assertEquals("*.pixel.example.com*", BlocklistManager.isBlocked("a.pixel.example.com"))
        assertNull(BlocklistManager.isBlocked("pixel.example.com"))
        // A keyword rule matches anywhere inside the host.
        assertEquals("*adtrack*", BlocklistManager.isBlocked("myadtracker.io"))
        assertNull(BlocklistManager.isBlocked("example.com"))
    }

    @Test
    fun rulesComeBackWhenTheAppStartsAgain() {
        Rules.block(app, "tracker.example.com")
        Rules.allow(app, "good.example.com")
        Rules.block(app, "good.example.com")     // blocking takes it off the allowed list
        Rules.allow(app, "cdn.example.com")
        // reset takes the host off the allowed list, which must then load back empty.
        Rules.reset(app, "cdn.example.com")
        assertTrue(Rules.blockRegex(app, "^beacon"))
        // blockRegex returns false for a pattern that does not compile.
        assertFalse(Rules.blockRegex(app, "(bad"))
        // Emptying memory first means everything below can only come from Prefs through onCreate.
        clean()
        app.onCreate()
        assertTrue(BlocklistManager.userBlockedSnapshot().containsAll(setOf("tracker.example.com", "good.example.com")))
        assertEquals(emptySet<String>(), BlocklistManager.userAllowedSnapshot())
        assertTrue("^beacon" in BlocklistManager.regexSnapshot())
        Rules.removeRegex(app, "^beacon")
        assertFalse("^beacon" in Prefs(app).userRegex)
    }

    @Test
    fun bundledDefaultsAreSeededOnce() {
        val prefs = Prefs(app)
        // The app's start has already seeded the bundled defaults.
        assertTrue(prefs.seededDefaults)
        assertTrue("hotjar.com" in prefs.userBlocked)
        assertTrue("(^|\\.)telemetry\\." in prefs.userRegex)
        Rules.reset(app, "hotjar.com")
        // Once seededDefaults is set, a restart must not put hotjar.com back.
        app.onCreate()
        assertFalse(BlocklistManager.isUserBlocked("hotjar.com"))
    }
}
