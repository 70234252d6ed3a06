/*
 * Checks each action that PrivacyAlertReceiver handles, using an intent with a package and a
 * CAMERA type. Allow shows a 15-minute toast, and the guard service then posts no alert with
 * actions for that app. Block shows a toast and asks PrivacyGuardService to refresh. Settings
 * opens the app's details screen. Without a package, nothing is started.
 */
package ru.belsavo.app.receiver

import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.belsavo.app.Host
import ru.belsavo.app.service.PrivacyGuardService
import ru.belsavo.app.settings.AppSettings

@RunWith(RobolectricTestRunner::class)
class PrivacyAlertReceiverTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = Host.end()

    /**
     * pkg is nullable so that a broadcast without a package can be sent.
     */
    private fun receive(action: String, pkg: String? = "com.spy.receiver") =
        PrivacyAlertReceiver().onReceive(app, Intent(action).putExtra(PrivacyAlertReceiver.EXTRA_PACKAGE, pkg)
            .putExtra(PrivacyAlertReceiver.EXTRA_TYPE, "CAMERA"))

    @Test
    fun allowLetsTheAppThroughForFifteenMinutes() {
        AppSettings(app).privacyGuardEnabled = true
        // The allowed app is recorded as active in the background, the case that would otherwise
        // raise an alert.
        Host.recordInBackground("com.spy.allowed")
        receive(PrivacyAlertReceiver.ACTION_ALLOW, "com.spy.allowed")
        assertEquals("Разрешено на 15 минут", ShadowToast.getTextOfLatestToast())
        Host.service(PrivacyGuardService::class.java, Intent(PrivacyGuardService.ACTION_START))
        // No notification carries actions, so no alert was raised for the allowed package.
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.none { it.actions != null })
    }

    @Test
    fun blockBlocksAndAsksTheServiceToRefresh() {
        receive(PrivacyAlertReceiver.ACTION_BLOCK)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Блокировка: "))
        val refresh = shadowOf(app).nextStartedService
        // The refresh is an explicit intent aimed at PrivacyGuardService.
        assertEquals(PrivacyGuardService::class.java.name, refresh.component!!.className)
        assertEquals(PrivacyGuardService.ACTION_REFRESH, refresh.action)
    }

    @Test
    fun settingsOpensTheAppsSettings() {
        receive(PrivacyAlertReceiver.ACTION_SETTINGS)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.action)
        // The package becomes a package: URI on the details intent.
        assertEquals("package:com.spy.receiver", opened.dataString)
    }

    @Test
    fun aBroadcastWithoutAPackageDoesNothing() {
        receive(PrivacyAlertReceiver.ACTION_SETTINGS, pkg = null)
        receive(PrivacyAlertReceiver.ACTION_BLOCK, pkg = null)
        // Both actions return early without a package, so neither an activity nor a service is
        // queued.
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(shadowOf(app).nextStartedService)
    }
}
