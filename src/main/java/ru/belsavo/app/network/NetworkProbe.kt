/*
 * Measures reachability of the active network and turns it into app model values. It reads the
 * transport and validation state from ConnectivityManager, times TCP connects to host lists and
 * UDP round trips to each strategy's DNS server, and grades the probe results into a
 * ConnectionQuality. The probe and DNS methods switch to Dispatchers.IO themselves, so callers may
 * use any dispatcher. Every socket target passes through target(), which the belsavo.target
 * property can redirect. calculateQuality keeps no state and takes the output of a probe method
 * together with isNetworkValidated().
 */
package ru.belsavo.app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import ru.belsavo.app.model.ConnectionQuality
import ru.belsavo.app.model.DnsServerResult
import ru.belsavo.app.model.NetworkType
import ru.belsavo.app.model.OptimizationStrategy
import ru.belsavo.app.model.ProbeResult

/**
 * Holds only the Context used to look up ConnectivityManager and keeps no mutable state; each call
 * opens its own sockets.
 */
class NetworkProbe(private val context: Context) {

    companion object {
        /**
         * Probed by probeHosts on port 443. IP literals need no name lookup but the names do, so
         * timings for names also include resolution.
         */
        private val TEST_HOSTS = listOf(
            "1.1.1.1",
            "8.8.8.8",
            "google.com",
            "cloudflare.com",
            "ya.ru"
        )

        // Minimal DNS A-record query for www.example.com
        private val DNS_QUERY = byteArrayOf(
            0x00, 0x01, 0x01, 0x00, 0x00, 0x01,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x03, 0x77, 0x77, 0x77, 0x07, 0x65, 0x78, 0x61, 0x6D, 0x70, 0x6C, 0x65,
            0x03, 0x63, 0x6F, 0x6D, 0x00,
            0x00, 0x01, 0x00, 0x01
        )

        /**
         * The one setting that points every probe and DNS target at this machine: the system
         * property belsavo.target, "host" or "host:port". Unset on a phone, where the named host
         * and port are used.
         */
        fun target(host: String, port: Int): InetSocketAddress {
            val local = System.getProperty("belsavo.target") ?: return InetSocketAddress(host, port)
            return InetSocketAddress(local.substringBefore(':'), local.substringAfter(':', "$port").toInt())
        }
    }

    fun getNetworkInfo(): Pair<NetworkType, String> {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A missing active network or missing capabilities both report NONE with an empty label.
        val network = cm.activeNetwork ?: return NetworkType.NONE to ""
        val capabilities = cm.getNetworkCapabilities(network) ?: return NetworkType.NONE to ""

        val type = when {
            // VPN is tested first, so a VPN running over Wi-Fi or mobile reports VPN rather than
            // the underlying transport.
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> NetworkType.VPN
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.MOBILE
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.ETHERNET
            else -> NetworkType.OTHER
        }

        val name = when (type) {
            NetworkType.WIFI -> "Wi-Fi"
            NetworkType.MOBILE -> "Мобильная сеть"
            NetworkType.ETHERNET -> "Ethernet"
            NetworkType.VPN -> "VPN"
            NetworkType.OTHER -> "Другое"
            NetworkType.NONE -> ""
        }

        return type to name
    }

