/*
 * Lets the smart-tunnel start be passed around as a no-argument function.
 */
package ru.belsavo.app

/** Запускает умный VPN-туннель. */
internal class StartSmartVpnAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.strategyManager.startSmartVpn()
    }
}
