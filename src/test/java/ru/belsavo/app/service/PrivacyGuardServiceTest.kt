/*
 * Exercises PrivacyGuardService, whose start command, as these tests show, posts alerts with
 * actions in the belsavo_security channel. setUp turns the guard on and calls
 * Host.recordInBackground for com.spy.app. Each test then adjusts AppSettings, usage stats,
 * running processes, audio recordings or cameras, and issues one or two start commands. Results
 * are read only from security-channel notifications that carry actions.
 */
package ru.belsavo.app.service

import android.app.ActivityManager
import android.app.NotificationManager
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowUsageStatsManager
import ru.belsavo.app.Host
import ru.belsavo.app.R
import ru.belsavo.app.settings.AppSettings

@RunWith(RobolectricTestRunner::class)
class PrivacyGuardServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val nm get() = app.getSystemService(NotificationManager::class.java)!!
    private val settings get() = AppSettings(app)

    @Before
    fun setUp() {
        Host.reset()
        settings.privacyGuardEnabled = true
        Host.recordInBackground("com.spy.app")
    }

    @After
    fun tearDown() = Host.end()

    private fun scan() = Host.service(PrivacyGuardService::class.java, Intent(PrivacyGuardService.ACTION_START))

    /**
     * Filtering on actions separates alerts from the service's other notifications in the same
     * channel.
     */
    private fun alerts() = shadowOf(nm).allNotifications.filter { it.channelId == "belsavo_security" && it.actions != null }

    @Test
    fun backgroundMicrophoneUseIsBlockedWithItsActions() {
        scan()
        val alert = alerts().single()
        assertEquals("Доступ заблокирован", alert.extras.getString("android.title"))
        // The action titles must be block, allow and settings, in that order.
        assertEquals(listOf(R.string.privacy_action_block, R.string.privacy_action_allow, R.string.privacy_action_settings).map { app.getString(it) },
            alert.actions.map { it.title.toString() })
    }

    @Test
    fun withoutBlockingTheUseIsOnlyReportedAndNotRepeatedWithinTheCooldown() {
        settings.privacyAutoBlock = false
        val controller = scan()
        // Without auto-block, the alert only reports the use. A second start command straight
        // after must not post it again.
        assertEquals("Использование микрофон", alerts().single().extras.getString("android.title"))
        nm.cancelAll()
        controller.startCommand(0, 2)
        assertTrue(alerts().isEmpty())
    }

    @Test
    fun whileThisAppIsOpenTheAppUsedBeforeItCountsAsForeground() {
        val now = System.currentTimeMillis()
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        // This app is used last, and com.spy.app five seconds earlier. Both fall inside an
        // interval that spans an hour either side of now. The alert must name com.spy.app rather
        // than this app.
        listOf(app.packageName to now, "com.spy.app" to now - 5_000).forEach { (pkg, used) ->
            usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setFirstTimeStamp(now - 3_600_000).setLastTimeStamp(now + 3_600_000).setLastTimeUsed(used).build())
        }
        scan()
        assertEquals("com.spy.app использует микрофон", alerts().single().extras.getString("android.text"))
    }

    @Test
    fun manualMicrophoneBlockBlocksEvenForegroundUse() {
        settings.privacyAutoBlock = false
        settings.privacyManualMicBlock = true
        // With no running processes listed, the block in this test must come from the manual
        // setting alone.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())
        scan()
        assertEquals("Доступ заблокирован", alerts().single().extras.getString("android.title"))
    }

    @Test
    fun manualCameraBlockBlocksACameraInUse() {
        // Emptying the active recording configurations removes microphone use, so the first scan
        // has nothing to alert on.
        shadowOf(app.getSystemService(AudioManager::class.java)).setActiveRecordingConfigurations(emptyList(), false)
        settings.privacyManualCameraBlock = true
        val controller = scan()
        assertTrue(alerts().isEmpty())
        val camera = app.getSystemService(CameraManager::class.java)!!
        shadowOf(camera).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        // The host reports a camera in use as no longer available.
        shadowOf(camera).removeCamera("0")
        // Idling the main looper delivers the camera availability callbacks before the second
        // start command.
        shadowOf(Looper.getMainLooper()).idle()
        controller.startCommand(0, 2)
        assertEquals("com.other.app: процесс остановлен", alerts().single().extras.getString("android.text"))
    }

    @Test
    fun aStopRequestPostsNothing() {
        // A stop intent must make the service stop itself without posting any notification.
        val controller = Host.service(PrivacyGuardService::class.java, Intent(PrivacyGuardService.ACTION_STOP))
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }
}
