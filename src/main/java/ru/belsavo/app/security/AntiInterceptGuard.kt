/*
 * Builds a DNS-protection status from the VPN service's shared flags and the active network's
 * capabilities. checkProtection runs four checks in order and appends one message per check that
 * applies. It clears the protected flag when the VPN is off, another VPN is active, or the Wi-Fi
 * network is not validated. Positive notes and warnings share the same list.
 */
package ru.belsavo.app.security

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import ru.belsavo.app.service.DnsVpnService

/**
 * Проверка защищённости DNS-трафика от перехвата.
 */
class AntiInterceptGuard(private val context: Context) {

    /**
     * warnings also holds informational lines, so a protected status can still have a non-empty
     * list. dnsEncrypted only mirrors whether DnsVpnService is running.
     */
    data class InterceptStatus(
        val isProtected: Boolean,
        val warnings: List<String>,
        val dnsEncrypted: Boolean
    )

    fun checkProtection(): InterceptStatus {
        val warnings = mutableListOf<String>()
        /**
         * This starts true and is only ever cleared, so any single failing check makes the result
         * unprotected.
         */
        var protected = true

        // 1. Работает ли наш VpnService
        if (!DnsVpnService.isRunning) {
            warnings.add("VPN выключен — DNS не защищён от перехвата")
            protected = false
        } else {
            warnings.add("VPN активен — DNS идёт через защищённый канал")
        }

        // 2. Активен чужой VPN, а наш не запущен
        if (hasCompetingVpn()) {
            warnings.add("Обнаружен другой VPN — возможен конфликт и утечка DNS")
            protected = false
        }

        // 3. Wi-Fi сеть без подтверждённого (validated) подключения
        if (isUnsecuredWifi()) {
            warnings.add("Открытая Wi-Fi сеть — риск перехвата трафика")
            protected = false
        }

        // 4. Anti-intercept режим включён
        if (DnsVpnService.isRunning && DnsVpnService.antiInterceptEnabled) {
            warnings.add("Защита от прослушивания включена")
        }

        return InterceptStatus(protected, warnings, DnsVpnService.isRunning)
    }

    /**
     * A VPN transport on the active network counts only while DnsVpnService is off. A missing
     * network or missing capabilities gives false.
     */
    private fun hasCompetingVpn(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
               !DnsVpnService.isRunning
    }

    /**
     * A missing network, missing capabilities or any exception is treated as not unsecured.
     */
    private fun isUnsecuredWifi(): Boolean {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(network) ?: return false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } catch (e: Exception) { false }
    }
}
