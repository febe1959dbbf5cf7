package com.selradex.app

import com.selradex.app.data.BlocklistManager
import com.selradex.app.data.Engine
import com.selradex.app.data.Prefs
import com.selradex.app.stubs.ShadowTunnelBuilder
import com.selradex.app.stubs.ShadowTunnelVpnService
import com.selradex.app.stubs.Tunnel
import com.selradex.app.ui.Rules
import com.selradex.app.vpn.DnsVpnService
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** Queries through the tunnel stand-in, answered by the service or by dnsmasq on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunnelBuilder::class, ShadowTunnelVpnService::class])
class DnsTunnelTest {
    private lateinit var service: ServiceController<DnsVpnService>

    @Before
    fun up() {
        Prefs(app).dnsAuto = false
        Prefs(app).upstreamDns = "127.0.0.1"
        // Consent blocking matches every host (its hidden rule): off, so that hosts can pass.
        BlocklistManager.setConsentEnabled(false)
        Engine.clear()
        service = startVpn()
    }

    @After
    fun down() = stopVpn(service)

    /**
     * One query in, one reply out. The message is wrapped in an IPv4 or IPv6 UDP packet, and
     * replyDns checks the checksums and ports before returning the DNS message.
     */
    private fun ask(id: Int, host: String, type: Int, v6: Boolean = false): ByteArray {
        Tunnel.send(packet(query(id, host, type), v6))
        return replyDns(Tunnel.receive()!!)
    }

    /**
     * Reads a big-endian 16-bit field: at 0 the ID, at 6 the answer count. For example, bytes 0x12
     * and 0x34 give 0x1234.
     */
    private fun ByteArray.u16(at: Int) = ((this[at].toInt() and 0xFF) shl 8) or (this[at + 1].toInt() and 0xFF)

    @Test
    fun blockedHostsGetNullAddressesOrNxdomain() {
        Rules.block(app, "tracker.example.com")
        val a = ask(0x1234, "ads.tracker.example.com", 1)
        assertEquals(0x1234, a.u16(0))
        // The low four bits of byte 3 are the response code. Code 0 with one answer whose last
        // four bytes are zero means a blocked A lookup gets 0.0.0.0.
        assertEquals(0, a[3].toInt() and 0x0F)
        assertEquals(1, a.u16(6))
        assertArrayEquals(ByteArray(4), a.copyOfRange(a.size - 4, a.size))

        val aaaa = ask(0x2345, "tracker.example.com", 28, v6 = true)
        assertEquals(0x2345, aaaa.u16(0))
        assertArrayEquals(ByteArray(16), aaaa.copyOfRange(aaaa.size - 16, aaaa.size))

        val txt = ask(0x3456, "tracker.example.com", 16)
        // TXT has no null address, so it gets code 3 (NXDOMAIN) and no answers.
        assertEquals(3, txt[3].toInt() and 0x0F)
        assertEquals(0, txt.u16(6))

        val log = Engine.snapshotLog()
        // The log lists the newest query first.
        assertEquals(listOf("TXT", "AAAA", "A"), log.map { it.type })
        // All three queries, the subdomain included, are credited to the user rule on the parent
        // domain.
        assertEquals(setOf("tracker.example.com"), log.map { it.rule }.toSet())
        assertEquals(3, Engine.counters().blocked)
    }

    @Test
    fun allowedHostsAreAnsweredByTheUpstream() {
        val a = ask(7, "example.test", 1)
        assertEquals(7, a.u16(0))
        assertArrayEquals(byteArrayOf(192.toByte(), 0, 2, 7), a.copyOfRange(a.size - 4, a.size))
        val aaaa = ask(8, "example.test", 28, v6 = true)
        // Only the first byte of the AAAA address, 0x20, is checked.
        assertEquals(0x20, aaaa[aaaa.size - 16].toInt())
        assertEquals(2, Engine.counters().allowed)
        // Allowed queries are logged with a null rule.
        assertEquals(null, Engine.snapshotLog().first().rule)
    }

    @Test
    fun aChangedManualServerIsApplied() {
        assertEquals("127.0.0.1", Engine.upstream.value)
        Prefs(app).upstreamDns = "127.0.0.2"
        // applySettings rereads Prefs, and Engine.upstream must reflect the new server at once.
        DnsVpnService.active?.applySettings()
        assertEquals("127.0.0.2", Engine.upstream.value)
    }
}
