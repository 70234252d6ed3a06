/*
 * Wraps the whitelist-tunnel start as a no-argument function bound to one activity.
 */
package ru.belsavo.app

/** Запускает whitelist-туннель. */
internal class StartWhitelistVpnAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.strategyManager.startWhitelistVpn()
    }
}
