/*
 * Runs a foreground service that, roughly every two seconds, asks PrivacyGuardManager which apps
 * are using the camera or microphone, then blocks the access or posts an alert, depending on user
 * settings and the manager's auto-block verdict. onCreate builds the manager and settings and
 * registers the camera callback. onStartCommand then launches the polling coroutine in
 * lifecycleScope, so the loop ends with the service. Alerts are rate-limited per app and sensor
 * through a shared map of last-alert times, and each alert carries three broadcast actions handled
 * by PrivacyAlertReceiver. The static isRunning flag tracks whether an instance is alive.
 */
package ru.belsavo.app.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.belsavo.app.BelsaVoApplication
import ru.belsavo.app.MainActivity
import ru.belsavo.app.R
import ru.belsavo.app.privacy.PrivacyEvent
import ru.belsavo.app.privacy.PrivacyGuardManager
import ru.belsavo.app.privacy.PrivacySensorType
import ru.belsavo.app.receiver.PrivacyAlertReceiver
import ru.belsavo.app.settings.AppSettings

class PrivacyGuardService : LifecycleService() {

    private lateinit var guard: PrivacyGuardManager
    private lateinit var settings: AppSettings
    /**
     * Keyed by "package:type", holding the epoch millis of the last alert posted for that pair;
     * read and written only in showAlertNotification.
     */
    private val notifiedRecently = mutableMapOf<String, Long>()

    /**
     * Kept so a repeated start command can cancel the old loop, and onDestroy can stop it.
     */
    private var scanJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        guard = PrivacyGuardManager(this)
        settings = AppSettings(this)
        guard.registerCameraCallback()
        isRunning = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // ACTION_STOP returns before startForeground, so the service stops without posting its
        // status notification. ACTION_REFRESH, ACTION_START and a null intent from a sticky
        // restart all take the normal start path.
        when (intent?.action) {
            ACTION_STOP -> {
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_REFRESH -> { }
        }
        startForeground(NOTIFICATION_ID, buildStatusNotification("Защита камеры и микрофона активна"))
        // Restarting the loop on each command gives ACTION_REFRESH an immediate scan instead of
        // stacking a second loop.
        scanJob?.cancel()
        // Poll active sensors periodically while the service's lifecycle is alive
        scanJob = lifecycleScope.launch {
            while (isActive) {
                runScanCycle()
                delay(SCAN_INTERVAL_MS)
            }
        }
        return START_STICKY
    }

    private suspend fun runScanCycle() {
        // The master switch is read on every cycle, so turning it off pauses blocking and alerts
        // while the loop keeps running.
        if (!settings.privacyGuardEnabled) return
        val events = guard.scanActiveSensors()
        events.forEach { event ->
            val typeEnabled = when (event.type) {
                PrivacySensorType.CAMERA -> settings.privacyManualCameraBlock
                PrivacySensorType.MICROPHONE -> settings.privacyManualMicBlock
            }
            val autoBlock = guard.shouldAutoBlock(event)
            // Blocking takes priority. If the manual block for that sensor is on, or the manager
            // requests an auto-block, access is blocked and a "blocked" alert follows. Otherwise
            // an alert appears only with notify-on-use enabled or a background app. A foreground
            // camera use with both toggles off and no auto-block produces nothing.
            when {
                typeEnabled || autoBlock -> {
                    val result = guard.blockAccess(event)
                    showAlertNotification(event, result.message, blocked = true)
                }
                settings.privacyNotifyOnUse || event.inBackground -> {
                    showAlertNotification(event, null, blocked = false)
                }
            }
        }
    }

    private fun showAlertNotification(event: PrivacyEvent, blockMsg: String?, blocked: Boolean) {
        val key = "${event.packageName}:${event.type}"
        val now = System.currentTimeMillis()
        // Skip repeated alerts for the same app and sensor within the cooldown window
        if (now - (notifiedRecently[key] ?: 0L) < NOTIFY_COOLDOWN_MS) return
        // A missing key reads as 0, so the first alert for a pair passes. A repeat 30 000 ms later
        // is dropped, while one 46 000 ms later is posted.
        notifiedRecently[key] = now

        val sensor = if (event.type == PrivacySensorType.CAMERA) "камера" else "микрофон"
        val title = if (blocked) "Доступ заблокирован" else "Использование $sensor"
        val text = if (blocked) {
            "${event.appLabel}: ${blockMsg}"
        } else {
            "${event.appLabel} использует $sensor${if (event.inBackground) " в фоне" else ""}"
        }

        val blockIntent = pendingAction(PrivacyAlertReceiver.ACTION_BLOCK, event)
        val allowIntent = pendingAction(PrivacyAlertReceiver.ACTION_ALLOW, event)
        val settingsIntent = pendingAction(PrivacyAlertReceiver.ACTION_SETTINGS, event)

        val notification = NotificationCompat.Builder(this, BelsaVoApplication.CHANNEL_SECURITY)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setAutoCancel(true)
            .addAction(0, getString(R.string.privacy_action_block), blockIntent)
            .addAction(0, getString(R.string.privacy_action_allow), allowIntent)
            .addAction(0, getString(R.string.privacy_action_settings), settingsIntent)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or immutableFlag()
                )
            )
            .build()

        val nm = getSystemService(NotificationManager::class.java)
        // The id comes from the same key, so a later alert for that app and sensor replaces the
        // earlier one in the shade.
        nm?.notify(NOTIFY_BASE_ID + key.hashCode(), notification)
    }

    private fun pendingAction(action: String, event: PrivacyEvent): PendingIntent {
        val intent = Intent(this, PrivacyAlertReceiver::class.java).apply {
            this.action = action
            putExtra(PrivacyAlertReceiver.EXTRA_PACKAGE, event.packageName)
            putExtra(PrivacyAlertReceiver.EXTRA_TYPE, event.type.name)
        }
        // The request code mixes action and package, so the three buttons of one alert get
        // distinct PendingIntents. FLAG_UPDATE_CURRENT refreshes their extras on reuse.
        return PendingIntent.getBroadcast(
            this,
            (action + event.packageName).hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or immutableFlag()
        )
    }

    /**
     * Request code 1 keeps this content intent apart from the alerts' request code 0, though both
     * open MainActivity.
     */
    private fun buildStatusNotification(text: String): Notification {
        return NotificationCompat.Builder(this, BelsaVoApplication.CHANNEL_SECURITY)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.privacy_notification_title))
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    1,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or immutableFlag()
                )
            )
            .build()
    }

    private fun immutableFlag(): Int = PendingIntent.FLAG_IMMUTABLE

    override fun onDestroy() {
        scanJob?.cancel()
        isRunning = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder? {
        return super.onBind(intent)
    }

    companion object {
        const val ACTION_START = "ru.belsavo.app.privacy.START"
        const val ACTION_STOP = "ru.belsavo.app.privacy.STOP"
        const val ACTION_REFRESH = "ru.belsavo.app.privacy.REFRESH"

        /**
         * Volatile because it is written on the service's main thread but may be read from other
         * threads.
         */
        @Volatile
        var isRunning = false

        private const val NOTIFICATION_ID = 4102
        private const val NOTIFY_BASE_ID = 5000
        private const val SCAN_INTERVAL_MS = 2000L
        private const val NOTIFY_COOLDOWN_MS = 45_000L
    }
}
