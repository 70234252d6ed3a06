/*
 * Runs a staged connectivity recovery that stops at the first stage whose re-probe reaches GOOD or
 * EXCELLENT. The stages are: measure the current link, switch to another Wi-Fi network, request
 * mobile data, run whitelist diagnostics, try VPN endpoints, then hand over to the user. Each
 * stage first calls updatePhase, which sets the phase and hint and appends or replaces an entry in
 * the step list. completePhase closes the list with a finished SUCCESS step. The steps, phase and
 * hint are shared state read through the public getters, and each run clears only the steps.
 */
package ru.belsavo.app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import kotlinx.coroutines.delay
import ru.belsavo.app.model.ConnectionQuality
import ru.belsavo.app.model.RecoveryPhase
import ru.belsavo.app.model.RecoveryStep
import ru.belsavo.app.model.UserHint

class RecoveryOrchestrator(
    private val context: Context,
    private val probe: NetworkProbe,
    private val wifiManager: WifiFailoverManager,
    private val miniVpn: MiniVpnManager,
    private val log: (String) -> Unit,
) {
    /**
     * Ordered record of stages for one run; only the last entry can be in progress, because each
     * new phase marks the one before it completed.
     */
    private val _steps = mutableListOf<RecoveryStep>()
    /**
     * Returns a copy, so callers cannot change the internal list, and later updates do not appear
     * in a list already returned.
     */
    val steps: List<RecoveryStep> get() = _steps.toList()

    private var _phase: RecoveryPhase = RecoveryPhase.IDLE
    val phase: RecoveryPhase get() = _phase

    private var _hint: UserHint? = null
    val hint: UserHint? get() = _hint

    // ── Main recovery flow ──────────────────────────────────────────────────────
    suspend fun runFullRecovery(): ConnectionQuality {
        // Steps from an earlier run are dropped; phase and hint keep their old values until
        // updatePhase overwrites them just below.
        _steps.clear()

        // Phase 1 — Detect current state
        updatePhase(RecoveryPhase.DETECTING, mapOf(
            "network" to wifiManager.getCurrentSsid().ifEmpty { "Wi-Fi" }
        ))

        val currentResults = probe.probeHosts()
        // Quality combines host probe results with whether the system reports the network as
        // validated; only GOOD or EXCELLENT end the run here.
        val quality = probe.calculateQuality(currentResults, probe.isNetworkValidated())

        if (quality == ConnectionQuality.EXCELLENT || quality == ConnectionQuality.GOOD) {
            completePhase(RecoveryPhase.SUCCESS, mapOf("quality" to if (quality == ConnectionQuality.EXCELLENT) "отличное" else "хорошее"))
            return quality
        }

        // Phase 2 — Wi-Fi ranking scan
        updatePhase(RecoveryPhase.SCANNING_WIFI)
        val candidates = wifiManager.scanAndRankNetworks()
        log("Найдено Wi-Fi сетей: ${candidates.size}")

        // Phase 3 — Switch to best fallback.
        // Preference order:
        //   1. A trusted/authorized network that is NOT the current one.
        //   2. Any non-current network with score >= 80.
        updatePhase(RecoveryPhase.SWITCHING_WIFI)
        // Example: with candidates [A current and authorized, B score 85, C authorized score 40],
        // the first rule skips A and picks C; B is chosen only when no authorized non-current
        // network exists. A score of exactly 80 qualifies.
        val target = candidates.firstOrNull { it.isAuthorized && !it.isCurrent }
            ?: candidates.firstOrNull { !it.isCurrent && it.score >= 80 }

        if (target != null) {
            updatePhase(RecoveryPhase.SWITCHING_WIFI, mapOf("ssid" to target.ssid))
            log("Переключаемся на: ${target.ssid} (${target.bandLabel})")
            val ok = wifiManager.connectToNetwork(target)
            // A failed connect skips the re-probe and falls through to the mobile fallback.
            if (!ok) {
                log("Не удалось подключиться к ${target.ssid} — нужно подтверждение")
            } else {
                log("Подключено к ${target.ssid}")
                // delay suspends the coroutine for 3 seconds without blocking the thread, then the
                // new link is probed.
                delay(3000)
                val afterWifi = probe.probeHosts()
                val afterQuality = probe.calculateQuality(afterWifi, probe.isNetworkValidated())
                if (afterQuality == ConnectionQuality.GOOD || afterQuality == ConnectionQuality.EXCELLENT) {
                    completePhase(RecoveryPhase.SUCCESS, mapOf("network" to target.ssid, "vpn" to "без VPN"))
                    return afterQuality
                }
            }
        } else {
            log("Нет подходящей резервной Wi-Fi — добавьте доверенные сети")
        }

        // Phase 4 — Mobile fallback
        updatePhase(RecoveryPhase.MOBILE_FALLBACK)
        log("Пробуем мобильную сеть...")
        val mobileOk = wifiManager.requestMobileFallback()
        // If mobile is refused or its re-probe stays below GOOD, the run continues to whitelist
        // diagnostics.
        if (mobileOk) {
            delay(2500)
            val mobileResults = probe.probeHosts()
            val mobileQuality = probe.calculateQuality(mobileResults, probe.isNetworkValidated())
            if (mobileQuality == ConnectionQuality.GOOD || mobileQuality == ConnectionQuality.EXCELLENT) {
                completePhase(RecoveryPhase.SUCCESS, mapOf("network" to "Мобильная", "vpn" to "без VPN"))
                return mobileQuality
            }
        }

        // Phase 5 — Whitelist diagnostics (informational — not a hard failure)
        updatePhase(RecoveryPhase.WHITELIST_CHECK)
        val whitelistResults = probe.probeWhitelistHosts()
        val whitelistSummary = RussianWhitelist.summarize(whitelistResults)
        // Same phase as the previous call, so updatePhase replaces that step rather than adding a
        // second one, now with the summary in its hint.
        updatePhase(RecoveryPhase.WHITELIST_CHECK, mapOf("whitelist" to whitelistSummary))
        log(whitelistSummary)

        // Phase 6 — VPN auto-rotation
        updatePhase(RecoveryPhase.VPN_ROTATION, mapOf("endpoint" to "Россия → Европа → Азия"))
        val activeEndpoint = miniVpn.findBestEndpoint(log)

        // Once an endpoint is found the run ends with SUCCESS and returns the measured quality at
        // whatever level it is; an empty SSID is shown as "текущая".
        if (activeEndpoint != null) {
            // Phase 7 — Stabilize
            updatePhase(RecoveryPhase.STABILIZING)
            delay(2000)
            val finalResults = probe.probeHosts()
            val finalQuality = probe.calculateQuality(finalResults, probe.isNetworkValidated())
            val finalSsid = wifiManager.getCurrentSsid()
            completePhase(RecoveryPhase.SUCCESS, mapOf(
                "network" to finalSsid.ifEmpty { "текущая" },
                "vpn" to activeEndpoint.displayName,
            ))
            return finalQuality
        }

        // Phase 8 — Needs user
        updatePhase(RecoveryPhase.NEEDS_USER, mapOf(
            "reason" to "Автоперебор исчерпан. Выберите Wi-Fi или VPN-точку вручную."
        ))

        // Reached only when the Wi-Fi, mobile and VPN stages all failed; NEEDS_USER remains the
        // last, in-progress step.
        return ConnectionQuality.POOR
    }

    // Check if an external VPN app is active
    fun isExternalVpnActive(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Returns false when there is no active network or its capabilities are unavailable;
        // otherwise it returns true only if that network carries the VPN transport.
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }

    private fun updatePhase(phase: RecoveryPhase, ctx: Map<String, String> = emptyMap()) {
        _phase = phase
        // Only IDLE with an active VPN gets the external-VPN hint; every other phase takes its
        // hint from HintEngine.forPhase with ctx.
        _hint = if (phase == RecoveryPhase.IDLE && isExternalVpnActive()) {
            HintEngine.externalVpnHint()
        } else {
            HintEngine.forPhase(phase, ctx)
        }
        // A phase that is already the current step only updates it.
        if (_steps.lastOrNull()?.phase == phase) _steps.removeAt(_steps.lastIndex)
        // Without a hint, the title falls back to the phase name and the explanation to an empty
        // string.
        _steps.add(RecoveryStep(phase, _hint?.title ?: phase.name, _hint?.explanation ?: "", completed = false, inProgress = true))
        // Mark previous step as completed
        if (_steps.size >= 2) {
            val prev = _steps[_steps.lastIndex - 1]
            _steps[_steps.lastIndex - 1] = prev.copy(completed = true, inProgress = false)
        }
    }

    private fun completePhase(phase: RecoveryPhase, ctx: Map<String, String> = emptyMap()) {
        _phase = phase
        _hint = HintEngine.forPhase(phase, ctx)
        // Mark the currently active step as completed before appending the final one
        if (_steps.isNotEmpty()) {
            val last = _steps.lastIndex
            _steps[last] = _steps[last].copy(completed = true, inProgress = false)
        }
        // Unlike updatePhase, the title here falls back to an empty string rather than the phase
        // name.
        _steps.add(RecoveryStep(phase, _hint?.title ?: "", _hint?.explanation ?: "", completed = true))
    }
}
