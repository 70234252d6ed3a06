/*
 * Runs NetworkMonitorService under Robolectric with auto-optimization off and two fake running
 * processes, one of them named after a remote-access package. The service acts asynchronously, so
 * the tests poll with Host.waitUntil for a StrategyManager log line and for notification 102
 * before asserting. Together they check the foreground notification, the remote-access alert and
 * how it depends on the privacy-alerts setting. They also check the three notification channels.
 */
package ru.belsavo.app.service

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import ru.belsavo.app.Host
import ru.belsavo.app.R
import ru.belsavo.app.settings.AppSettings

@RunWith(RobolectricTestRunner::class)
class NetworkMonitorServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val nm get() = app.getSystemService(NotificationManager::class.java)!!

    @Before
    fun setUp() {
        Host.reset()
        // With optimization off, the tests expect the StrategyManager log line that autoHelpRan
        // looks for, and use it as the signal that auto-help has run.
        AppSettings(app).optimizationEnabled = false
        // Only the first process should trigger the alert; the second is an ordinary system
        // package.
        val remote = ActivityManager.RunningAppProcessInfo("com.anydesk.anydeskandroid", 4242, null)
        val ordinary = ActivityManager.RunningAppProcessInfo("com.android.phone", 4243, null)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(remote, ordinary))
    }

    @After
    fun tearDown() = Host.end()

    private fun startMonitor() = Host.service(NetworkMonitorService::class.java, Intent(NetworkMonitorService.ACTION_START))

    private fun autoHelpRan() = ShadowLog.getLogsForTag("StrategyManager").any { it.msg == "Авто-оптимизация выключена" }

    @Test
    fun runsAutoHelpAndReportsRemoteAccessWhileAlertsAreOn() {
        val controller = startMonitor()
        assertTrue(NetworkMonitorService.isRunning)
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("belsavo_monitor", notification.channelId)
        assertEquals(app.getString(R.string.monitor_notification_title), notification.extras.getString("android.title"))
        assertTrue(Host.waitUntil { autoHelpRan() })
        assertTrue(Host.waitUntil { shadowOf(nm).getNotification(102) != null })
        assertEquals("Обнаружена программа удалённого управления: com.anydesk.anydeskandroid",
            shadowOf(nm).getNotification(102).extras.getString("android.text"))
        // After destroy, a background recording with notify set must post nothing. Earlier
        // notifications are cleared first so the emptiness check only sees new ones.
        controller.destroy()
        assertFalse(NetworkMonitorService.isRunning)
        nm.cancelAll()
        Host.recordInBackground("com.spy.app", notify = true)
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }

    @Test
    fun reportsNothingWhileAlertsAreOff() {
        AppSettings(app).privacyAlertsEnabled = false
        startMonitor()
        // Waiting for auto-help first gives the monitor time to act, so the missing notification
        // is not just a timing effect.
        assertTrue(Host.waitUntil { autoHelpRan() })
        assertNull(shadowOf(nm).getNotification(102))
    }

    @Test
    fun channelsExistOnceTheAppStarts() {
        // No service is started in this test, so the channels must already exist from application
        // startup.
        val channels = nm.notificationChannels.associate { it.id to it.name.toString() }
        assertEquals(app.getString(R.string.channel_security), channels["belsavo_security"])
        assertEquals(app.getString(R.string.channel_monitor), channels["belsavo_monitor"])
        assertEquals(app.getString(R.string.channel_vpn), channels["belsavo_vpn"])
    }
}
