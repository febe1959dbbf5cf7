package com.selradex.app.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.util.Log

import androidx.core.app.NotificationCompat

import com.selradex.app.MainActivity
import com.selradex.app.R
import com.selradex.app.data.AppResolver
import com.selradex.app.data.BlocklistManager
import com.selradex.app.data.Engine
import com.selradex.app.data.Prefs

import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The SelraDex DNS sink.
 *
 * Runs a foreground VpnService that installs a local tunnel routing ONLY our synthetic DNS addresses. Every app's DNS query hits
 * the tunnel instead of the real resolver. For each query we (a) attribute the owning app via the connectivity manager UID table, (b)
 * check the blocklist, (c) record the event in [Engine] for the UI, and (d) either synthesize a blocked reply immediately or forward
 * the query upstream via a socket protected from the VPN ([protect]) and write the reply back.
 *
 * IPv6 handling: besides the IPv4 tunnel we also advertise an IPv6 tunnel address and DNS server whenever the platform accepts it,
 * so IPv6 DNS queries are captured as well.
 */
class DnsVpnService : VpnService() {

    companion object {
        private const val TAG = "SelraDex"
        private const val V4_DNS = "10.111.222.3"
        private const val V6_DNS = "fd00:0:0:7::3"
        private const val V4_TUN = "10.111.222.1"   // tunnel interface's own address
        private const val V6_TUN = "fd00:0:0:7::1"
        private const val CHANNEL_ID = "selradex_vpn"
        private const val NOTIF_ID = 7
        const val ACTION_STOP = "com.selradex.app.STOP"
        const val ACTION_START = "com.selradex.app.START"

        /**
         * Static handle for the UI to call applySettings; cleared on stop, revoke and destroy.
         */
        @Volatile var active: DnsVpnService? = null
    }

