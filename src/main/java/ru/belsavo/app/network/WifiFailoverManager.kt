/*
 * Ranks visible WiFi access points and moves the whole process onto a chosen WiFi or cellular
 * network. scanAndRankNetworks collapses scan results to the strongest entry per SSID, scores each
 * one by signal, band, authorization and whether it is the current network, and sorts them best
 * first. connectToNetwork and requestMobileFallback each register a network request and suspend
 * until its callback answers or a timeout expires; on success they bind the process to that
 * network. Both go through holdRequest and the companion's heldRequest, so only the latest
 * successful request stays registered across all instances.
 */
package ru.belsavo.app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import ru.belsavo.app.model.WifiBand
import ru.belsavo.app.model.WifiNetworkCandidate

/**
 * Scans and ranks nearby WiFi networks and requests an alternative network path
 * (a chosen WiFi network or a cellular fallback).
 */
class WifiFailoverManager(private val context: Context) {
    private val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val authorizedStore = AuthorizedNetworkStore(context)

    /**
     * startScan runs asynchronously and is not awaited, so scanResults holds whatever results the
     * system has at that moment, which may come from an earlier scan.
     */
    suspend fun scanAndRankNetworks(): List<WifiNetworkCandidate> = withContext(Dispatchers.IO) {
        if (!wifiManager.isWifiEnabled) return@withContext emptyList()
        @Suppress("DEPRECATION")
        wifiManager.startScan()

        // Both the current SSID and the authorized set are in cleaned form, so each scanned SSID
        // is cleaned before it is compared against them.
        val current = getCurrentSsid()
        val authorized = authorizedStore.authorizedSsids
        val results = wifiManager.scanResults ?: emptyList()

        // Grouping by raw SSID merges a network's access points across bands. The highest level
        // wins, since levels are negative dBm: -48 beats -70, and that access point's frequency
        // decides the band.
        @Suppress("DEPRECATION")
        results
            .filter { it.SSID.isNotBlank() }
            .groupBy { it.SSID }
            .map { (ssid, duplicates) ->
                val best = duplicates.maxByOrNull { it.level } ?: duplicates.first()
                val band = bandFromFrequency(best.frequency)
                val cleanSsid = AuthorizedNetworkStore.cleanSsid(ssid)
                val isAuthorized = cleanSsid in authorized
                val isCurrent = cleanSsid == current
                val score = calculateScore(
                    rssi = best.level,
                    band = band,
                    authorized = isAuthorized,
                    current = isCurrent,
                    capabilities = best.capabilities
                )
                // The candidate keeps the raw SSID for display and connecting. isSecured is a
                // substring test on the capabilities string.
                WifiNetworkCandidate(
                    ssid = ssid,
                    bssid = best.BSSID ?: "",
                    signalDbm = best.level,
                    band = band,
                    frequencyMhz = best.frequency,
                    isSecured = best.capabilities.contains("WPA") || best.capabilities.contains("RSN") || best.capabilities.contains("WEP"),
                    isAuthorized = isAuthorized,
                    isCurrent = isCurrent,
                    score = score,
                    bandLabel = bandLabel(band, best.frequency),
                    hint = buildHint(band, isAuthorized, isCurrent, score)
                )
            }
            .sortedByDescending { it.score }
    }

    fun authorizeNetwork(ssid: String) = authorizedStore.authorize(ssid)
    fun revokeNetwork(ssid: String) = authorizedStore.revoke(ssid)
    fun isAuthorized(ssid: String): Boolean = authorizedStore.isAuthorized(ssid)

