/*
 * STAND-IN for the VPN tunnel device, which can't be had off a phone. Robolectric shadows that
 * let DnsVpnService's Builder calls pass and make establish() hand it one end of a connected pair
 * of loopback UDP sockets; Tunnel is the other end, where a run writes raw IP/UDP DNS query
 * packets and reads the reply packets, one datagram a packet. protect() passes. Register both
 * shadows with @Config(shadows = [ShadowTunnelBuilder::class, ShadowTunnelVpnService::class]).
 */
package com.selradex.app.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.DatagramChannel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService

@Implements(VpnService.Builder::class)
class ShadowTunnelBuilder {
    @RealObject private lateinit var real: VpnService.Builder

    @Implementation fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real
    @Implementation fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real
    @Implementation fun addDnsServer(address: String): VpnService.Builder = real
    @Implementation fun addDisallowedApplication(packageName: String): VpnService.Builder = real
    @Implementation fun establish(): ParcelFileDescriptor = Tunnel.open()
}

@Implements(VpnService::class)
class ShadowTunnelVpnService : ShadowVpnService() {
    @Implementation fun protect(socket: DatagramSocket): Boolean = true
}

/** The device's side of the tunnel. */
object Tunnel {
    private var serviceEnd: DatagramChannel? = null
    private var deviceEnd: DatagramChannel? = null

    /** A new tunnel; the service gets its descriptor. */
    fun open(): ParcelFileDescriptor {
        val loopback = InetSocketAddress(InetAddress.getLoopbackAddress(), 0)
        val service = DatagramChannel.open().bind(loopback)
        val device = DatagramChannel.open().bind(loopback)
        service.connect(device.localAddress)
        device.connect(service.localAddress)
        serviceEnd = service
        deviceEnd = device
        val fd = service.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(service)
        return ParcelFileDescriptor(fd as FileDescriptor)
    }

    /** Writes one packet into the tunnel, as an app's DNS query would arrive. */
    fun send(packet: ByteArray) {
        deviceEnd!!.socket().send(DatagramPacket(packet, packet.size))
    }

    /** The next packet the service wrote back, or null after [timeoutMs]. */
    fun receive(timeoutMs: Int = 3000): ByteArray? {
        val socket = deviceEnd!!.socket()
        socket.soTimeout = timeoutMs
        val p = DatagramPacket(ByteArray(4096), 4096)
        return try { socket.receive(p); p.data.copyOf(p.length) } catch (_: java.net.SocketTimeoutException) { null }
    }
}
