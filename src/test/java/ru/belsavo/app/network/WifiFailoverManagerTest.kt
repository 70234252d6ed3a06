/*
 * Checks how WifiFailoverManager ranks scanned networks, how AuthorizedNetworkStore cleans names,
 * and how connection requests are bound. Scans are deduplicated by SSID, unnamed networks are
 * dropped, and each entry gets a score, band and hint. A disabled radio returns nothing. grant
 * drives a suspend connect call on the main looper until it registers a callback, then makes the
 * host grant a network. Each new binding replaces the previous request.
 */
package ru.belsavo.app.network

import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import ru.belsavo.app.Host
import ru.belsavo.app.model.WifiBand

@RunWith(RobolectricTestRunner::class)
class WifiFailoverManagerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val wifi get() = app.getSystemService(WifiManager::class.java)!!

    private fun result(ssid: String, level: Int, frequency: Int, capabilities: String) = ScanResult().apply {
        // BSSID ends in the SSID length, so both Cafe entries share one BSSID.
        SSID = ssid; BSSID = "00:11:22:33:44:${ssid.length}"; this.level = level; this.frequency = frequency; this.capabilities = capabilities
    }

    @Test
    fun networksAreRankedBySignalBandAndTrust() {
        AuthorizedNetworkStore(app).authorize("\"Home\"")
        shadowOf(wifi).setScanResults(listOf(
            result("Cafe", -70, 2437, "[ESS]"),
            result("Cafe", -40, 2412, "[ESS]"),
            result("Home", -60, 5180, "[WPA2-PSK][ESS]"),
            result("Far", -90, 6000, "[WPA3]"),
            result("", -30, 2412, "[ESS]"),
        ))
        val ranked = runBlocking { WifiFailoverManager(app).scanAndRankNetworks() }
        // The two Cafe scans merge into one entry at the stronger -40 dBm, and the unnamed network
        // is dropped. Ranks: Home 5 GHz trusted 125, Cafe 2.4 GHz 85, Far 6 GHz 60.
        assertEquals(listOf("Home" to 125, "Cafe" to 85, "Far" to 60), ranked.map { it.ssid to it.score })
        // Home is trusted although it was authorized with quotes and scanned without them.
        val home = ranked[0]
        assertTrue(home.isAuthorized && home.isSecured)
        assertEquals(WifiBand.BAND_5GHZ, home.band)
        assertEquals("5 ГГц ★ лучший", home.bandLabel)
        assertEquals("Доверенная · Рекомендуемый диапазон · Рейтинг 125", home.hint)
        assertEquals(-40, ranked[1].signalDbm)
        // 6000 MHz falls in the 6 GHz band.
        assertEquals("6 ГГц ★★", ranked[2].bandLabel)
        @Suppress("DEPRECATION")
        wifi.isWifiEnabled = false
        // With Wi-Fi disabled, the scan yields an empty list even though scan results are still
        // set.
        assertTrue(runBlocking { WifiFailoverManager(app).scanAndRankNetworks() }.isEmpty())
    }

    @Test
    fun authorizedStoreKeepsCleanNamesOnce() {
        val store = AuthorizedNetworkStore(app)
        store.authorize("\"Home\"")
        store.authorize("Home ")
        // Quotes and the trailing space are stripped, so both calls store one "Home".
        assertEquals(setOf("Home"), store.authorizedSsids)
        // Lookups are cleaned the same way before matching.
        assertTrue(store.isAuthorized("\"Home\""))
        store.revoke("Home")
        assertTrue(store.authorizedSsids.isEmpty())
    }

    @Test
    fun aGrantedNetworkKeepsItsRequestUntilTheNextBindingReplacesIt() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val manager = WifiFailoverManager(app)
        shadowOf(wifi).setScanResults(listOf(result("Cafe", -50, 2412, "[ESS]")))
        val cafe = runBlocking { manager.scanAndRankNetworks() }.single()
        val wifiRequest = grant(cm, ShadowNetwork.newInstance(1)) { manager.connectToNetwork(cafe) }
        // Connecting leaves exactly its own callback registered.
        assertEquals(setOf(wifiRequest), shadowOf(cm).networkCallbacks)
        val mobileRequest = grant(cm, ShadowNetwork.newInstance(2)) { manager.requestMobileFallback() }
        // The mobile fallback unregisters the Wi-Fi callback, so again one callback remains.
        assertEquals(setOf(mobileRequest), shadowOf(cm).networkCallbacks)
        // The process is bound to the network granted last.
        assertEquals(ShadowNetwork.newInstance(2), cm.boundNetworkForProcess)
    }

    /** Runs [request] until it asks for a network, lets the host grant [network], and returns the request's callback. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun grant(cm: ConnectivityManager, network: Network, request: suspend () -> Boolean): ConnectivityManager.NetworkCallback {
        // Snapshot taken before launching, so the set difference below is exactly the callback
        // that request registers.
        val before = shadowOf(cm).networkCallbacks.toSet()
        val result = MainScope().async { request() }
        // Idling the main looper runs the coroutine up to the point where it waits for a network.
        shadowOf(Looper.getMainLooper()).idle()
        val callback = (shadowOf(cm).networkCallbacks - before).single()
        callback.onAvailable(network)
        // The request must complete and return true after onAvailable.
        assertTrue(Host.waitUntil { result.isCompleted } && result.getCompleted())
        return callback
    }
}
