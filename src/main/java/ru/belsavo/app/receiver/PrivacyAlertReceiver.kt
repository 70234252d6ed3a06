/*
 * Handles allow, block and settings broadcasts that carry a package name and an optional sensor
 * type, and acts on each through PrivacyGuardManager. Allow grants temporary access. Block builds
 * a PrivacyEvent, shows the outcome in a toast and asks PrivacyGuardService to refresh. Settings
 * opens the app's settings screen.
 */
package ru.belsavo.app.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import ru.belsavo.app.privacy.PrivacyEvent
import ru.belsavo.app.privacy.PrivacyGuardManager
import ru.belsavo.app.privacy.PrivacySensorType
import ru.belsavo.app.service.PrivacyGuardService

class PrivacyAlertReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Without a package extra there is nothing to act on, so the broadcast is dropped without
        // feedback.
        val pkg = intent.getStringExtra(EXTRA_PACKAGE) ?: return
        val typeName = intent.getStringExtra(EXTRA_TYPE) ?: PrivacySensorType.MICROPHONE.name
        // A missing extra, or a name that matches no enum constant, falls back to MICROPHONE,
        // because valueOf throws IllegalArgumentException for unknown names.
        val type = try {
            PrivacySensorType.valueOf(typeName)
        } catch (e: IllegalArgumentException) {
            PrivacySensorType.MICROPHONE
        }
        val manager = PrivacyGuardManager(context)
        // Any other action does nothing beyond creating the manager.
        when (intent.action) {
            ACTION_ALLOW -> {
                manager.allowTemporarily(pkg)
                Toast.makeText(context, "Разрешено на 15 минут", Toast.LENGTH_SHORT).show()
            }
            ACTION_BLOCK -> {
                val event = PrivacyEvent(pkg, manager.labelFor(pkg), type, true)
                val result = manager.blockAccess(event)
                Toast.makeText(context, "Блокировка: ${result.message}", Toast.LENGTH_SHORT).show()
                // The refresh runs after blockAccess, so the service sees the new block state.
                context.startService(Intent(context, PrivacyGuardService::class.java).apply {
                    action = PrivacyGuardService.ACTION_REFRESH
                })
            }
            ACTION_SETTINGS -> {
                context.startActivity(manager.openAppSettings(pkg))
            }
        }
    }

    companion object {
        const val ACTION_ALLOW = "ru.belsavo.app.privacy.ALLOW"
        const val ACTION_BLOCK = "ru.belsavo.app.privacy.BLOCK"
        const val ACTION_SETTINGS = "ru.belsavo.app.privacy.SETTINGS"
        const val EXTRA_PACKAGE = "package"
        const val EXTRA_TYPE = "sensor_type"
    }
}
