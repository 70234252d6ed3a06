/*
 * Coordinates the app's network helpers: a probe, a Wi‑Fi failover manager, a mini VPN manager, a
 * cellular optimizer and stored settings. runDiagnostics gathers probe, cellular, Wi‑Fi and
 * recovery state into a NetworkSnapshot and publishes it through snapshot. autoOptimizeIfNeeded
 * and runRecovery build on that snapshot and may start the DNS VPN service. Toggles and strategy
 * changes are written to AppSettings or SharedPreferences, and VPN starts reach DnsVpnService as
 * intents. Actions are also written to a time‑stamped in‑memory log capped at 50 entries.
 */
package ru.belsavo.app.network

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.belsavo.app.model.CellularGeneration
import ru.belsavo.app.model.CellularSnapshot
import ru.belsavo.app.model.ConnectionQuality
import ru.belsavo.app.model.NetworkSnapshot
import ru.belsavo.app.model.OptimizationStrategy
import ru.belsavo.app.model.RecoveryPhase
import ru.belsavo.app.model.UserHint
import ru.belsavo.app.model.VpnEndpoint
import ru.belsavo.app.service.DnsVpnService
import ru.belsavo.app.service.NetworkMonitorService
import ru.belsavo.app.settings.AppSettings

class StrategyManager(private val context: Context) {

    private val probe = NetworkProbe(context)
    private val wifiFailover = WifiFailoverManager(context)
    private val miniVpn = MiniVpnManager(context)
    private val cellular = CellularOptimizer(context)
    private val settings = AppSettings(context)
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Null until runRecovery first runs. After that, each snapshot reads steps, hint, phase and
     * external‑VPN state from the most recent orchestrator, even once its run has finished.
     */
    private var recoveryOrchestrator: RecoveryOrchestrator? = null

    /**
     * Holds the latest result of runDiagnostics; until the first run it is a default
     * NetworkSnapshot.
     */
    private val _snapshot = MutableStateFlow(NetworkSnapshot())
    val snapshot: StateFlow<NetworkSnapshot> = _snapshot.asStateFlow()

    /**
     * Newest entries first, at most 50, filled only by addLog.
     */
    private val _log = MutableStateFlow<List<String>>(emptyList())
    val log: StateFlow<List<String>> = _log.asStateFlow()

    val appSettings: AppSettings get() = settings

    var autoOptimize: Boolean
        get() = settings.optimizationEnabled
        set(value) {
            settings.optimizationEnabled = value
        }

    var autoWifiFailover: Boolean
        get() = settings.autoWifiEnabled
        set(value) {
            settings.autoWifiEnabled = value
        }

    /**
     * The flag is saved before acting because startSmartVpn and enableInstagramMode return early
     * unless settings.vpnEnabled is already true. Turning it off stops the VPN; turning it on
     * starts Instagram routing or the smart VPN, depending on the saved mode.
     */
    var vpnEnabled: Boolean
        get() = settings.vpnEnabled
        set(value) {
            settings.vpnEnabled = value
            if (!value) {
                stopVpn()
            } else if (settings.instagramMode) {
                enableInstagramMode()
            } else {
                startSmartVpn()
            }
        }

    /**
     * Only the id is stored. A missing id, or one not found in ALL, reads back as SYSTEM. The
     * private setter is used by applyStrategy and findAndApplyBestStrategy.
     */
    var currentStrategy: OptimizationStrategy
        get() {
            val id = prefs.getString(KEY_STRATEGY, OptimizationStrategy.SYSTEM.id)
            return OptimizationStrategy.ALL.find { it.id == id } ?: OptimizationStrategy.SYSTEM
        }
        private set(value) {
            prefs.edit().putString(KEY_STRATEGY, value.id).apply()
        }

    val wifiManager: WifiFailoverManager get() = wifiFailover
    fun getMiniVpnManager(): MiniVpnManager = miniVpn
    fun getCellularOptimizer(): CellularOptimizer = cellular

