/*
 * Hosts the Compose UI and turns its start, stop and refresh callbacks into commands for
 * DnsVpnService and the application's blocklist refresh. Starting goes through the platform VPN
 * consent dialog when VpnService.prepare returns an intent, and only a RESULT_OK answer reaches
 * launchService. Otherwise the service is started directly in the foreground with ACTION_START.
 * Stopping sends ACTION_STOP with a plain startService call. On creation the activity also
 * restarts the service when saved preferences say it was enabled, DnsVpnService.active is null and
 * consent needs no prompt.
 */
package com.selradex.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color as AndroidColor
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.core.content.ContextCompat
import com.selradex.app.data.Prefs
import com.selradex.app.ui.AppRoot
import com.selradex.app.ui.theme.SelraDexTheme
import com.selradex.app.vpn.DnsVpnService

class MainActivity : ComponentActivity() {

    /**
     * Registered as a field so the launcher exists before the activity starts; a cancelled or
     * denied consent dialog leaves the service unstarted.
     */
    private val vpnConsent = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) launchService()
    }

    // Result is ignored; the VPN is started either way
    private val notifPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(
                AndroidColor.TRANSPARENT, AndroidColor.TRANSPARENT
            ),
            navigationBarStyle = SystemBarStyle.light(
                AndroidColor.TRANSPARENT, AndroidColor.TRANSPARENT
            )
        )
        setContent {
            SelraDexTheme {
                val wsc = calculateWindowSizeClass(this)
                AppRoot(
                    windowSizeClass = wsc,
                    onStart = { startVpn() },
                    onStop = { stopVpn() },
                    onRefresh = { (application as MegaDApp).refreshBlocklist() }
                )
            }
        }
        // Restore VPN on relaunch if it was enabled and consent is still granted
        val prefs = Prefs(this)
        // VpnService.prepare returns null only when consent is already held, so this restore path
        // never shows a dialog; the active check keeps a second start away from a running
        // instance.
        if (prefs.vpnEnabled && DnsVpnService.active == null &&
            VpnService.prepare(this) == null
        ) {
            launchService()
        }
    }

    private fun startVpn() {
        // On Android 13 and later the notification permission is requested without waiting for the
        // answer, so the consent dialog or service start below goes ahead at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        val consent = VpnService.prepare(this)
        if (consent != null) vpnConsent.launch(consent) else launchService()
    }

    private fun launchService() {
        val intent = Intent(this, DnsVpnService::class.java).setAction(DnsVpnService.ACTION_START)
        ContextCompat.startForegroundService(this, intent)
    }

    private fun stopVpn() {
        startService(Intent(this, DnsVpnService::class.java).setAction(DnsVpnService.ACTION_STOP))
    }
}
