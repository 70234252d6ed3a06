/*
 * Connects to the chosen Wi-Fi candidate, then reruns diagnostics on it.
 */
package ru.belsavo.app

import ru.belsavo.app.model.WifiNetworkCandidate

internal suspend fun MainActivity.connectAndDiagnose(candidate: WifiNetworkCandidate) {
    strategyManager.wifiManager.connectToNetwork(candidate)
    strategyManager.runDiagnostics()
}
