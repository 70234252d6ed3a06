package ru.belsavo.app

/** Включает VPN и запускает умный туннель. */
internal class VpnSetupAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Enables the VPN setting first, then starts the tunnel, in that order.
        activity.strategyManager.vpnEnabled = true
        activity.strategyManager.startSmartVpn()
    }
}
