/*
 * Chooses a VPN endpoint from VpnEndpoint.ENDPOINTS and controls DnsVpnService through start and
 * stop intents. The chosen endpoint id and the Russia-first flag are stored in a private
 * SharedPreferences file, so both survive restarts. findBestEndpoint goes through
 * orderedEndpoints, starts the service on each endpoint with applyEndpoint and then probes it,
 * keeping the first endpoint that answers.
 */
package ru.belsavo.app.network

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import kotlinx.coroutines.delay

import ru.belsavo.app.model.VpnEndpoint
import ru.belsavo.app.service.DnsVpnService
import ru.belsavo.app.settings.AppSettings

/**
 * Управление «мини-VPN»: выбор точки доступа и запуск DNS-VPN.
 */
class MiniVpnManager(private val context: Context) {
    private val probe = NetworkProbe(context)
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val settings = AppSettings(context)

    /**
     * Reads prefs on every access. An id that no longer matches any entry in ENDPOINTS reads back
     * as null. Writing null removes the key.
     */
    var activeEndpoint: VpnEndpoint?
        get() = prefs.getString(KEY_ENDPOINT, null)?.let { id ->
            VpnEndpoint.ENDPOINTS.firstOrNull { it.id == id }
        }
        private set(value) { prefs.edit().putString(KEY_ENDPOINT, value?.id).apply() }

    var preferRussianFirst: Boolean
        get() = prefs.getBoolean(KEY_RU_FIRST, true)
        set(v) { prefs.edit().putBoolean(KEY_RU_FIRST, v).apply() }

    fun orderedEndpoints(): List<VpnEndpoint> {
        val list = VpnEndpoint.ENDPOINTS.toMutableList()
        if (preferRussianFirst) {
            // sortBy is stable, so Russian endpoints move to the front and keep their relative
            // order: [A(DE), B(RU), C(FI)] becomes [B, A, C].
            list.sortBy { if (it.country == "Россия") 0 else 1 }
        }
        return list
    }

    /** Перебирает точки, проверяя DNS, relay и набор хостов; возвращает первую рабочую */
    suspend fun findBestEndpoint(log: (String) -> Unit): VpnEndpoint? {
        for (endpoint in orderedEndpoints()) {
            log("Пробуем VPN: ${endpoint.displayName}")
            applyEndpoint(endpoint)
            // Gives the service time to switch to the new DNS before the probes run.
            delay(1500)
            val dnsOk = probe.probeHost(endpoint.dnsServer, 53, 3000).success
            val relayOk = probe.probeHost(endpoint.relayIp, 443, 3000).success
            // At least two of the default hosts must succeed.
            val hostsOk = probe.probeHosts().count { it.success } >= 2
            // Any one of the three checks is enough to accept the endpoint.
            if (dnsOk || relayOk || hostsOk) {
                log("VPN точка работает: ${endpoint.displayName} (${endpoint.dnsServer})")
                activeEndpoint = endpoint
                return endpoint
            }
            log("Точка ${endpoint.city} не ответила — следующая...")
        }
        // On this path the service keeps running with the last endpoint tried, and that endpoint
        // stays stored.
        return null
    }

    fun applyEndpoint(endpoint: VpnEndpoint) {
        activeEndpoint = endpoint
        val intent = Intent(context, DnsVpnService::class.java).apply {
            action = DnsVpnService.ACTION_START
            putExtra("dns_server", endpoint.dnsServer)
            putExtra("endpoint_name", endpoint.displayName)
            putExtra("endpoint_id", endpoint.id)
            putExtra("vpn_mode", "smart")
            // The setting is read when the intent is built, so a later change needs another
            // applyEndpoint.
            putExtra("anti_intercept", settings.antiInterceptEnabled)
        }
        context.startService(intent)
    }

    fun stop() {
        activeEndpoint = null
        val intent = Intent(context, DnsVpnService::class.java).apply {
            action = DnsVpnService.ACTION_STOP
        }
        context.startService(intent)
    }

    companion object {
        private const val PREFS = "belsavo_vpn"
        private const val KEY_ENDPOINT = "active_endpoint"
        private const val KEY_RU_FIRST = "prefer_ru_first"
    }
}