    private var tunnel: ParcelFileDescriptor? = null
    private var output: FileOutputStream? = null
    private var worker: Thread? = null
    @Volatile private var running = false
    private lateinit var resolver: AppResolver
    private lateinit var prefs: Prefs
    // Supervised scope: refresh()/IO inside must not be killed if one child fails; cancelled on stopTunnel.
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /** Bounded pool for upstream forwards — prevents one thread-per-query resource exhaustion. */
    private val forwarders = Executors.newFixedThreadPool(16)
    /** Serializes all writes to the shared tunnel FileOutputStream (forwarder threads race otherwise). */
    private val writeLock = Any()
    /**
     * This is the default until refreshUpstream runs. It is volatile because forwarder threads
     * read it while network callbacks replace it.
     */
    @Volatile private var upstreamAddr: InetAddress = InetAddress.getByName("1.1.1.1")
    /** Usable system DNS servers detected from the underlying networks, in priority order. */
    @Volatile private var systemDns: List<InetAddress> = emptyList()
    /** Keeps a callback registered so upstream refreshes when the user changes DNS servers or switches network. */
    private var netCallback: ConnectivityManager.NetworkCallback? = null
    /** The background setup started by the last start command; active until startTunnel ends. */
    private var setup: Job? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                // Persist user intent BEFORE stopping so boot/restart won't auto-revive what the user switched off.
                try { Prefs(this).vpnEnabled = false } catch (_: Throwable) {}
                stopTunnel(); return START_NOT_STICKY
            }
        }
        // A repeated start while running, or while the tunnel is still being set up, keeps that tunnel.
        if (running || setup?.isActive == true) return START_STICKY
        active = this
        resolver = AppResolver(this)
        prefs = Prefs(this)
        prefs.vpnEnabled = true
        startForegroundNotification()
        // Bring the tunnel up OFF the main thread: establish(), blocklist load and network watching are potentially blocking.
        if (!scope.isActive) scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        setup = scope.launch { startTunnel() }
        return START_STICKY
    }

    private suspend fun startTunnel() {
        try {
            // Make sure there is a blocklist: cached copy first, download only if there is none.
            if (BlocklistManager.getDomainCount() == 0 && BlocklistManager.loadCache(this) == null) {
                try { BlocklistManager.refresh(this, prefs.blocklistUrl) } catch (_: Throwable) {}
            }
            Log.i(TAG, "startTunnel: rules=${BlocklistManager.getDomainCount()} domains, ${BlocklistManager.getSubstringCount()} keywords")

            // Only the DNS address gets a route, so all other traffic stays off the tunnel.
            val b = Builder().setSession("SelraDex").setMtu(1500)
                .addAddress(V4_TUN, 24).addDnsServer(V4_DNS).addRoute(V4_DNS, 32)
            // IPv6: advertise the fd00 tunnel so apps prefer it over real v6 DNS. Skipped if the platform rejects it.
            try { b.addAddress(V6_TUN, 64).addDnsServer(V6_DNS).addRoute(V6_DNS, 128) }
            catch (e: Exception) { Log.w(TAG, "IPv6 tunnel setup skipped: ${e.message}") }
            // Our own forwarder socket must keep working: exclude ourselves so protect() isn't even needed for it, but harmless either
            // way. Disallowing the app is also a robustness shield against our own DNS loop.
            try { b.addDisallowedApplication(packageName) } catch (_: Throwable) {}
            b.setBlocking(true)
            // setMetered exists from API 29; without it the VPN network counts as metered.
            if (Build.VERSION.SDK_INT >= 29) b.setMetered(false)

            val pfd = b.establish()
            if (pfd == null) { Log.e(TAG, "establish() returned null — no VPN consent or another VPN active"); stopTunnel(); return }
            Log.i(TAG, "VPN established, fd=${pfd.fileDescriptor}")
            tunnel = pfd
            output = FileOutputStream(pfd.fileDescriptor)
            // Set before the worker starts, because readLoop exits as soon as running is false.
            running = true
            Engine.setRunning(true)
            refreshUpstream()
            registerNetworkWatcher()
            worker = Thread({ readLoop(pfd) }, "megad-dns").apply { start() }
        } catch (e: Exception) {
            Log.e(TAG, "startTunnel failed", e)
            stopTunnel()
        }
    }

    private fun readLoop(pfd: ParcelFileDescriptor) {
        val input = FileInputStream(pfd.fileDescriptor)
        val buf = ByteArray(32768)
        var packets = 0L
        Log.i(TAG, "readLoop started")
        try {
            while (running) {
                val n = input.read(buf)
                // A zero-length read is retried, while end of stream or an exception, such as the
                // descriptor being closed by stopTunnel, ends the loop.
                if (n <= 0) { if (n < 0) break; continue }
                if (packets == 0L) Log.i(TAG, "first packet received ($n bytes)")
                packets++
                handlePacket(buf, n)
            }
        } catch (e: Exception) { Log.w(TAG, "readLoop ended: ${e.message}") }
        Log.i(TAG, "readLoop finished after $packets packets")
    }

    private fun handlePacket(packet: ByteArray, length: Int) {
        // Packets that don't parse as DNS queries are dropped without a reply.
        val q = DnsPacket.parse(packet, length) ?: return
        val host = q.qname
        // An empty name is forwarded without a blocklist check or an Engine record.
        if (host.isEmpty()) { forward(q); return }
        // -1 when the owner can't be found; it is still passed to the resolver and recorded.
        val uid = ownerUid(q)
        val app = resolver.resolve(uid)
        val rule = BlocklistManager.isBlocked(host)
        Log.d(TAG, "DNS ${q.qtypeName} $host [${app.label}] -> " + (if (rule != null) "BLOCK($rule)" else "allow"))
        if (rule != null) {
            Engine.record(host, q.qtypeName, uid, app.packageName, app.label, true, rule)
            // Blocked replies are written on the reader thread, and no upstream traffic is sent.
            val reply = DnsPacket.buildReply(q, DnsPacket.buildBlockedDns(q))
            writePacket(reply)
        } else {
            Engine.record(host, q.qtypeName, uid, app.packageName, app.label, false, null)
            forward(q)
        }
    }

    /** Forward the raw query to the real upstream resolver and write the reply back to the tunnel (bounded pool). */
    private fun forward(q: DnsPacket.Parsed) {
        forwarders.execute {
            // Each query gets its own socket, so a reply can only ever match the query that was
            // sent on it.
            val sock = DatagramSocket()
            try {
                // protect() lets this socket bypass the tunnel even if the disallowed-app
                // exclusion was rejected.
                protect(sock)
                // On timeout the exception is swallowed and no reply is written, so the querying
                // app sees no answer.
                sock.soTimeout = 5_000
                val up = DatagramPacket(q.dns, q.dns.size, upstreamAddr, 53)
                sock.send(up)
                val resp = ByteArray(4096)
                val rp = DatagramPacket(resp, resp.size)
                sock.receive(rp)
                // Only the received bytes are used; the rest of the 4096-byte buffer is discarded.
                val dnsBytes = resp.copyOf(rp.length)
                writePacket(DnsPacket.buildReply(q, dnsBytes))
            } catch (_: Exception) {
            } finally {
                sock.close()
            }
        }
    }

    /** Resolve the upstream DNS address + a human-readable label for /stats and the forwarder. */
    private fun refreshUpstream() {
        // Auto mode also caches the detected list. In manual mode an unparsable address leaves the
        // list empty, which falls through to 1.1.1.1.
        val resolved = if (prefs.dnsAuto) {
            systemDns = detectSystemDns(); systemDns
        } else {
            listOfNotNull(try { InetAddress.getByName(prefs.upstreamDns) } catch (_: Throwable) { null })
        }
        val pick = resolved.firstOrNull() ?: InetAddress.getByName("1.1.1.1")
        upstreamAddr = pick
        val label = if (prefs.dnsAuto) "Automático · ${pick.hostAddress}" else pick.hostAddress
        Engine.setUpstream(label ?: "1.1.1.1")
        Log.i(TAG, "upstream DNS -> $label (auto=${prefs.dnsAuto})")
    }

    /**
     * Discover the real (non-loopback, non-link-local) DNS of the active network(s) — the ISP's/Wi-Fi's DNS that the user wants to keep
     * using in "automático" mode. Walks every network with INTERNET, skipping VPN transports.
     */
    private fun detectSystemDns(): List<InetAddress> {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val out = mutableListOf<InetAddress>()
        try {
            for (net in cm.allNetworks) {
                val caps = cm.getNetworkCapabilities(net) ?: continue
                // Skipping VPN transports keeps this service's own tunnel out of the detected
                // servers.
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue // skip our own/other VPNs
                if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue
                cm.getLinkProperties(net)?.dnsServers?.forEach { d ->
                    if (isUsableDns(d) && d !in out) out.add(d)
                }
            }
        } catch (e: Exception) { Log.w(TAG, "detectSystemDns failed: ${e.message}") }
        // Prefer IPv4 ordering but keep both families.
        return out.sortedWith(Ipv4FirstComparator())
    }

    /** A DNS server we can actually forward to: real (not loopback/wildcard/link-local) and not our own tunnel. */
    private fun isUsableDns(addr: InetAddress): Boolean {
        if (addr.isLoopbackAddress || addr.isAnyLocalAddress || addr.isLinkLocalAddress) return false
        val ip = addr.hostAddress ?: return false
        // Dropping the tunnel's own DNS addresses keeps forwarded queries from being routed back
        // into the tunnel they came from.
        if (ip == V4_DNS || ip == V6_DNS) return false
        if (ip.startsWith("10.111.222.")) return false // our own tunnel range
        return true
    }

    /** Watch network/link changes so auto-detected DNS follows wifi<->mobile switches and user edits. */
    private fun registerNetworkWatcher() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val cb = object : ConnectivityManager.NetworkCallback() {
            // Each callback re-runs the full detection, and upstreamAddr is swapped atomically
            // through the volatile write.
            override fun onAvailable(network: Network) { refreshUpstream() }
            override fun onLost(network: Network) { refreshUpstream() }
            override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) { refreshUpstream() }
        }
        netCallback = cb
        try {
            val req = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
            // If registration fails the upstream stays fixed at the value resolved at start.
            cm.registerNetworkCallback(req, cb)
        } catch (_: Throwable) {}
    }

    private fun writePacket(data: ByteArray) {
        // Null after stopTunnel, so late forwarder replies are silently dropped.
        val o = output ?: return
        // Synchronize: multiple bounded-pool forwarder threads write concurrently; unsynchronized FileOutputStream writes would interleave/corrupt the tunnel stream.
        synchronized(writeLock) { try { o.write(data) } catch (_: Exception) {} }
    }

    /** Best-effort owner UID via ConnectivityManager (Android 10+). Returns -1 if unresolvable. */
    private fun ownerUid(q: DnsPacket.Parsed): Int {
        // getConnectionOwnerUid exists only from API 29.
        if (Build.VERSION.SDK_INT < 29) return -1
        return try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // The query's source is the app's socket (local) and its destination is the tunnel DNS
            // (remote).
            val local = InetSocketAddress(InetAddress.getByAddress(q.srcIp), q.srcPort)
            val remote = InetSocketAddress(InetAddress.getByAddress(q.dstIp), q.dstPort)
            cm.getConnectionOwnerUid(OsConstants.IPPROTO_UDP, local, remote)
        } catch (_: Exception) { -1 }
    }

    private fun stopTunnel() {
        // Cleared first so readLoop and applySettings stop acting before the resources below are
        // released.
        running = false
        active = null
        Engine.setRunning(false)
        netCallback?.let { try { (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it) } catch (_: Throwable) {} }
        netCallback = null
        worker?.interrupt()
        try { tunnel?.close() } catch (_: Throwable) {}
        tunnel = null
        try { output?.close() } catch (_: Throwable) {}
        output = null
        // Queued forwards never run, and running ones are interrupted.
        forwarders.shutdownNow()
        scope.cancel()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** Public hook so the UI can republish a preference change with the service running (re-resolves the upstream). */
    fun applySettings() { if (running) refreshUpstream() }

    override fun onRevoke() {
        // Persists the off state so a restart or boot doesn't bring back a tunnel that was
        // revoked.
        try { Prefs(this).vpnEnabled = false } catch (_: Throwable) {}
        stopTunnel()
    }

    override fun onDestroy() {
        running = false
        active = null
        super.onDestroy()
    }

    // ----- foreground notification -----
    private fun startForegroundNotification() {
        val nm = getSystemService(NotificationManager::class.java)
        val ch = NotificationChannel(CHANNEL_ID, getString(R.string.vpn_channel), NotificationManager.IMPORTANCE_LOW)
        ch.setShowBadge(false)
        nm.createNotificationChannel(ch)

        // FLAG_IMMUTABLE is required for PendingIntents on recent platform targets.
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // This routes back into onStartCommand with ACTION_STOP.
        val stop = PendingIntent.getService(this, 1,
            Intent(this, DnsVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE)

        val notif = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_flower_mono).setContentTitle("SelraDex active")
            .setContentText("Filtering DNS queries").setOngoing(true).setContentIntent(open)
            .addAction(0, "Stop", stop).setPriority(NotificationCompat.PRIORITY_LOW).build()
        // API 34 requires an explicit foreground service type.
        if (Build.VERSION.SDK_INT >= 34) startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
        else startForeground(NOTIF_ID, notif)
    }
}