    /**
     * Runs the probes one after another and builds a snapshot from them. Instagram hosts are
     * probed only in Instagram mode, and average latency and success rate always come from the
     * general hosts.
     */
    suspend fun runDiagnostics(): NetworkSnapshot {
        val (type, info) = probe.getNetworkInfo()
        val validated = probe.isNetworkValidated()
        val hostResults = probe.probeHosts()
        val whitelistResults = probe.probeWhitelistHosts()
        val instagramResults = if (settings.instagramMode) {
            probe.probeInstagramHosts()
        } else emptyList()

        // In Instagram mode quality is judged by the Instagram hosts when they were probed
        val qualityResults = instagramResults.ifEmpty { hostResults }
        val quality = probe.calculateQuality(qualityResults, validated)
        // Averages only successful latencies, or gives -1 when none succeeded; successes at 40 and
        // 60 ms give 50.
        val avgLatency = hostResults.filter { it.success }.map { it.latencyMs }
            .takeIf { it.isNotEmpty() }?.average()?.toLong() ?: -1L
        // coerceAtLeast(1) avoids dividing by zero when no hosts were probed; 3 successes out of 4
        // give 0.75.
        val successRate = hostResults.count { it.success }.toFloat() / hostResults.size.coerceAtLeast(1)

        val cellularSnap = cellular.getCurrentSnapshot()
        // A failing Wi‑Fi scan only empties the list instead of aborting diagnostics.
        val wifiRanked = try {
            wifiFailover.scanAndRankNetworks()
        } catch (_: Exception) {
            emptyList()
        }

        // Read once so every field below comes from the same orchestrator instance.
        val orchestrator = recoveryOrchestrator

        val snap = NetworkSnapshot(
            networkType = type,
            networkName = buildNetworkLabel(info, cellularSnap),
            isValidated = validated,
            quality = quality,
            averageLatencyMs = avgLatency,
            successRate = successRate,
            activeStrategy = currentStrategy.name,
            dnsServer = miniVpn.activeEndpoint?.dnsServer
                ?: currentStrategy.dnsServer.ifEmpty { "Системный" },
            vpnActive = DnsVpnService.isRunning,
            activeVpnEndpoint = miniVpn.activeEndpoint?.displayName
                ?: DnsVpnService.activeEndpointName,
            externalVpnDetected = orchestrator?.isExternalVpnActive() ?: false,
            probeResults = hostResults,
            whitelistResults = whitelistResults,
            wifiNetworks = wifiRanked,
            recoverySteps = orchestrator?.steps ?: emptyList(),
            userHint = orchestrator?.hint ?: buildSimpleHint(quality, settings),
            recoveryPhase = orchestrator?.phase ?: RecoveryPhase.IDLE,
            vpnEnabled = settings.vpnEnabled,
            optimizationEnabled = settings.optimizationEnabled,
            vpnMode = DnsVpnService.activeMode,
            cellularInfo = "${cellularSnap.getGenerationLabel()}${if (cellularSnap.bandInfo.isNotBlank()) " · ${cellularSnap.bandInfo}" else ""}",
            cellularAdvice = cellularSnap.getAdvice(),
            instagramMode = settings.instagramMode,
            message = buildStatusMessage(quality, validated, successRate, settings),
        )
        _snapshot.value = snap
        return snap
    }

    /**
     * When optimization is off it only logs. Otherwise it diagnoses, may ask the cellular
     * optimizer for a better channel, and hands over to Instagram routing when that mode and the
     * VPN are both on. Recovery starts only when quality is below GOOD.
     */
    suspend fun autoOptimizeIfNeeded(): OptimizationStrategy {
        if (!settings.optimizationEnabled) {
            addLog("Авто-оптимизация выключена")
            return currentStrategy
        }

        val snap = runDiagnostics()

        // Relies on ConnectionQuality's declaration order: DEGRADED and every constant declared
        // after it count as weak.
        if (settings.autoCellularEnabled &&
            snap.quality.ordinal >= ConnectionQuality.DEGRADED.ordinal
        ) {
            val cellSnap = cellular.getCurrentSnapshot()
            // Below G4's score the optimizer is asked to pick a better mobile channel. At G4 or
            // above the current one is kept.
            if (cellSnap.generation.score() < CellularGeneration.G4.score()) {
                addLog("Мобильная сеть слабая (${cellSnap.getGenerationLabel()}) — ищем лучший канал...")
                cellular.autoPickBestMobile()
            }
        }

        if (settings.instagramMode && settings.vpnEnabled) {
            enableInstagramMode()
            return currentStrategy
        }

        // EXCELLENT and GOOD need no recovery; every other quality falls through to runRecovery.
        if (snap.quality == ConnectionQuality.EXCELLENT ||
            snap.quality == ConnectionQuality.GOOD
        ) {
            return currentStrategy
        }

        addLog("Проблемы с интернетом — восстанавливаем автоматически...")
        return runRecovery()
    }

