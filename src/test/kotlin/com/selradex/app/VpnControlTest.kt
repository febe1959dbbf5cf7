/*
 * Checks, under Robolectric with the tunnel shadows, how filtering is switched on and off and
 * brought back after boot or relaunch. Starting from Home requests the notification permission and
 * VPN consent before any service start is queued. Stopping from Home or from the notification's
 * Stop action turns the engine off and clears the saved enabled flag. Boot and relaunch queue a
 * start only when that flag is set and consent is held. Each check reads what the components
 * queued through the application shadow's started-service queue.
 */
package com.selradex.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.selradex.app.data.Engine
import com.selradex.app.data.Prefs
import com.selradex.app.stubs.ShadowTunnelBuilder
import com.selradex.app.stubs.ShadowTunnelVpnService
import com.selradex.app.vpn.BootReceiver
import com.selradex.app.vpn.DnsVpnService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/** Filtering switched on and off from Home and from the notification, and brought back on start. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunnelBuilder::class, ShadowTunnelVpnService::class])
class VpnControlTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Takes the oldest queued service intent off the queue and returns its action, or null when
     * nothing is queued; each call consumes one entry.
     */
    private fun nextServiceAction() = shadowOf(app).nextStartedService?.action

    @Test
    fun homeStartAsksConsentThenStartsAndStopStops() {
        Engine.clear()
        compose.onNodeWithText("Start filtering").performClick()
        val activity = shadowOf(compose.activity)
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, activity.lastRequestedPermission.requestedPermissions[0])
        // The consent screen is started for a result, so the null check after it shows that no
        // service start is queued before the user answers.
        val consent = activity.nextStartedActivityForResult
        assertEquals(null, nextServiceAction())
        // Answering RESULT_OK, with an empty intent, stands for granted consent, which is what the
        // next line expects to have queued ACTION_START.
        activity.receiveResult(consent.intent, Activity.RESULT_OK, Intent())
        val start = shadowOf(app).nextStartedService
        assertEquals(DnsVpnService.ACTION_START, start.action)

        val service = startVpn(start)
        assertTrue(Prefs(app).vpnEnabled)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("selradex_vpn", notification.channelId)
        assertEquals("Stop", notification.actions.single().title)

        compose.onNodeWithText("Stop filtering").performClick()
        val stop = shadowOf(app).nextStartedService
        assertEquals(DnsVpnService.ACTION_STOP, stop.action)
        stopVpn(service, stop)
        assertFalse(Engine.running.value)
        assertFalse(Prefs(app).vpnEnabled)
        compose.onNodeWithText("Start filtering").assertExists()
    }

    @Test
    fun notificationStopEndsTheTunnel() {
        val service = startVpn()
        val n: Notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The Stop action holds a PendingIntent, and its saved intent is the command the system
        // would deliver to the service.
        stopVpn(service, shadowOf(n.actions.single().actionIntent).savedIntent)
        assertFalse(Engine.running.value)
        assertNull(DnsVpnService.active)
        assertFalse(Prefs(app).vpnEnabled)
    }

    @Test
    fun relaunchAndBootRestartOnlyWhenOnAndConsentHeld() {
        // Empties the queue first, so a start queued earlier can't be mistaken for one the
        // receiver queued.
        shadowOf(app).clearStartedServices()
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        BootReceiver().onReceive(app, boot)
        assertNull(nextServiceAction())          // filtering was off

        Prefs(app).vpnEnabled = true
        BootReceiver().onReceive(app, boot)
        assertNull(nextServiceAction())          // consent not held
        // A fresh activity with the flag on but consent missing also queues nothing.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(nextServiceAction())

        // By default Robolectric's VpnService.prepare returns a consent intent, meaning consent is
        // missing; a null result makes it report consent as held.
        ShadowVpnService.setPrepareResult(null)
        BootReceiver().onReceive(app, boot)
        assertEquals(DnsVpnService.ACTION_START, nextServiceAction())
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(DnsVpnService.ACTION_START, nextServiceAction())
    }
}
