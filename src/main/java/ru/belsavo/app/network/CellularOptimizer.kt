/*
 * Reads the device's mobile data state into a CellularSnapshot. The generation comes from the data
 * network type, the band label from the first NR, LTE or WCDMA cell reported, and a flag records
 * whether the active network uses cellular transport. autoPickBestMobile takes that snapshot on
 * the IO dispatcher and calls WifiFailoverManager for a mobile fallback only when the generation
 * scores below G4.
 */
package ru.belsavo.app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.CellInfo
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.belsavo.app.model.CellularGeneration
import ru.belsavo.app.model.CellularSnapshot

class CellularOptimizer(private val context: Context) {

    private val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val wifiFailover = WifiFailoverManager(context)

    fun getCurrentSnapshot(): CellularSnapshot {
        val generation = detectGeneration()
        val bandInfo = detectBandInfo()
        return CellularSnapshot(
            generation = generation,
            generationName = generation.toSimpleName(),
            bandInfo = bandInfo,
            isOnCellular = isOnCellular(),
            optimizerAdvice = generation.advice(),
            score = generation.score()
        )
    }

    @Suppress("DEPRECATION")
    private fun detectGeneration(): CellularGeneration {
        // On Wi‑Fi or with no active network, the result is UNKNOWN whatever the radio's data type
        // is.
        if (!isOnCellular()) return CellularGeneration.UNKNOWN
        // Any type code not listed below, including NETWORK_TYPE_UNKNOWN, maps to UNKNOWN.
        return when (telephony.dataNetworkType) {
            TelephonyManager.NETWORK_TYPE_NR -> CellularGeneration.G5
            TelephonyManager.NETWORK_TYPE_LTE -> CellularGeneration.G4
            TelephonyManager.NETWORK_TYPE_HSPAP,
            TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_UMTS,
            TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A,
            TelephonyManager.NETWORK_TYPE_EVDO_B,
            TelephonyManager.NETWORK_TYPE_EHRPD -> CellularGeneration.G3
            TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_GPRS,
            TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_IDEN -> CellularGeneration.G2
            else -> CellularGeneration.UNKNOWN
        }
    }

    private fun detectBandInfo(): String {
        // allCellInfo can throw SecurityException without location permission. Any exception or a
        // null list becomes an empty list, so the method then returns an empty string.
        val cells = try { telephony.allCellInfo ?: emptyList() } catch (e: Exception) { emptyList<CellInfo>() }
        // The first cell of a matching type in list order decides the label, and GSM or other
        // cells are skipped. A return inside this inline forEach exits detectBandInfo itself.
        cells.forEach { cell ->
            when (cell) {
                is CellInfoNr -> return "5G — мобильный интернет"
                is CellInfoLte -> return "4G LTE · канал ${cell.cellIdentity.earfcn}"
                is CellInfoWcdma -> return "3G · канал ${cell.cellIdentity.uarfcn}"
                else -> {}
            }
        }
        // An empty string means no NR, LTE or WCDMA cell was found.
        return ""
    }

    private fun isOnCellular(): Boolean {
        // A missing network or missing capabilities both count as not cellular.
        val network = connectivity.activeNetwork ?: return false
        val caps = connectivity.getNetworkCapabilities(network) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    }

    suspend fun autoPickBestMobile(): Boolean {
        return withContext(Dispatchers.IO) {
            val snap = getCurrentSnapshot()
            // At G4's score or higher, the method returns true with no further action. Below it,
            // the method returns whatever requestMobileFallback returns.
            if (snap.generation.score() >= CellularGeneration.G4.score()) {
                true
            } else {
                wifiFailover.requestMobileFallback()
            }
        }
    }
}
