/*
 * Checks how the cellular optimizer reads the active mobile network. onCellular makes the host
 * report a cellular transport and a given radio type. Each reading then uses a new
 * CellularOptimizer built after the switch. LTE maps to the G4 generation, the "4G" label and
 * score 80, and automatic mobile picking reports success. UMTS gives "3G" with a lower score and
 * non-blank advice, and an unknown type gives an empty label.
 */
package ru.belsavo.app.network

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.belsavo.app.model.CellularGeneration

@RunWith(RobolectricTestRunner::class)
class CellularOptimizerTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Each call replaces the capabilities on the current active network, so a later call switches
     * the radio type rather than adding a second network.
     */
    private fun onCellular(type: Int) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setDataNetworkType(type)
    }

    @Test
    fun generationGivesLabelScoreAndAdvice() {
        onCellular(TelephonyManager.NETWORK_TYPE_LTE)
        val lte = CellularOptimizer(app).getCurrentSnapshot()
        assertEquals(CellularGeneration.G4, lte.generation)
        assertEquals("4G", lte.getGenerationLabel())
        // 80 is the LTE reference score; the UMTS case below must come in under it.
        assertEquals(80, lte.score)
        assertTrue(runBlocking { CellularOptimizer(app).autoPickBestMobile() })
        onCellular(TelephonyManager.NETWORK_TYPE_UMTS)
        val umts = CellularOptimizer(app).getCurrentSnapshot()
        assertEquals("3G", umts.getGenerationLabel())
        assertTrue(umts.score < 80 && umts.getAdvice().isNotBlank())
        onCellular(TelephonyManager.NETWORK_TYPE_UNKNOWN)
        // An unrecognised radio type yields an empty label rather than a guessed generation.
        assertEquals("", CellularOptimizer(app).getCurrentSnapshot().getGenerationLabel())
    }
}