    suspend fun connectToNetwork(candidate: WifiNetworkCandidate): Boolean {
        // WifiNetworkSpecifier needs API 29, so older devices report failure without trying.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        // On timeout, withTimeoutOrNull cancels the coroutine, invokeOnCancellation unregisters
        // the callback, and the null result becomes false.
        return withTimeoutOrNull(25_000L) { suspendCancellableCoroutine { continuation ->
            try {
                @Suppress("DEPRECATION")
                val specifierBuilder = WifiNetworkSpecifier.Builder().setSsid(candidate.ssid)
                val request = NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .setNetworkSpecifier(specifierBuilder.build())
                    .build()
                val callback = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        // The request stays registered, since releasing it lets Android tear the
                        // network down; holdRequest releases the one it replaces.
                        holdRequest(this)
                        connectivityManager.bindProcessToNetwork(network)
                        // The isActive check keeps a late or repeated callback from resuming an
                        // already finished or cancelled continuation, which would throw.
                        if (continuation.isActive) continuation.resume(true)
                    }
                    override fun onUnavailable() {
                        // A refused request is unregistered here, so it does not stay alive.
                        connectivityManager.unregisterNetworkCallback(this)
                        if (continuation.isActive) continuation.resume(false)
                    }
                }
                connectivityManager.requestNetwork(request, callback)
                continuation.invokeOnCancellation {
                    try { connectivityManager.unregisterNetworkCallback(callback) } catch (_: Exception) {}
                }
            } catch (_: Exception) {
                // Any exception while building or registering the request resolves to false
                // instead of propagating.
                if (continuation.isActive) continuation.resume(false)
            }
        } } ?: false
    }

    /** Fallback without touching Wi‑Fi: ask Android for a cellular network with internet access and bind to it. */
    suspend fun requestMobileFallback(): Boolean = withTimeoutOrNull(20_000L) { suspendCancellableCoroutine { continuation ->
        try {
            // Requiring NET_CAPABILITY_INTERNET keeps cellular networks without internet access
            // from satisfying the request.
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    holdRequest(this)
                    connectivityManager.bindProcessToNetwork(network)
                    if (continuation.isActive) continuation.resume(true)
                }
                override fun onUnavailable() {
                    connectivityManager.unregisterNetworkCallback(this)
                    if (continuation.isActive) continuation.resume(false)
                }
            }
            connectivityManager.requestNetwork(request, callback)
            continuation.invokeOnCancellation {
                try { connectivityManager.unregisterNetworkCallback(callback) } catch (_: Exception) {}
            }
        } catch (_: Exception) {
            if (continuation.isActive) continuation.resume(false)
        }
    } } ?: false

    /** Keeps [callback]'s request, which the process binding rests on, and releases the previous one. */
    private fun holdRequest(callback: ConnectivityManager.NetworkCallback) {
        // The identity check stops a repeated onAvailable on the already held callback from
        // unregistering its own request.
        heldRequest?.takeIf { it !== callback }?.let {
            try { connectivityManager.unregisterNetworkCallback(it) } catch (_: Exception) {}
        }
        heldRequest = callback
    }

    fun getCurrentSsid(): String {
        // From Android S the WifiInfo comes from the active network's transportInfo. If the active
        // network is not WiFi, the cast gives null and the result is empty.
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val network = connectivityManager.activeNetwork ?: return ""
            val caps = connectivityManager.getNetworkCapabilities(network) ?: return ""
            caps.transportInfo as? WifiInfo
        } else @Suppress("DEPRECATION") wifiManager.connectionInfo
        // Cleaning here matches the form stored by AuthorizedNetworkStore, so equality checks
        // against authorized SSIDs line up.
        return AuthorizedNetworkStore.cleanSsid(info?.ssid.orEmpty())
    }

    /**
     * Example: 2412 MHz gives 2 GHz, 5180 gives 5 GHz and 5955 gives 6 GHz. 5910 falls between the
     * ranges and gives UNKNOWN.
     */
    private fun bandFromFrequency(freq: Int) = when (freq) {
        in 2400..2500 -> WifiBand.BAND_2GHZ
        in 4900..5900 -> WifiBand.BAND_5GHZ
        in 5925..Int.MAX_VALUE -> WifiBand.BAND_6GHZ
        else -> WifiBand.UNKNOWN
    }

    /**
     * An unknown band shows the raw frequency, for example "5910 МГц".
     */
    private fun bandLabel(band: WifiBand, freq: Int) = when (band) {
        WifiBand.BAND_6GHZ -> "6 ГГц ★★"
        WifiBand.BAND_5GHZ -> "5 ГГц ★ лучший"
        WifiBand.BAND_2GHZ -> "2.4 ГГц"
        WifiBand.UNKNOWN -> "$freq МГц"
    }

    private fun calculateScore(
        rssi: Int,
        band: WifiBand,
        authorized: Boolean,
        current: Boolean,
        capabilities: String
    ): Int {
        // Adding 120 maps typical dBm onto a positive base. Example: -60 dBm gives 60, a 5 GHz
        // band adds 25 for 85, authorization adds 40 for 125, and being current subtracts 10 for
        // 115.
        var score = rssi + 120
        if (band == WifiBand.BAND_5GHZ) score += 25
        if (band == WifiBand.BAND_6GHZ) score += 30
        if (authorized) score += 40
        // The penalty lets an alternative that would otherwise tie with the network in use rank
        // above it.
        if (current) score -= 10
        // Networks whose capabilities have [ESS] and no WPA or RSN get a small bonus.
        if (capabilities.contains("[ESS]") && !capabilities.contains("WPA") && !capabilities.contains("RSN")) score += 5
        return score
    }

    /**
     * Tags are joined with " · " in a fixed order, and the text always ends with the score, for
     * example "Доверенная · Рейтинг 125".
     */
    private fun buildHint(band: WifiBand, authorized: Boolean, current: Boolean, score: Int): String = buildString {
        if (current) append("Текущая · ")
        if (authorized) append("Доверенная · ")
        if (band == WifiBand.BAND_5GHZ || band == WifiBand.BAND_6GHZ) append("Рекомендуемый диапазон · ")
        append("Рейтинг $score")
    }

    /**
     * Being static, heldRequest is shared by every WifiFailoverManager, so a request made by one
     * instance is released when another instance holds a new one.
     */
    companion object {
        // One binding per process, so one held request, whichever manager made it.
        private var heldRequest: ConnectivityManager.NetworkCallback? = null
    }
}
