package com.selradex.app.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.core.content.ContextCompat
import com.selradex.app.data.Prefs

// Autostart beim Booten — nur wenn die VPN aktiviert ist
// (siehe Prefs.vpnEnabled) und die VPN-Permission weiterhin erteilt ist.
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (action != Intent.ACTION_BOOT_COMPLETED && action != Intent.ACTION_LOCKED_BOOT_COMPLETED) return
        if (!Prefs(context).vpnEnabled) return
        if (VpnService.prepare(context) != null) return // Permission fehlt -> Autostart unmöglich.
        val svc = Intent(context, DnsVpnService::class.java).setAction(DnsVpnService.ACTION_START)
        ContextCompat.startForegroundService(context, svc)
    }
}
