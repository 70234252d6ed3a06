/*
 * Runs the main screen: it binds every switch and button to settings held by StrategyManager, and
 * from those settings it starts or stops the network monitor, the privacy guard and the VPN. On
 * create it either runs a permission chain (notifications on Android 13 and up, then location,
 * then startServices) or shows the disabled state when the app is switched off. Each VPN action
 * goes through requestVpn, which holds the action in pendingVpnAction while the system consent
 * screen is open. The snapshot and log flows from StrategyManager are collected for the activity's
 * lifetime. Code that sets a switch raises isUpdatingUi first, so that switch's listener does not
 * treat the change as a user tap.
 */
package ru.belsavo.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.belsavo.app.databinding.ActivityMainBinding
import ru.belsavo.app.model.ConnectionQuality
import ru.belsavo.app.model.NetworkSnapshot
import ru.belsavo.app.model.OptimizationStrategy
import ru.belsavo.app.model.ProbeResult
import ru.belsavo.app.model.VpnEndpoint
import ru.belsavo.app.model.WifiNetworkCandidate
import ru.belsavo.app.network.StrategyManager
import ru.belsavo.app.privacy.PrivacyGuardManager
import ru.belsavo.app.security.AntiInterceptGuard
import ru.belsavo.app.service.DnsVpnService
import ru.belsavo.app.service.NetworkMonitorService
import ru.belsavo.app.service.PrivacyGuardService

class MainActivity : AppCompatActivity() {

    /**
     * Internal, so other classes in the module can reach the views. It must not be read before
     * onCreate assigns it.
     */
    internal lateinit var binding: ActivityMainBinding
    internal lateinit var strategyManager: StrategyManager
    /**
     * Holds at most one action waiting for VPN consent. A second requestVpn before the result
     * arrives replaces the first action.
     */
    private var pendingVpnAction: (() -> Unit)? = null
    // Suppresses switch listeners while their state is set from code
    private var isUpdatingUi: Boolean = false