    /**
     * Creates a fresh orchestrator on every call and keeps it for later snapshots. With auto Wi‑Fi
     * on, the orchestrator runs its full recovery; otherwise an endpoint search runs only when the
     * VPN is on. Diagnostics are then rerun so the snapshot shows the outcome. The smart VPN is
     * started if the VPN is wanted but DnsVpnService reports it is not running.
     */
    suspend fun runRecovery(): OptimizationStrategy {
        if (!settings.optimizationEnabled) {
            addLog("Оптимизация выключена — включите переключатель")
            return currentStrategy
        }

        val orchestrator = RecoveryOrchestrator(
            context = context,
            probe = probe,
            wifiManager = wifiFailover,
            miniVpn = miniVpn,
            log = { addLog(it) },
        )
        recoveryOrchestrator = orchestrator

        if (settings.autoWifiEnabled) {
            orchestrator.runFullRecovery()
        } else if (settings.vpnEnabled) {
            miniVpn.findBestEndpoint { addLog(it) }
        }

        runDiagnostics()

        if (settings.vpnEnabled && !DnsVpnService.isRunning) {
            startSmartVpn()
        }

        return currentStrategy
    }

    /**
     * The mode is saved even with the VPN off, so it takes effect once vpnEnabled is later set to
     * true. The fallback uses first, which throws if every endpoint has that country and none has
     * that id.
     */
    fun enableInstagramMode() {
        settings.instagramMode = true
        if (!settings.vpnEnabled) return
        // Prefer the Netherlands endpoint, otherwise the first one outside Russia
        val endpoint = VpnEndpoint.ENDPOINTS.find { it.id == "eu_nl" }
            ?: VpnEndpoint.ENDPOINTS.first { it.country != "Россия" }
        addLog("Режим Instagram: настраиваем сеть...")
        startVpn(endpoint.dnsServer, "Instagram · ${endpoint.displayName}", "instagram", endpoint.id)
        miniVpn.applyEndpoint(endpoint)
    }

    /**
     * The mode is cleared first, so startSmartVpn and later vpnEnabled toggles no longer route to
     * Instagram.
     */
    fun disableInstagramMode() {
        settings.instagramMode = false
        if (settings.vpnEnabled) {
            startSmartVpn()
        } else {
            stopVpn()
        }
        addLog("Режим Instagram выключен")
    }

    /**
     * Reuses the mini VPN's active endpoint, or else the first of its ordered list, which must not
     * be empty. The full VPN setting sends "full"; otherwise the mode is "smart".
     */
    fun startSmartVpn() {
        if (!settings.vpnEnabled) return
        val endpoint = miniVpn.activeEndpoint
            ?: miniVpn.orderedEndpoints().first()
        val mode = when {
            settings.fullVpnMode -> "full"
            else -> "smart"
        }
        startVpn(
            dns = endpoint.dnsServer,
            label = endpoint.displayName,
            mode = mode,
            endpointId = endpoint.id,
        )
    }

    /**
     * Always routes through the ru_msk endpoint in whitelist mode; first throws if that id is
     * missing from ENDPOINTS.
     */
    fun startWhitelistVpn() {
        if (!settings.vpnEnabled) return
        val ru = VpnEndpoint.ENDPOINTS.first { it.id == "ru_msk" }
        startVpn(
            dns = ru.dnsServer,
            label = "Белый список · ${ru.city}",
            mode = "whitelist",
            endpointId = ru.id,
        )
    }

    /**
     * The stored strategy changes only when an endpoint is found. It becomes the strategy sharing
     * that endpoint's DNS server, or CLOUDFLARE when none matches. No VPN is started here.
     */
    suspend fun findAndApplyBestStrategy(snapshot: NetworkSnapshot): OptimizationStrategy {
        if (!settings.vpnEnabled) return currentStrategy
        val endpoint = miniVpn.findBestEndpoint { addLog(it) }
        if (endpoint != null) {
            currentStrategy = OptimizationStrategy.ALL.find { it.dnsServer == endpoint.dnsServer }
                ?: OptimizationStrategy.CLOUDFLARE
        }
        return currentStrategy
    }

    /**
     * The strategy is stored even with the VPN off, and in that case nothing is logged. With the
     * VPN on, a strategy that uses the VPN and has a DNS server starts the service in smart mode
     * without an endpoint id. Any other strategy stops the VPN.
     */
    fun applyStrategy(strategy: OptimizationStrategy) {
        currentStrategy = strategy
        if (!settings.vpnEnabled) return
        if (strategy.useVpn && strategy.dnsServer.isNotEmpty()) {
            startVpn(strategy.dnsServer, strategy.name, "smart", null)
        } else {
            stopVpn()
        }
        addLog("Применена стратегия: ${strategy.name}")
    }

    /**
     * Unknown ids are ignored without a log entry. The service keeps its current mode, read from
     * DnsVpnService.activeMode.
     */
    fun applyVpnEndpoint(endpointId: String) {
        if (!settings.vpnEnabled) {
            addLog("Сначала включите VPN")
            return
        }
        val endpoint = VpnEndpoint.ENDPOINTS.find { it.id == endpointId } ?: return
        miniVpn.applyEndpoint(endpoint)
        startVpn(endpoint.dnsServer, endpoint.displayName, DnsVpnService.activeMode, endpoint.id)
        addLog("VPN: ${endpoint.displayName}")
    }