    fun isNetworkValidated(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Hosts are probed one after another, so when every connect times out the call takes up to 5 ×
     * 4000 ms = 20 s.
     */
    suspend fun probeHosts(): List<ProbeResult> = withContext(Dispatchers.IO) {
        TEST_HOSTS.map { host ->
            probeHost(host)
        }
    }

    suspend fun probeWhitelistHosts(): List<ProbeResult> = withContext(Dispatchers.IO) {
        // The result keeps the probe outcome but relabels host as "name (host)" for display.
        RussianWhitelist.TARGETS.map { target ->
            probeHost(target.host).copy(host = "${target.name} (${target.host})")
        }
    }

    suspend fun probeInstagramHosts(): List<ProbeResult> = withContext(Dispatchers.IO) {
        InstagramConfig.PROBE_HOSTS.map { host ->
            probeHost(host)
        }
    }

    suspend fun probeHost(host: String, port: Int = 443, timeoutMs: Int = 4000): ProbeResult = withContext(Dispatchers.IO) {
        // The clock starts before target() builds the address, which resolves host names, so the
        // latency covers the DNS lookup as well as the TCP handshake.
        val startTime = System.currentTimeMillis()
        try {
            val address = target(host, port)
            // Only the connect is timed. The socket is closed right away and no data is sent.
            Socket().use { socket ->
                socket.connect(address, timeoutMs)
            }
            val latency = System.currentTimeMillis() - startTime
            ProbeResult(host, true, latency)
        } catch (e: Exception) {
            val latency = System.currentTimeMillis() - startTime
            ProbeResult(host, false, latency, e.message)
        }
    }

    suspend fun testDnsServers(): List<DnsServerResult> = withContext(Dispatchers.IO) {
        // Strategies with an empty dnsServer are skipped.
        OptimizationStrategy.ALL
            .filter { it.dnsServer.isNotEmpty() }
            .map { strategy ->
                val latency = testDnsServer(strategy.dnsServer)
                DnsServerResult(
                    strategyName = strategy.name,
                    dnsServer = strategy.dnsServer,
                    success = latency >= 0,
                    latencyMs = latency.coerceAtLeast(0)
                )
            }
            .sortedBy { if (it.success) it.latencyMs else Long.MAX_VALUE }
    }

    /**
     * Returns the round-trip time in milliseconds, or -1 on any error or when no reply arrives
     * within timeoutMs.
     */
    private fun testDnsServer(dnsServer: String, timeoutMs: Int = 3000): Long {
        return try {
            val start = System.currentTimeMillis()
            DatagramSocket().use { socket ->
                socket.soTimeout = timeoutMs
                val serverAddress = target(dnsServer, 53)
                val sendPacket = DatagramPacket(DNS_QUERY, DNS_QUERY.size, serverAddress)
                socket.send(sendPacket)

                val receiveBuffer = ByteArray(512)
                val receivePacket = DatagramPacket(receiveBuffer, receiveBuffer.size)
                // Any datagram received counts as an answer and its contents are not checked. A
                // reply longer than 512 bytes is cut to the buffer size without an error.
                socket.receive(receivePacket)
            }
            System.currentTimeMillis() - start
        } catch (_: Exception) {
            -1L
        }
    }

    fun calculateQuality(results: List<ProbeResult>, validated: Boolean): ConnectionQuality {
        // An empty list means nothing was probed and is treated as offline.
        if (results.isEmpty()) return ConnectionQuality.OFFLINE

        val successRate = results.count { it.success }.toFloat() / results.size
        val avgLatency = results.filter { it.success }.map { it.latencyMs }.let {
            // The -1 arises only when no probe succeeded, and that case returns OFFLINE first, so
            // the latency branches never see it.
            if (it.isEmpty()) -1L else it.average().toLong()
        }

        // Branches are checked in order. With two of five successes (0.4) the result is DEGRADED
        // whether or not the network is validated. With one of five (0.2) it is POOR if validated
        // and OFFLINE if not. With all five succeeding at an average of 900 ms it is GOOD, and
        // above 2000 ms it is DEGRADED.
        return when {
            !validated && successRate < 0.3f -> ConnectionQuality.OFFLINE
            successRate == 0f -> ConnectionQuality.OFFLINE
            successRate < 0.4f -> ConnectionQuality.POOR
            successRate < 0.7f -> ConnectionQuality.DEGRADED
            avgLatency > 2000 -> ConnectionQuality.DEGRADED
            avgLatency > 800 -> ConnectionQuality.GOOD
            else -> ConnectionQuality.EXCELLENT
        }
    }

    suspend fun waitForNetwork(timeoutMs: Long = 15000): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // An already validated network returns at once without registering a callback.
        if (cm.activeNetwork != null && isNetworkValidated()) return true

        // On timeout the block is cancelled, which unregisters the callback through
        // invokeOnCancellation, and the null result becomes false.
        return withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine { cont ->
                val callback = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        // Unregistering here stops later callbacks. The isActive check skips
                        // resuming a continuation the timeout has already cancelled.
                        cm.unregisterNetworkCallback(this)
                        if (cont.isActive) cont.resumeWith(Result.success(true))
                    }

                    override fun onUnavailable() {
                        cm.unregisterNetworkCallback(this)
                        if (cont.isActive) cont.resumeWith(Result.success(false))
                    }
                }
                // Any network with the INTERNET capability triggers onAvailable, even one not yet
                // validated, so true from here is a weaker result than the early check.
                cm.registerNetworkCallback(
                    NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build(),
                    callback
                )
                cont.invokeOnCancellation {
                    cm.unregisterNetworkCallback(callback)
                }
            }
        } ?: false
    }

    fun getLinkDownstreamKbps(): Int {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return 0
        val caps = cm.getNetworkCapabilities(network) ?: return 0
        // A result of 0 covers no active network, missing capabilities and an SDK below 29 alike.
        return if (Build.VERSION.SDK_INT >= 29) caps.linkDownstreamBandwidthKbps else 0
    }
}
