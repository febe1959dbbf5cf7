/*
 * Robolectric tests of decoy lookups and the advertising-ID reminder. A forced burst must send
 * five lookups and add them to the stored count, while an unforced one sends nothing with
 * automatic noise off. Automatic noise must start one loop with the app, then cancel and clear it
 * when switched off. The reminder must schedule one alarm repeating every 30 days, whose broadcast
 * posts a notification that opens system settings.
 */
package com.selradex.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.provider.Settings
import com.selradex.app.data.AdId
import com.selradex.app.data.NoiseEngine
import com.selradex.app.data.Prefs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Noise bursts, automatic noise, and the advertising-ID reminder. */
@RunWith(RobolectricTestRunner::class)
class NoiseAndReminderTest {
    /**
     * A getter, so every access reads through a fresh Prefs.
     */
    private val prefs get() = Prefs(app)

    @Test
    fun aBurstAddsWhatItSentAndAScheduledOneNeedsAutomaticNoise() {
        assertEquals(5, runBlocking { NoiseEngine.burst(app, true) })
        assertEquals(5L, prefs.noiseCount)
        // The unforced burst returns 0 because noiseAuto is off, and the count stays at 5.
        assertEquals(0, runBlocking { NoiseEngine.burst(app, false) })
        assertEquals(5L, prefs.noiseCount)
    }

    @Test
    fun automaticNoiseStartsWithTheAppAndStopsWhenOff() {
        prefs.noiseAuto = true
        app.onCreate()
        val loop = NoiseEngine.loop!!
        assertTrue(loop.isActive)
        // Applying again while automatic noise is on must keep the same loop rather than start a
        // second one.
        NoiseEngine.apply(app)
        assertSame(loop, NoiseEngine.loop)
        // Five lookups means the loop has run one burst of its own.
        waitFor { prefs.noiseCount == 5L }
        prefs.noiseAuto = false
        NoiseEngine.apply(app)
        assertFalse(loop.isActive)
        assertNull(NoiseEngine.loop)
    }

    @Test
    fun theReminderIsScheduledOnceAndPostsANotification() {
        AdId.scheduleReminder(app)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        assertEquals(1, alarms.size)
        assertEquals(30 * AlarmManager.INTERVAL_DAY, alarms[0].interval)

        // The alarm is fired by hand from its saved intent. The main looper is idled so the
        // receiver runs before notifications are read.
        app.sendBroadcast(shadowOf(alarms[0].operation).savedIntent)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Reset your advertising ID", shadowOf(n).contentTitle)
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(n.contentIntent).savedIntent.action)
    }
}
