/*
 * Registers the three notification channels when the app process starts, so the services that post
 * to the security, monitor and VPN channels find them already in place. The channel ids are the
 * companion constants, which those services pass to NotificationCompat.Builder.
 */
package ru.belsavo.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

/** Creates the notification channels once, before any service posts to them. */
class BelsaVoApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // If there is no NotificationManager, no channel is created and startup goes on.
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // Only the security channel gets high importance; the monitor and VPN channels are low,
        // which suits their ongoing service notifications.
        listOf(
            Triple(CHANNEL_SECURITY, R.string.channel_security, R.string.channel_security_desc),
            Triple(CHANNEL_MONITOR, R.string.channel_monitor, R.string.channel_monitor_desc),
            Triple(CHANNEL_VPN, R.string.channel_vpn, R.string.channel_vpn_desc),
        ).forEach { (id, name, desc) ->
            val importance = if (id == CHANNEL_SECURITY) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_LOW
            nm.createNotificationChannel(NotificationChannel(id, getString(name), importance).apply {
                description = getString(desc)
            })
        }
    }

    /**
     * These ids must match the channels the services name, or their notifications go to a channel
     * that was never created.
     */
    companion object {
        const val CHANNEL_SECURITY = "belsavo_security"
        const val CHANNEL_MONITOR = "belsavo_monitor"
        const val CHANNEL_VPN = "belsavo_vpn"
    }
}
