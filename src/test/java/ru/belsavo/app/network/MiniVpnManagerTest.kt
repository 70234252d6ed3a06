/*
 * Checks the endpoint order of MiniVpnManager, the search for a working endpoint, and stopping.
 * findBestEndpoint walks the endpoints in that order and logs each failure. It starts the VPN
 * service with the first endpoint that answers and returns it; if none answers it returns null.
 * stop clears the active endpoint and sends a STOP intent.
 */
package ru.belsavo.app.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.belsavo.app.Host

@RunWith(RobolectricTestRunner::class)
class MiniVpnManagerTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test, so each test starts from the reset Host state.
     */
    @Before
    fun setUp() = Host.reset()

    @Test
    fun endpointsAreTriedRussiaFirstInListOrder() {
        val vpn = MiniVpnManager(app)
        val ids = listOf("ru_msk", "ru_spb", "ru_nsk", "eu_fi", "eu_de", "eu_nl", "asia_sg")
        // The three ru_ entries come first, and clearing preferRussianFirst leaves the same order.
        assertEquals(ids, vpn.orderedEndpoints().map { it.id })
        vpn.preferRussianFirst = false
        assertEquals(ids, vpn.orderedEndpoints().map { it.id })
    }

    @Test
    fun bestEndpointIsTheFirstThatAnswers() {
        val vpn = MiniVpnManager(app)
        val log = mutableListOf<String>()
        // With nothing answering, each of the 7 endpoints logs one "did not answer — next" line,
        // and the last one tried, asia_sg, stays active.
        assertNull(Host.await { vpn.findBestEndpoint { log += it } })
        assertEquals(7, log.count { it.endsWith("не ответила — следующая...") })
        assertEquals("asia_sg", vpn.activeEndpoint?.id)
        // The result is discarded; the call is made for its effect, so that single() below sees
        // only the service started by the successful search.
        Host.startedServices()
        Host.farSide().use {
            assertEquals("ru_msk", Host.await { vpn.findBestEndpoint { } }?.id)
            assertEquals("ru_msk", Host.startedServices().single().getStringExtra("endpoint_id"))
        }
        vpn.stop()
        assertNull(vpn.activeEndpoint)
        // Stopping is delivered as a started service carrying the STOP action.
        assertEquals("ru.belsavo.app.vpn.STOP", shadowOf(app).nextStartedService.action)
    }
}