    /**
     * A grant continues the chain to the location request. A denial ends it, so this path starts
     * no services.
     */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) requestLocationAndStart()
    }

    /**
     * One granted permission out of the two is enough. For example, coarse granted and fine denied
     * still starts services. Only when both are denied does the rationale toast appear.
     */
    private val locationPermission = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.any { it }) startServices()
        else Toast.makeText(this, R.string.location_rationale, Toast.LENGTH_LONG).show()
    }

    /**
     * Diagnostics for phone state run only after a grant. A denial is silent.
     */
    private val phonePermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) lifecycleScope.launch { phonePermissionDiagnostics() }
    }

    /**
     * The pending action runs only on RESULT_OK. It is cleared in both cases, so a later consent
     * can never replay a stale action.
     */
    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) pendingVpnAction?.invoke()
        pendingVpnAction = null
        refreshUi()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // StrategyManager must exist before setupUi and observeState, because both read it right
        // away.
        strategyManager = StrategyManager(this)
        setupUi()
        observeState()

        // When the app is disabled, no permission is requested and no service is started until a
        // switch re-enables it.
        if (strategyManager.isAppEnabled) {
            requestPermissionsAndStart()
        } else {
            showAppDisabledState()
        }
    }

    private fun setupUi() {
        val settings = strategyManager.appSettings

        // Each initial isChecked is assigned before its listener is attached, so restoring saved
        // state triggers no actions.
        binding.switchVpn.isChecked = settings.vpnEnabled
        binding.switchVpn.setOnCheckedChangeListener { _, enabled ->
            if (isUpdatingUi) return@setOnCheckedChangeListener
            // Any manual use of this switch turns the app back on.
            ensureAppEnabled()
            if (enabled) {
                // Turning the switch on asks for VPN consent and runs the setup action only once
                // consent exists. Turning it off clears the flag and Instagram mode directly.
                requestVpn(VpnSetupAction(this))
            } else {
                strategyManager.vpnEnabled = false
                strategyManager.disableInstagramMode()
            }
            // Diagnostics rerun on both on and off, without waiting for the consent result.
            lifecycleScope.launch { strategyManager.runDiagnostics() }
        }

        binding.switchAutoOptimize.isChecked = settings.optimizationEnabled
        binding.switchAutoOptimize.setOnCheckedChangeListener { _, enabled ->
            if (isUpdatingUi) return@setOnCheckedChangeListener
            ensureAppEnabled()
            strategyManager.autoOptimize = enabled
            // Enabling starts the services. Disabling only stores the flag and leaves running
            // services alone.
            if (enabled) startServices()
        }

        binding.switchAutoWifi.isChecked = settings.autoWifiEnabled
        binding.switchAutoWifi.setOnCheckedChangeListener { _, enabled ->
            if (isUpdatingUi) return@setOnCheckedChangeListener
            strategyManager.autoWifiFailover = enabled
        }

        binding.switchAutoCellular.isChecked = settings.autoCellularEnabled
        binding.switchAutoCellular.setOnCheckedChangeListener { _, enabled ->
            if (isUpdatingUi) return@setOnCheckedChangeListener
            // This setting is written straight to settings, without going through StrategyManager
            // and without re-enabling the app.
            settings.autoCellularEnabled = enabled
        }

        binding.switchFullVpn.isChecked = settings.fullVpnMode
        binding.switchFullVpn.setOnCheckedChangeListener { _, enabled ->
            if (isUpdatingUi) return@setOnCheckedChangeListener
            settings.fullVpnMode = enabled
            // The VPN is restarted with the new mode only when it is enabled. Otherwise the mode
            // is just stored for the next start.
            if (settings.vpnEnabled) {
                requestVpn(StartSmartVpnAction(this))
            }
        }

        binding.switchPrivacyAlerts.isChecked = settings.privacyAlertsEnabled
        binding.switchPrivacyAlerts.setOnCheckedChangeListener { _, enabled ->
            if (isUpdatingUi) return@setOnCheckedChangeListener
            settings.privacyAlertsEnabled = enabled
            settings.privacyNotifyOnUse = enabled
            // This mirrors the value onto the notify switch, whose listener then writes the same
            // two settings back. The echo stops there, because setChecked does nothing when the
            // state is already equal.
            binding.switchPrivacyNotify.isChecked = enabled
            // The monitor restarts only when alerts are turned on and the monitor is already
            // running.
            if (enabled && NetworkMonitorService.isRunning) restartMonitorForPrivacy()
        }

        binding.switchPrivacyGuard.isChecked = settings.privacyGuardEnabled
        binding.switchPrivacyGuard.setOnCheckedChangeListener { _, enabled ->
            if (isUpdatingUi) return@setOnCheckedChangeListener
            ensureAppEnabled()
            settings.privacyGuardEnabled = enabled
            if (enabled) startPrivacyGuard() else stopPrivacyGuard()
            // The status text is refreshed after the start or stop request, so it reflects the
            // stored flag and usage access, not the service state.
            updatePrivacyGuardStatus()
        }

        binding.switchPrivacyAuto.isChecked = settings.privacyAutoBlock
        binding.switchPrivacyAuto.setOnCheckedChangeListener { _, enabled ->
            if (isUpdatingUi) return@setOnCheckedChangeListener
            settings.privacyAutoBlock = enabled
        }
        binding.switchPrivacyMic.isChecked = settings.privacyManualMicBlock
        binding.switchPrivacyMic.setOnCheckedChangeListener { _, enabled ->
            if (isUpdatingUi) return@setOnCheckedChangeListener
            settings.privacyManualMicBlock = enabled
        }
        binding.switchPrivacyCamera.isChecked = settings.privacyManualCameraBlock
        binding.switchPrivacyCamera.setOnCheckedChangeListener { _, enabled ->
            if (isUpdatingUi) return@setOnCheckedChangeListener
            settings.privacyManualCameraBlock = enabled
        }

        binding.switchPrivacyNotify.isChecked = settings.privacyNotifyOnUse
        binding.switchPrivacyNotify.setOnCheckedChangeListener { _, enabled ->
            if (isUpdatingUi) return@setOnCheckedChangeListener
            // This keeps privacyNotifyOnUse and privacyAlertsEnabled equal, in the same way the
            // alerts switch does.
            settings.privacyNotifyOnUse = enabled
            settings.privacyAlertsEnabled = enabled
            binding.switchPrivacyAlerts.isChecked = enabled
        }

        binding.btnPrivacyUsageAccess.setOnClickListener {
            startActivity(PrivacyGuardManager(this).openUsageAccessSettings())
        }

        binding.switchAntiIntercept.isChecked = settings.antiInterceptEnabled
        binding.switchAntiIntercept.setOnCheckedChangeListener { _, enabled ->
            if (isUpdatingUi) return@setOnCheckedChangeListener
            settings.antiInterceptEnabled = enabled
            // The VPN is restarted to apply the change only if it is both enabled in settings and
            // currently running.
            if (settings.vpnEnabled && DnsVpnService.isRunning) {
                requestVpn(StartSmartVpnAction(this))
            }
            updatePrivacyStatus()
        }

        binding.btnShutdownAll.setOnClickListener {
            shutdownEverything()
        }

        // Spinner positions are used below as direct indexes into ENDPOINTS and ALL, so adapter
        // order must match list order.
        val endpointNames = VpnEndpoint.ENDPOINTS.map { it.displayName }
        binding.spinnerVpnEndpoint.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, endpointNames)
        binding.spinnerStrategy.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, OptimizationStrategy.ALL.map { it.name })

        binding.btnToggleAdvanced.setOnClickListener {
            // Any state other than VISIBLE counts as hidden, so a tap on a GONE or INVISIBLE
            // section shows it.
            val visible = binding.advancedSection.visibility != View.VISIBLE
            binding.advancedSection.visibility = if (visible) View.VISIBLE else View.GONE
            binding.btnToggleAdvanced.text = if (visible) getString(R.string.hide_advanced) else getString(R.string.show_advanced)
            settings.showAdvanced = visible
        }
        // Restores the persisted section visibility. Note that the button label is set only on a
        // tap.
        binding.advancedSection.visibility = if (settings.showAdvanced) View.VISIBLE else View.GONE

        binding.btnInstagram.setOnClickListener { requestInstagram() }

        binding.btnOptimizeNow.setOnClickListener {
            // The button stays disabled until recovery finishes. This prevents overlapping runs
            // from repeated taps.
            binding.btnOptimizeNow.isEnabled = false
            lifecycleScope.launch { optimizeNow() }
        }

        binding.btnWhitelistVpn.setOnClickListener {
            requestVpn(StartWhitelistVpnAction(this))
        }

        binding.btnRotateVpn.setOnClickListener {
            // The snapshot value is read when the action runs, which is after consent, not at tap
            // time.
            requestVpn { lifecycleScope.launch { strategyManager.findAndApplyBestStrategy(strategyManager.snapshot.value) } }
        }

        binding.btnApplyStrategy.setOnClickListener {
            val strategy = OptimizationStrategy.ALL[binding.spinnerStrategy.selectedItemPosition]
            requestVpn { strategyManager.applyStrategy(strategy) }
        }

        binding.btnRememberWifi.setOnClickListener {
            val ssid = strategyManager.wifiManager.getCurrentSsid()
            // A blank SSID is treated as not connected to Wi-Fi.
            if (ssid.isBlank()) {
                Toast.makeText(this, "Вы не на Wi-Fi", Toast.LENGTH_SHORT).show()
            } else {
                strategyManager.wifiManager.authorizeNetwork(ssid)
                Toast.makeText(this, "Запомнили: $ssid", Toast.LENGTH_SHORT).show()
                // Diagnostics run again only after a network is remembered.
                lifecycleScope.launch { strategyManager.runDiagnostics() }
            }
        }

        binding.btnScanWifi.setOnClickListener {
            lifecycleScope.launch { renderWifiList(strategyManager.wifiManager.scanAndRankNetworks()) }
        }

        binding.btnApplyVpnEndpoint.setOnClickListener {
            val ep = VpnEndpoint.ENDPOINTS[binding.spinnerVpnEndpoint.selectedItemPosition]
            requestVpn { strategyManager.applyVpnEndpoint(ep.id) }
        }

        binding.btnToggleMonitor.setOnClickListener {
            // This toggles on the monitor's static running flag. The service starts or stops later,
            // so the labels show the state that this tap asks for.
            val start = !NetworkMonitorService.isRunning
            if (start) startServices() else stopServices()
            // startServices returns early while the app is disabled, so the labels claim running
            // only if a start can actually happen.
            refreshUi(start && strategyManager.isAppEnabled)
        }

        // These calls run once at the end of setup. The privacy guard is started here when
        // enabled, apart from the permission chain.
        requestPhoneStateIfNeeded()
        updatePrivacyStatus()
        updatePrivacyGuardStatus()
        if (settings.privacyGuardEnabled) startPrivacyGuard()
    }

    private fun startPrivacyGuard() {
        val intent = Intent(this, PrivacyGuardService::class.java).apply {
            action = PrivacyGuardService.ACTION_START
        }
        // startForegroundService is used so the start is allowed from the background on newer
        // Android versions.
        ContextCompat.startForegroundService(this, intent)
    }

    private fun stopPrivacyGuard() {
        val intent = Intent(this, PrivacyGuardService::class.java).apply {
            action = PrivacyGuardService.ACTION_STOP
        }
        stopService(intent)
    }

    private fun updatePrivacyGuardStatus() {
        // Status text is the on or off line, plus a second line when usage access has not been
        // granted.
        val guard = PrivacyGuardManager(this)
        val text = buildString {
            append(if (strategyManager.appSettings.privacyGuardEnabled) {
                getString(R.string.privacy_guard_status_on)
            } else {
                getString(R.string.privacy_guard_status_off)
            })
            if (!guard.hasUsageAccess()) {
                append("\n")
                append(getString(R.string.privacy_usage_access))
            }
        }
        binding.tvPrivacyGuardStatus.text = text
    }

    /**
     * This only flips the stored flag. Starting services is left to the caller.
     */
    private fun ensureAppEnabled() {
        if (!strategyManager.isAppEnabled) {
            strategyManager.appSettings.appEnabled = true
        }
    }

    private fun showAppDisabledState() {
        // Switches are cleared under the guard so their listeners do not send VPN or optimize
        // requests.
        isUpdatingUi = true
        binding.switchVpn.isChecked = false
        binding.switchAutoOptimize.isChecked = false
        isUpdatingUi = false
        binding.tvStatusEmoji.text = "😴"
        binding.tvStatusTitle.text = "Выключено"
        binding.tvStatusMessage.text = getString(R.string.app_disabled)
        binding.cardStatus.setCardBackgroundColor(ContextCompat.getColor(this, R.color.card_status))
        refreshUi()
    }

    private fun shutdownEverything() {
        // The privacy guard is stopped here, before strategyManager.shutdownAll, and the screen
        // then switches to the disabled state.
        stopPrivacyGuard()
        strategyManager.shutdownAll()
        isUpdatingUi = true
        binding.switchVpn.isChecked = false
        binding.switchAutoOptimize.isChecked = false
        isUpdatingUi = false
        showAppDisabledState()
        Toast.makeText(this, R.string.shutdown_done, Toast.LENGTH_LONG).show()
    }

    private fun restartMonitorForPrivacy() {
        // Only a running monitor is restarted.
        if (!NetworkMonitorService.isRunning) return
        val intent = Intent(this, NetworkMonitorService::class.java).apply {
            action = NetworkMonitorService.ACTION_STOP
        }
        stopService(intent)
        lifecycleScope.launch {
            // startServices runs 500 ms later on lifecycleScope. It is cancelled if the activity
            // is destroyed first, and it does nothing if the app has been disabled by then.
            delay(500)
            startServices()
        }
    }

    internal fun updatePrivacyStatus() {
        // The protection check runs on every call, even when both features are off.
        val guard = AntiInterceptGuard(this)
        val status = guard.checkProtection()
        // The first match wins. With both anti-intercept and alerts off, the fixed message shows
        // even if protection fails. Otherwise the warning header is followed by one warning per
        // line.
        val text = when {
            !strategyManager.appSettings.antiInterceptEnabled &&
                !strategyManager.appSettings.privacyAlertsEnabled ->
                "Оповещения и защита выключены"
            status.isProtected -> getString(R.string.privacy_status_ok)
            else -> getString(R.string.privacy_status_warn) + "\n" + status.warnings.joinToString("\n")
        }
        binding.tvPrivacyStatus.text = text
    }

    private fun requestInstagram() {
        // Both Instagram mode and the app launch wait for VPN consent.
        requestVpn {
            strategyManager.enableInstagramMode()
            lifecycleScope.launch { openInstagram() }
        }
    }

    private fun observeState() {
        // Each collector gets its own coroutine, because collect suspends until lifecycleScope is
        // cancelled on destroy.
        lifecycleScope.launch {
            strategyManager.snapshot.collect(StatusCardCollector(this@MainActivity))
        }
        lifecycleScope.launch {
            strategyManager.log.collect(LogCollector(this@MainActivity))
        }
    }

    internal fun updateStatusCard(s: NetworkSnapshot) {
        // When the app is disabled, a snapshot only redraws the disabled state and leaves the
        // switches alone.
        if (!strategyManager.isAppEnabled) {
            showAppDisabledState()
            return
        }
        // Branch order decides overlaps. A snapshot with optimization and VPN both off shows the
        // sleep card even when offline. An OFFLINE snapshot with instagramMode true shows the
        // offline card.
        val (emoji, title, bgColor) = when {
            !s.optimizationEnabled && !s.vpnEnabled -> Triple(
                "😴", "Всё выключено", R.color.card_status
            )
            s.quality == ConnectionQuality.OFFLINE -> Triple(
                "❌", getString(R.string.status_offline), R.color.card_status_bad
            )
            s.quality == ConnectionQuality.POOR || s.quality == ConnectionQuality.DEGRADED -> Triple(
                "⚠️", getString(R.string.status_problem), R.color.card_status_bad
            )
            s.instagramMode -> Triple(
                "📷", "Instagram готов", R.color.card_status_ok
            )
            else -> Triple(
                "✅", getString(R.string.status_ok), R.color.card_status_ok
            )
        }
        binding.tvStatusEmoji.text = emoji
        binding.tvStatusTitle.text = title
        binding.tvStatusMessage.text = s.message
        binding.cardStatus.setCardBackgroundColor(ContextCompat.getColor(this, bgColor))

        // Switches follow the snapshot under the guard, so this never re-triggers VPN or
        // optimization requests.
        isUpdatingUi = true
        binding.switchVpn.isChecked = s.vpnEnabled
        binding.switchAutoOptimize.isChecked = s.optimizationEnabled
        isUpdatingUi = false
        updatePrivacyStatus()
    }

    fun renderProbeList(container: LinearLayout, results: List<ProbeResult>) {
        // Rows are rebuilt from scratch on each call. An empty list leaves the container empty.
        container.removeAllViews()
        results.forEach { r ->
            val tv = TextView(this).apply {
                text = "${r.host}: ${if (r.success) "✓ ${r.latencyMs} мс" else "✗"}"
                setTextColor(Color.parseColor(if (r.success) "#2E7D32" else "#C62828"))
                textSize = 13f
            }
            container.addView(tv)
        }
    }

    fun renderDetails(s: NetworkSnapshot) {
        // When networkName is blank, the network type's enum name is shown instead.
        binding.tvNetworkType.text = "${getString(R.string.label_network)}: ${s.networkName.ifBlank { s.networkType.name }}"
        binding.tvQuality.text = "${getString(R.string.label_quality)}: ${s.quality.name}"
        binding.tvQuality.setTextColor(ContextCompat.getColor(this, when (s.quality) {
            ConnectionQuality.EXCELLENT -> R.color.status_excellent
            ConnectionQuality.GOOD -> R.color.status_good
            ConnectionQuality.DEGRADED -> R.color.status_degraded
            ConnectionQuality.POOR -> R.color.status_poor
            ConnectionQuality.OFFLINE -> R.color.status_offline
        }))
        // -1 means no latency sample.
        binding.tvLatency.text = "${getString(R.string.label_latency)}: ${if (s.averageLatencyMs >= 0) "${s.averageLatencyMs} мс" else "—"}"
        // The fraction is scaled and truncated, not rounded. For example, 0.876 gives 87%.
        binding.tvSuccessRate.text = "${getString(R.string.label_availability)}: ${(s.successRate * 100).toInt()}%"
        binding.tvDns.text = "${getString(R.string.label_dns)}: ${s.dnsServer}"
        binding.tvStrategy.text = "${getString(R.string.label_strategy)}: ${s.activeStrategy}"
        binding.tvVpnStatus.text = getString(if (s.vpnActive) R.string.vpn_active else R.string.vpn_inactive)
        binding.tvActiveVpnEndpoint.text = s.activeVpnEndpoint.ifBlank { getString(R.string.active_vpn_none) }
        binding.tvExternalVpn.visibility = if (s.externalVpnDetected) View.VISIBLE else View.GONE
        binding.recoveryContainer.removeAllViews()
        s.recoverySteps.forEach { step ->
            binding.recoveryContainer.addView(TextView(this).apply {
                // Completed takes precedence over inProgress. A step with neither flag shows a
                // bullet.
                text = "${if (step.completed) "✓" else if (step.inProgress) "…" else "•"} ${step.title}: ${step.detail}"
                textSize = 13f
            })
        }
    }

    fun renderWifiList(networks: List<WifiNetworkCandidate>) {
        binding.wifiContainer.removeAllViews()
        // An empty result shows a hint row instead of networks.
        if (networks.isEmpty()) {
            binding.wifiContainer.addView(TextView(this).apply {
                text = "Нажмите «Обновить список Wi-Fi»"
                textSize = 13f
            })
            return
        }
        // At most six networks are listed, in the order given. The current network's row gets no
        // click handler.
        networks.take(6).forEach { n ->
            val row = TextView(this).apply {
                text = "${n.ssid} — ${n.bandLabel} (${n.signalDbm} dBm)"
                textSize = 14f
                setPadding(0, 8, 0, 8)
                if (!n.isCurrent) setOnClickListener {
                    lifecycleScope.launch { connectAndDiagnose(n) }
                }
            }
            binding.wifiContainer.addView(row)
        }
    }

    private fun requestVpn(action: () -> Unit) {
        // prepare returns null when consent already exists. In that case the action runs at once,
        // on the calling thread.
        val intent = VpnService.prepare(this)
        if (intent != null) {
            pendingVpnAction = action
            vpnPermission.launch(intent)
        } else {
            action()
        }
    }

    private fun requestPermissionsAndStart() {
        // POST_NOTIFICATIONS only exists from API 33. Below that level, the chain skips straight
        // to location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            requestLocationAndStart()
        }
    }

    private fun requestLocationAndStart() {
        // Only fine location is checked. If it is missing, fine and coarse are requested together.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            locationPermission.launch(arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ))
        } else {
            startServices()
        }
    }

    private fun requestPhoneStateIfNeeded() {
        // This request is made on every setupUi call while the permission is missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            phonePermission.launch(Manifest.permission.READ_PHONE_STATE)
        }
    }

    private fun startServices() {
        // Nothing starts while the app is disabled, and this includes calls from permission
        // callbacks.
        if (!strategyManager.isAppEnabled) return
        val intent = Intent(this, NetworkMonitorService::class.java).apply { action = NetworkMonitorService.ACTION_START }
        ContextCompat.startForegroundService(this, intent)
        if (strategyManager.appSettings.privacyGuardEnabled) startPrivacyGuard()
        // The VPN start also goes through consent, so it may be deferred to the consent result.
        if (strategyManager.vpnEnabled) requestVpn(StartSmartVpnAction(this))
        lifecycleScope.launch { strategyManager.runDiagnostics() }
        // The labels read the monitor flag right after the start request.
        refreshUi()
    }

    private fun stopServices() {
        // Only the monitor and the VPN are stopped. The privacy guard keeps running.
        val intent = Intent(this, NetworkMonitorService::class.java).apply { action = NetworkMonitorService.ACTION_STOP }
        stopService(intent)
        strategyManager.stopVpn()
    }

    /**
     * The default is evaluated at each call, so labels reflect the flag at that moment unless a
     * caller passes the state it expects.
     */
    private fun refreshUi(running: Boolean = NetworkMonitorService.isRunning) {
        // Both labels come from running, by default NetworkMonitorService.isRunning at call time.
        binding.btnToggleMonitor.text = if (running) getString(R.string.stop_monitor) else getString(R.string.start_monitor)
        binding.tvMonitorStatus.text = if (running) getString(R.string.monitor_running) else getString(R.string.monitor_stopped)
    }

    override fun onResume() {
        super.onResume()
        // Monitor labels are refreshed on every resume, even when the app is disabled.
        refreshUi()
        if (strategyManager.isAppEnabled) {
            // Each resume reruns diagnostics and then the privacy check, but only while the app is
            // enabled.
            lifecycleScope.launch { refreshPrivacyAfterDiagnostics() }
        }
    }
}
