package com.selradex.app

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.selradex.app.data.Engine
import com.selradex.app.stubs.Tunnel
import com.selradex.app.vpn.DnsVpnService
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController

val app: MegaDApp get() = ApplicationProvider.getApplicationContext()

/** Polls [cond] until it holds, failing after [ms]. */
fun waitFor(ms: Long = 5000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Waits until the app's start has served its cache and tried its refresh: only the ticker is left. */
fun awaitStartup() = waitFor { app.appScope.coroutineContext[Job]!!.children.count() == 1 }

/** Plays the system: runs DnsVpnService with [intent] (START unless given) until its tunnel is up. */
fun startVpn(intent: Intent = Intent(app, DnsVpnService::class.java).setAction(DnsVpnService.ACTION_START)): ServiceController<DnsVpnService> {
    val service = Robolectric.buildService(DnsVpnService::class.java, intent).create().startCommand(0, 1)
    waitFor { Engine.running.value }
    return service
}

/** Hands the service [intent] (STOP unless given), then wakes its reader so it sees it stopped. */
fun stopVpn(service: ServiceController<DnsVpnService>, intent: Intent = Intent(app, DnsVpnService::class.java).setAction(DnsVpnService.ACTION_STOP)) {
    service.withIntent(intent).startCommand(0, 2)
    Tunnel.send(byteArrayOf(0))
}

/** A DNS query message for [host] of [type]. */
fun query(id: Int, host: String, type: Int): ByteArray {
    val out = ByteArrayOutputStream()
    out.write(byteArrayOf((id shr 8).toByte(), id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0))
    for (label in host.split('.')) { out.write(label.length); out.write(label.toByteArray()) }
    out.write(byteArrayOf(0, (type shr 8).toByte(), type.toByte(), 0, 1))
    return out.toByteArray()
}

private val V4_APP = InetAddress.getByName("10.111.222.1").address
private val V4_DNS = InetAddress.getByName("10.111.222.3").address
private val V6_APP = InetAddress.getByName("fd00:0:0:7::1").address
private val V6_DNS = InetAddress.getByName("fd00:0:0:7::3").address

/** [dns] in a UDP datagram from an app's port to the tunnel's DNS address, over IPv4 or IPv6. */
fun packet(dns: ByteArray, v6: Boolean = false): ByteArray {
    val udp = ByteBuffer.allocate(8 + dns.size).putShort(40000.toShort()).putShort(53)
        .putShort((8 + dns.size).toShort()).putShort(0).put(dns).array()
    return if (v6) {
        ByteBuffer.allocate(40 + udp.size).putInt(0x60000000).putShort(udp.size.toShort()).put(17).put(64)
            .put(V6_APP).put(V6_DNS).put(udp).array()
    } else {
        ByteBuffer.allocate(20 + udp.size).put(0x45).put(0).putShort((20 + udp.size).toShort()).putInt(0)
            .put(64).put(17).putShort(0).put(V4_APP).put(V4_DNS).put(udp).array()
    }
}

private fun sum(b: ByteArray, from: Int, to: Int): Long {
    var s = 0L
    for (i in from until to step 2) s += ((b[i].toInt() and 0xFF) shl 8) + (if (i + 1 < to) b[i + 1].toInt() and 0xFF else 0)
    return s
}

private fun folded(s0: Long): Long { var s = s0; while (s shr 16 != 0L) s = (s and 0xFFFF) + (s shr 16); return s }

/**
 * The DNS message of a reply packet, after checking that it goes from the tunnel's DNS port 53
 * back to the app's port with valid IP (v4) and UDP checksums.
 */
fun replyDns(p: ByteArray): ByteArray {
    val v6 = p[0].toInt() shr 4 == 6
    val ip = if (v6) 40 else 20
    val addrs = if (v6) sum(p, 8, 40) else sum(p, 12, 20)
    if (!v6) check(folded(sum(p, 0, 20)) == 0xFFFFL) { "bad IPv4 checksum" }
    check(folded(addrs + 17 + (p.size - ip) + sum(p, ip, p.size)) == 0xFFFFL) { "bad UDP checksum" }
    val b = ByteBuffer.wrap(p, ip, 4)
    check(b.short.toInt() == 53 && b.short.toInt() and 0xFFFF == 40000) { "wrong ports" }
    return p.copyOfRange(ip + 8, p.size)
}

/** A local HTTP server on 127.0.0.1 that answers every path with [status] and [body], counting [hits]. */
fun listServer(body: String, status: Int = 200, hits: AtomicInteger = AtomicInteger()): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            hits.incrementAndGet()
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

fun HttpServer.url(): String = "http://127.0.0.1:${address.port}/blocklist.txt"