    /**
     * Every VPN start goes through this one ACTION_START intent. The anti‑intercept flag is read
     * from settings when the intent is sent, and endpoint_id is added only when it is not null.
     */
    private fun startVpn(
        dns: String?,
        label: String?,
        mode: String,
        endpointId: String?,
    ) {
        val intent = Intent(context, DnsVpnService::class.java).apply {
            action = DnsVpnService.ACTION_START
            putExtra("dns_server", dns)
            putExtra("endpoint_name", label)
            putExtra("vpn_mode", mode)
            putExtra("anti_intercept", settings.antiInterceptEnabled)
            endpointId?.let { putExtra("endpoint_id", it) }
        }
        context.startService(intent)
    }

    /**
     * Stops through the mini VPN manager rather than by an intent to DnsVpnService, and leaves the
     * saved vpnEnabled flag unchanged.
     */
    fun stopVpn() {
        miniVpn.stop()
        addLog("VPN выключен")
    }

    /**
     * Every switch is cleared before anything is stopped, so later code reading settings sees
     * everything off. Then the VPN and the monitor service are stopped.
     */
    fun shutdownAll() {
        settings.appEnabled = false
        settings.vpnEnabled = false
        settings.optimizationEnabled = false
        settings.instagramMode = false
        stopVpn()
        val intent = Intent(context, NetworkMonitorService::class.java).apply {
            action = NetworkMonitorService.ACTION_STOP
        }
        context.stopService(intent)
        addLog("BelsaVo полностью выключен")
    }

    val isAppEnabled: Boolean get() = settings.appEnabled

    fun addLogPublic(message: String) = addLog(message)

    /**
     * New entries are put at the front, and take(50) drops the oldest; with 50 entries already
     * held, a new one pushes out the last.
     */
    private fun addLog(message: String) {
        Log.d(TAG, message)
        val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        _log.value = (listOf("[$time] $message") + _log.value).take(50)
    }

    /**
     * Uses the probe's name unless it is blank or the generic mobile label. In those cases it uses
     * the cellular generation label, or the given name if that label is blank too.
     */
    private fun buildNetworkLabel(name: String, cell: CellularSnapshot): String {
        if (name.isNotBlank() && name != "Мобильная сеть") {
            return name
        }
        return cell.getGenerationLabel().ifBlank { name }
    }

    /**
     * Used only before any orchestrator exists. Only the all‑off case gets its own text; otherwise
     * the idle‑phase hint from HintEngine is returned.
     */
    private fun buildSimpleHint(
        quality: ConnectionQuality,
        settings: AppSettings,
    ): UserHint {
        if (!settings.vpnEnabled && !settings.optimizationEnabled) {
            return UserHint(
                "Всё выключено",
                "Включите «Защита VPN» или «Авто-помощь», если интернет не работает.",
                "Большие переключатели вверху экрана.",
            )
        }
        return HintEngine.forPhase(RecoveryPhase.IDLE)
    }

    /**
     * Order matters: the all‑off and Instagram checks win over any quality, and an unvalidated
     * network is reported before POOR or DEGRADED. POOR with successRate 0.25 shows 25%. EXCELLENT
     * and any other unmatched quality reach the last branch.
     */
    private fun buildStatusMessage(
        quality: ConnectionQuality,
        validated: Boolean,
        successRate: Float,
        settings: AppSettings,
    ): String {
        return when {
            !settings.vpnEnabled && !settings.optimizationEnabled ->
                "Режим ожидания — всё выключено"
            settings.instagramMode ->
                "Режим Instagram — сеть настроена для просмотра"
            quality == ConnectionQuality.OFFLINE ->
                "Интернет не работает — нажмите «Починить интернет»"
            !validated ->
                "Интернет ограничен — BelsaVo уже помогает"
            quality == ConnectionQuality.POOR ->
                "Интернет слабый (${(successRate * 100).toInt()}%) — идёт настройка"
            quality == ConnectionQuality.DEGRADED ->
                "Интернет нестабильный — подстраиваем сеть"
            quality == ConnectionQuality.GOOD ->
                "Интернет работает нормально ✓"
            else ->
                "Интернет работает отлично ✓"
        }
    }

    /**
     * KEY_STRATEGY stores the current strategy id in the belsavo_prefs preferences file.
     */
    companion object {
        private const val TAG = "StrategyManager"
        private const val PREFS = "belsavo_prefs"
        private const val KEY_STRATEGY = "current_strategy"
    }
}
