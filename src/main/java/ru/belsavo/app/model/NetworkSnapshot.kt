/*
 * Holds one immutable picture of network state: connection type and quality, latency and probe
 * results, VPN and recovery status, and text for the user. Every field has a default, so a bare
 * NetworkSnapshot() describes a device with no network and OFFLINE quality.
 */
package ru.belsavo.app.model

/**
 * The timestamp default is read at each construction, but copy() keeps the original timestamp
 * unless a new one is passed; averageLatencyMs defaults to -1 rather than 0.
 */
data class NetworkSnapshot(
    val timestamp: Long = System.currentTimeMillis(),
    val networkType: NetworkType = NetworkType.NONE,
    val networkName: String = "",
    val isValidated: Boolean = false,
    val quality: ConnectionQuality = ConnectionQuality.OFFLINE,
    val averageLatencyMs: Long = -1L,
    val successRate: Float = 0f,
    val activeStrategy: String = "",
    val dnsServer: String = "",
    val vpnActive: Boolean = false,
    val activeVpnEndpoint: String = "",
    val externalVpnDetected: Boolean = false,
    val probeResults: List<ProbeResult> = emptyList(),
    val whitelistResults: List<ProbeResult> = emptyList(),
    val wifiNetworks: List<WifiNetworkCandidate> = emptyList(),
    val recoverySteps: List<RecoveryStep> = emptyList(),
    val userHint: UserHint? = null,
    val recoveryPhase: RecoveryPhase = RecoveryPhase.IDLE,
    val vpnEnabled: Boolean = true,
    val optimizationEnabled: Boolean = true,
    val vpnMode: String = "",
    val cellularInfo: String = "",
    val cellularAdvice: String = "",
    val instagramMode: Boolean = false,
    val message: String = ""
)
