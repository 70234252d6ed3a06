package ru.belsavo.app.service

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DnsVpnServiceTest {
    @Test
    fun startAndStop() {
        val controller = Robolectric.buildService(DnsVpnService::class.java).create()
        controller.withIntent(Intent(DnsVpnService.ACTION_START).putExtra("dns_server", "77.88.8.8")
            .putExtra("endpoint_name", "Москва").putExtra("vpn_mode", "smart").putExtra("anti_intercept", true)).startCommand(0, 1)
        assertTrue(DnsVpnService.isRunning)
        assertEquals("Москва", DnsVpnService.activeEndpointName)
        controller.withIntent(Intent(DnsVpnService.ACTION_STOP)).startCommand(0, 2)
        assertFalse(DnsVpnService.isRunning)
    }
}
