/*
 * Drives MainActivity under Robolectric through its controls and checks what each one produces:
 * service start and stop requests, stored AppSettings, toasts, started activities and screen
 * texts. setUp lowers the services' running flags, points probes at the refusing local address and
 * grants VPN consent by default; tearDown ends the built screens and services and waits for their
 * coroutines. Most tests open the screen through openScreen, which drains the start's service
 * requests, so later queue reads see only what the tested click caused. onWifi and scanResults
 * fake the Wi-Fi state on the host side.
 */
package ru.belsavo.app

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.view.View
import android.widget.TextView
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
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.ShadowWifiInfo
import kotlinx.coroutines.runBlocking
import ru.belsavo.app.model.ConnectionQuality
import ru.belsavo.app.model.NetworkSnapshot
import ru.belsavo.app.model.OptimizationStrategy
import ru.belsavo.app.model.RecoveryPhase
import ru.belsavo.app.network.AuthorizedNetworkStore
import ru.belsavo.app.service.NetworkMonitorService
import ru.belsavo.app.service.PrivacyGuardService
import ru.belsavo.app.settings.AppSettings

/**
 * Background work and delayed posts from the screen move on while Host.waitUntil idles the main
 * looper, so tests that need a result poll through it.
 */
@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    /**
     * Getters, so each use fetches the application and builds a new AppSettings.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val settings get() = AppSettings(app)

    @Before
    fun setUp() {
        Host.reset()
        // VPN consent is held unless a test takes it back.
        ShadowVpnService.setPrepareResult(null)
    }

    /**
     * Closes the screens and destroys the services this test built, then fails if any of their
     * coroutines is still running.
     */
    @After
    fun tearDown() = Host.end()

    /**
     * Used as openScreen's before hook, so the VPN setting is already on when the screen is built.
     */
    private fun vpnOn(s: AppSettings) { s.vpnEnabled = true }

    /**
     * Calls Host.screen itself instead of openScreen, which would drain the queue, so the start's
     * own requests can be read: a monitor start, and a last VPN start in smart mode.
     */
    @Test
    fun startWithPermissionsStartsMonitorAndEnabledVpn() {
        shadowOf(app).grantPermissions(*Host.permissions)
        settings.vpnEnabled = true
        Host.screen()
        val started = Host.startedServices()
        assertTrue(started.any { it.action == NetworkMonitorService.ACTION_START })
        assertEquals("smart", started.last { it.action == "ru.belsavo.app.vpn.START" }.getStringExtra("vpn_mode"))
    }

    /**
     * Only notifications are granted, so the screen asks for the rest. Answering every request
     * with -1 (denied) must start no monitor and show the location rationale toast.
     */
    @Test
    fun deniedLocationStartsNothing() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val activity = Host.screen().get()
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { -1 })
        assertTrue(Host.startedServices().none { it.action == NetworkMonitorService.ACTION_START })
        assertEquals(activity.getString(R.string.location_rationale), ShadowToast.getTextOfLatestToast())
    }

    /**
     * With the app disabled, the card shows the off title and message, and the monitor button
     * sends no service request.
     */
    @Test
    fun disabledAppShowsOffStateAndStartsNothing() {
        val activity = openScreen { it.appEnabled = false }
        assertEquals("Выключено", activity.binding.tvStatusTitle.text.toString())
        assertEquals(activity.getString(R.string.app_disabled), activity.binding.tvStatusMessage.text.toString())
        activity.binding.btnToggleMonitor.performClick()
        assertTrue(Host.startedServices().isEmpty())
    }

    @Test
    fun vpnSwitchStartsSmartVpnAndStopsIt() {
        val activity = openScreen()
        activity.binding.switchVpn.performClick()
        val start = Host.lastVpnRequest()!!
        assertEquals("smart", start.getStringExtra("vpn_mode"))
        assertEquals("77.88.8.8", start.getStringExtra("dns_server"))
        assertTrue(settings.vpnEnabled)
        activity.binding.switchVpn.performClick()
        assertEquals("ru.belsavo.app.vpn.STOP", Host.lastVpnRequest()!!.action)
        assertFalse(settings.vpnEnabled)
    }

    /**
     * With the VPN already on, the full switch must send a new start whose mode is full.
     */
    @Test
    fun fullVpnSwitchRestartsInFullMode() {
        val activity = openScreen(::vpnOn)
        activity.binding.switchFullVpn.performClick()
        assertEquals("full", Host.lastVpnRequest()!!.getStringExtra("vpn_mode"))
    }

    /**
     * With the VPN on, the whitelist button must send a start in whitelist mode.
     */
    @Test
    fun whitelistButtonStartsWhitelistVpn() {
        val activity = openScreen(::vpnOn)
        activity.binding.btnWhitelistVpn.performClick()
        assertEquals("whitelist", Host.lastVpnRequest()!!.getStringExtra("vpn_mode"))
    }

    @Test
    fun endpointApplySwitchesToChosenEndpoint() {
        val activity = openScreen(::vpnOn)
        activity.binding.spinnerVpnEndpoint.setSelection(3)
        activity.binding.btnApplyVpnEndpoint.performClick()
        val start = Host.lastVpnRequest()!!
        assertEquals("eu_fi", start.getStringExtra("endpoint_id"))
        assertEquals("1.1.1.1", start.getStringExtra("dns_server"))
    }

    /**
     * When prepare returns an intent, the click sends no VPN request and starts the consent
     * activity for a result; the whitelist start goes out only after RESULT_OK comes back.
     */
    @Test
    fun withoutConsentTheActionWaitsForTheResult() {
        val activity = openScreen(::vpnOn)
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        activity.binding.btnWhitelistVpn.performClick()
        assertNull(Host.lastVpnRequest())
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertEquals("whitelist", Host.lastVpnRequest()!!.getStringExtra("vpn_mode"))
    }

    /**
     * One click on each switch must leave all three settings off.
     */
    @Test
    fun autoSwitchesStoreTheirSettings() {
        val activity = openScreen()
        activity.binding.switchAutoOptimize.performClick()
        activity.binding.switchAutoWifi.performClick()
        activity.binding.switchAutoCellular.performClick()
        assertFalse(settings.optimizationEnabled)
        assertFalse(settings.autoWifiEnabled)
        assertFalse(settings.autoCellularEnabled)
    }

    /**
     * Turning alerts off also unchecks notify and stores it off; turning notify back on checks
     * alerts and stores it on, so each switch pulls the other along.
     */
    @Test
    fun privacyAlertsAndNotifyMirrorEachOther() {
        val activity = openScreen()
        activity.binding.switchPrivacyAlerts.performClick()
        assertFalse(activity.binding.switchPrivacyNotify.isChecked)
        assertFalse(settings.privacyNotifyOnUse)
        activity.binding.switchPrivacyNotify.performClick()
        assertTrue(activity.binding.switchPrivacyAlerts.isChecked)
        assertTrue(settings.privacyAlertsEnabled)
    }

    /**
     * single() also checks that the click asks for no other service. After the stop, the status's
     * last line asks for usage access, and its button opens the system usage access settings.
     */
    @Test
    fun privacyGuardSwitchStartsAndStopsTheService() {
        val activity = openScreen()
        activity.binding.switchPrivacyGuard.performClick()
        assertEquals(PrivacyGuardService.ACTION_START, Host.startedServices().single().action)
        assertEquals(activity.getString(R.string.privacy_guard_status_on), activity.binding.tvPrivacyGuardStatus.text.lines().first())
        activity.binding.switchPrivacyGuard.performClick()
        assertEquals(PrivacyGuardService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(activity.getString(R.string.privacy_usage_access), activity.binding.tvPrivacyGuardStatus.text.lines().last())
        activity.binding.btnPrivacyUsageAccess.performClick()
        assertEquals(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    /**
     * On defaults the privacy status begins with the warning text. After alerts go off, clicking
     * anti-intercept must leave it off, and the status shows the fixed all-off text.
     */
    @Test
    fun antiInterceptSwitchAndPrivacyStatus() {
        val activity = openScreen()
        assertTrue(activity.binding.tvPrivacyStatus.text.startsWith(activity.getString(R.string.privacy_status_warn)))
        activity.binding.switchPrivacyAlerts.performClick()
        activity.binding.switchAntiIntercept.performClick()
        assertFalse(settings.antiInterceptEnabled)
        assertEquals("Оповещения и защита выключены", activity.binding.tvPrivacyStatus.text.toString())
    }

    /**
     * Stopped services are drained into a list because only the monitor's presence among them is
     * checked, not their order.
     */
    @Test
    fun shutDownAllClearsSettingsStopsServicesAndShowsOffState() {
        val activity = openScreen(::vpnOn)
        activity.binding.btnShutdownAll.performClick()
        assertFalse(settings.appEnabled || settings.vpnEnabled || settings.optimizationEnabled)
        assertEquals("ru.belsavo.app.vpn.STOP", Host.lastVpnRequest()!!.action)
        val stopped = generateSequence { shadowOf(app).nextStoppedService }.map { it.component!!.className }.toList()
        assertTrue(NetworkMonitorService::class.java.name in stopped)
        assertEquals("Выключено", activity.binding.tvStatusTitle.text.toString())
        assertEquals(activity.getString(R.string.shutdown_done), ShadowToast.getTextOfLatestToast())
    }

    /**
     * A tap while not on Wi-Fi must store nothing. onWifi then reports the quoted SSID, and the
     * store must keep it without the quotes.
     */
    @Test
    fun rememberWifiStoresTheCurrentSsid() {
        val activity = openScreen()
        activity.binding.btnRememberWifi.performClick()
        assertEquals("Вы не на Wi-Fi", ShadowToast.getTextOfLatestToast())
        assertTrue(AuthorizedNetworkStore(app).authorizedSsids.isEmpty())
        onWifi("\"Home\"")
        activity.binding.btnRememberWifi.performClick()
        assertEquals(setOf("Home"), AuthorizedNetworkStore(app).authorizedSsids)
    }

    /**
     * With no scan results the list shows only the placeholder row; with eight networks it must
     * stop at six rows.
     */
    @Test
    fun scanWifiListsAtMostSixNetworks() {
        val activity = openScreen()
        activity.binding.btnScanWifi.performClick()
        Host.settle(activity)
        assertEquals(1, activity.binding.wifiContainer.childCount)
        assertEquals("Нажмите «Обновить список Wi-Fi»", (activity.binding.wifiContainer.getChildAt(0) as TextView).text)
        // Eight results, two more than the list may show.
        scanResults((1..8).map { "Net$it" })
        activity.binding.btnScanWifi.performClick()
        // The row count is polled because the second scan finishes after the click returns.
        assertTrue(Host.waitUntil { activity.binding.wifiContainer.childCount == 6 })
    }

    /**
     * The tap must file one network request. Since the host never answers it, the test waits for
     * the callback to be removed and then for a new snapshot.
     */
    @Test
    fun wifiRowTapConnectsThenDiagnoses() {
        val activity = openScreen()
        scanResults(listOf("Cafe"))
        // Rows are drawn from a direct ranked scan instead of a scan click, so exactly one row
        // exists.
        activity.renderWifiList(runBlocking { activity.strategyManager.wifiManager.scanAndRankNetworks() })
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Kept for an identity comparison: any new snapshot object counts as a diagnosis having
        // run.
        val before = activity.strategyManager.snapshot.value
        activity.binding.wifiContainer.getChildAt(0).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // One registered callback means the tap filed exactly one network request.
        assertEquals(1, shadowOf(cm).networkCallbacks.size)
        // The host never answers the request: it times out, and diagnostics run after it.
        assertTrue(Host.waitUntil { shadowOf(cm).networkCallbacks.isEmpty() })
        assertTrue(Host.waitUntil { activity.strategyManager.snapshot.value !== before })
    }

    /**
     * runStartedServices actually runs the requested service, which sets isRunning. The second
     * click must send a stop and reset the button and status texts.
     */
    @Test
    fun monitorButtonTogglesTheServiceAndLabels() {
        val activity = openScreen()
        activity.binding.btnToggleMonitor.performClick()
        Host.runStartedServices(app)
        assertTrue(NetworkMonitorService.isRunning)
        activity.binding.btnToggleMonitor.performClick()
        assertEquals(NetworkMonitorService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(activity.getString(R.string.start_monitor), activity.binding.btnToggleMonitor.text.toString())
        assertEquals(activity.getString(R.string.monitor_stopped), activity.binding.tvMonitorStatus.text.toString())
    }

    /**
     * A second screen built with Host.screen must open with the section visible, so the choice has
     * to persist in settings.
     */
    @Test
    fun advancedToggleShowsHidesAndKeepsTheChoice() {
        val activity = openScreen()
        assertEquals(View.GONE, activity.binding.advancedSection.visibility)
        activity.binding.btnToggleAdvanced.performClick()
        assertEquals(View.VISIBLE, activity.binding.advancedSection.visibility)
        assertEquals(activity.getString(R.string.hide_advanced), activity.binding.btnToggleAdvanced.text.toString())
        assertTrue(settings.showAdvanced)
        assertEquals(View.VISIBLE, Host.screen().get().binding.advancedSection.visibility)
        activity.binding.btnToggleAdvanced.performClick()
        assertEquals(View.GONE, activity.binding.advancedSection.visibility)
        assertFalse(settings.showAdvanced)
    }

    /**
     * With farSide accepting every connection, the card should read OK, EXCELLENT and 100%. Five
     * probe rows mark the end of the diagnostics; the whitelist shows seven rows and the log at
     * most eight lines.
     */
    @Test
    fun snapshotIsDrawnIntoCardHintListsAndDetails() {
        Host.farSide().use {
            val activity = openScreen()
            assertTrue(Host.waitUntil { activity.binding.probeContainer.childCount == 5 })
            val b = activity.binding
            assertEquals(activity.getString(R.string.status_ok), b.tvStatusTitle.text.toString())
            assertEquals(7, b.whitelistContainer.childCount)
            assertEquals("Всё под контролем", b.tvHintTitle.text.toString())
            assertEquals("Качество: EXCELLENT", b.tvQuality.text.toString())
            assertTrue(b.tvLatency.text.endsWith(" мс"))
            assertEquals("Доступность: 100%", b.tvSuccessRate.text.toString())
            assertEquals(activity.getString(R.string.vpn_inactive), b.tvVpnStatus.text.toString())
            assertEquals(activity.getString(R.string.active_vpn_none), b.tvActiveVpnEndpoint.text.toString())
            assertTrue(b.tvLog.text.isEmpty() || b.tvLog.text.lines().size <= 8)
        }
    }

    /**
     * Snapshots are fed straight to StatusCardCollector. At GOOD only the cellular info shows; at
     * DEGRADED the advice is added on a second line.
     */
    @Test
    fun cellularAdviceShowsOnlyWhenTheConnectionIsPoor() {
        val activity = openScreen()
        val snapshot = NetworkSnapshot(cellularInfo = "3G", cellularAdvice = "Включите 4G", quality = ConnectionQuality.GOOD)
        runBlocking { StatusCardCollector(activity).emit(snapshot) }
        assertEquals("3G", activity.binding.tvCellularInfo.text.toString())
        runBlocking { StatusCardCollector(activity).emit(snapshot.copy(quality = ConnectionQuality.DEGRADED)) }
        assertEquals("3G\nВключите 4G", activity.binding.tvCellularInfo.text.toString())
    }

    /**
     * Probes are refused here, so recovery must end OFFLINE in NEEDS_USER. The button stays
     * disabled while recovery runs, and afterwards the progress bar is hidden and there is one row
     * per recovery step.
     */
    @Test
    fun fixInternetRunsTheRecovery() {
        val activity = openScreen()
        activity.binding.btnOptimizeNow.performClick()
        assertFalse(activity.binding.btnOptimizeNow.isEnabled)
        assertTrue(Host.waitUntil { activity.binding.btnOptimizeNow.isEnabled })
        val snapshot = activity.strategyManager.snapshot.value
        assertEquals(ConnectionQuality.OFFLINE, snapshot.quality)
        assertEquals(RecoveryPhase.NEEDS_USER, snapshot.recoveryPhase)
        assertEquals(snapshot.recoverySteps.size, activity.binding.recoveryContainer.childCount)
        assertEquals("Нужна ваша помощь", activity.binding.tvHintTitle.text.toString())
        assertEquals(View.GONE, activity.binding.progressBar.visibility)
    }

    /**
     * No Instagram package is installed on the host, so the click turns Instagram mode on, opens
     * the web address instead and shows the failure toast.
     */
    @Test
    fun instagramOpensItsSiteWhenTheAppIsAbsent() {
        val activity = openScreen()
        activity.binding.btnInstagram.performClick()
        assertTrue(settings.instagramMode)
        assertTrue(Host.waitUntil { shadowOf(activity).peekNextStartedActivity() != null })
        assertEquals("https://www.instagram.com", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(activity.getString(R.string.instagram_open_fail), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun strategyApplyStartsTheVpnWithItsDns() {
        val activity = openScreen(::vpnOn)
        activity.binding.spinnerStrategy.setSelection(2)
        activity.binding.btnApplyStrategy.performClick()
        assertEquals("8.8.8.8", Host.lastVpnRequest()!!.getStringExtra("dns_server"))
        assertEquals(OptimizationStrategy.GOOGLE, activity.strategyManager.currentStrategy)
    }

    /**
     * With probes answered, rotation must settle on the CLOUDFLARE strategy and the ru_msk
     * endpoint; the outcome depends on which endpoint the app tries first.
     */
    @Test
    fun rotateFindsAWorkingEndpoint() {
        Host.farSide().use {
            val activity = openScreen(::vpnOn)
            activity.binding.btnRotateVpn.performClick()
            assertTrue(Host.waitUntil { activity.strategyManager.currentStrategy == OptimizationStrategy.CLOUDFLARE })
            assertEquals("ru_msk", Host.lastVpnRequest()!!.getStringExtra("endpoint_id"))
        }
    }

    /**
     * Gives the active network Wi-Fi transport and a WifiInfo whose SSID is set as given, quotes
     * included, matching how Android reports it.
     */
    private fun onWifi(ssid: String) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val info = ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(ssid) }
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).setTransportInfo(info)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * Each network gets its own BSSID and a level 1 dBm weaker than the one before, all at 5180
     * MHz with WPA2.
     */
    private fun scanResults(ssids: List<String>) {
        val wifi = app.getSystemService(WifiManager::class.java)!!
        shadowOf(wifi).setScanResults(ssids.mapIndexed { i, name ->
            ScanResult().apply { SSID = name; BSSID = "00:00:00:00:00:0$i"; level = -50 - i; frequency = 5180; capabilities = "[WPA2]" }
        })
    }
}
