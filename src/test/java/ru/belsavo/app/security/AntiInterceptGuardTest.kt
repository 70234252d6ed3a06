/*
 * Checks AntiInterceptGuard.checkProtection under Robolectric. The result depends on the
 * DnsVpnService companion flags, which the tests set directly, and on the transport of the
 * shadowed active network. Each test arranges that state first and then builds a fresh guard. It
 * asserts the protection and encryption flags, and either the exact warning list or that one
 * warning is in it.
 */
package ru.belsavo.app.security

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.belsavo.app.Host
import ru.belsavo.app.service.DnsVpnService

@RunWith(RobolectricTestRunner::class)
class AntiInterceptGuardTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = Host.reset()

    /**
     * Gives the active network capabilities with only this one transport added. No other
     * capability, such as validation, is set, which is what makes the Wi-Fi case below count as
     * unvalidated.
     */
    private fun activeNetwork(transport: Int) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @Test
    fun protectedOnlyWithOurVpnRunning() {
        // With neither companion flag set, both booleans must be false and the VPN-off warning
        // must be the only entry.
        val off = AntiInterceptGuard(app).checkProtection()
        assertFalse(off.isProtected || off.dnsEncrypted)
        assertEquals(listOf("VPN выключен — DNS не защищён от перехвата"), off.warnings)
        // Both flags must be true for a protected, encrypted result, and the two expected warnings
        // must come in exactly this order.
        DnsVpnService.isRunning = true
        DnsVpnService.antiInterceptEnabled = true
        val on = AntiInterceptGuard(app).checkProtection()
        assertTrue(on.isProtected && on.dnsEncrypted)
        assertEquals(listOf("VPN активен — DNS идёт через защищённый канал", "Защита от прослушивания включена"), on.warnings)
    }

    @Test
    fun unvalidatedWifiIsUnprotectedEvenWithOurVpn() {
        DnsVpnService.isRunning = true
        activeNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        val status = AntiInterceptGuard(app).checkProtection()
        assertFalse(status.isProtected)
        assertTrue("Открытая Wi-Fi сеть — риск перехвата трафика" in status.warnings)
    }

    @Test
    fun anotherVpnIsReported() {
        activeNetwork(NetworkCapabilities.TRANSPORT_VPN)
        assertTrue("Обнаружен другой VPN — возможен конфликт и утечка DNS" in AntiInterceptGuard(app).checkProtection().warnings)
    }
}
