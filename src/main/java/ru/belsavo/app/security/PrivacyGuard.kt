/*
 * Watches for camera and microphone use and scans for running remote-access apps, turning each
 * finding into a PrivacyThreat. startMonitoring registers system callbacks on a main-thread
 * handler. Those callbacks report through notifyThreat, where a shared 60-second cooldown drops
 * bursts, then call the caller's callback and post a notification. stopMonitoring unregisters the
 * callbacks. scanNow is a one-off check that returns its findings without notifying. Microphone
 * features run only on Android Q and later, and every system call swallows its exceptions.
 */
package ru.belsavo.app.security

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import ru.belsavo.app.BelsaVoApplication
import ru.belsavo.app.R

class PrivacyGuard(private val context: Context) {

    /**
     * Callbacks are delivered on the main looper, so notifyThreat and lastAlertTime are only
     * touched from that thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The callback is kept so stopMonitoring can unregister the same instance; null means nothing
     * is stored.
     */
    private var cameraCallback: CameraManager.AvailabilityCallback? = null
    private var micCallback: AudioManager.AudioRecordingCallback? = null
    /**
     * One timestamp is shared by camera and microphone. For example, a camera alert at 0 s mutes a
     * microphone alert at 30 s, and the next alert can pass from 60 s on.
     */
    private var lastAlertTime = 0L
    private val alertCooldownMs = 60_000L

    // Известные пакеты удалённого доступа
    private val remotePackages = setOf(
        "com.teamviewer.teamviewer.market", "com.teamviewer.host.market",
        "com.anydesk.anydeskandroid", "com.anydesk.adcontrol.ad1",
        "com.carriez.flutter_hbb",
        "com.realvnc.viewer.android",        // VNC
        "com.splashtop.remote",
        "com.microsoft.rdc.android",         // RDP
        "com.google.chromeremotedesktop",
        "com.parsec.client"
    )

    /**
     * Call stopMonitoring before starting again, because the fields keep only the most recently
     * created callbacks.
     */
    fun startMonitoring(onThreat: (PrivacyThreat) -> Unit) {
        startCameraWatch(onThreat)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startMicWatch(onThreat)
    }

    fun stopMonitoring() {
        cameraCallback?.let {
            try { (context.getSystemService(Context.CAMERA_SERVICE)
                as CameraManager).unregisterAvailabilityCallback(it) }
            catch (_: Exception) {}
        }
        // The field is cleared even when unregistering throws, so a later start stores a fresh
        // callback.
        cameraCallback = null
        micCallback?.let {
            try { (context.getSystemService(Context.AUDIO_SERVICE)
                as AudioManager).unregisterAudioRecordingCallback(it) }
            catch (_: Exception) {}
        }
        micCallback = null
    }

    /**
     * These results do not go through notifyThreat, so neither the cooldown nor a notification
     * applies.
     */
    fun scanNow(): List<PrivacyThreat> {
        val threats = mutableListOf<PrivacyThreat>()
        threats += scanRemoteApps()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            threats += scanActiveMic()
        return threats
    }

    private fun startCameraWatch(onThreat: (PrivacyThreat) -> Unit) {
        try {
            val cm = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            cameraCallback = object : CameraManager.AvailabilityCallback() {
                // This fires for each camera id that becomes unavailable, so opening several
                // cameras produces several calls that the cooldown reduces to one alert.
                override fun onCameraUnavailable(cameraId: String) {
                    val threat = PrivacyThreat(
                        type    = ThreatType.CAMERA,
                        title   = "Камера используется",
                        message = "Другая программа активировала камеру. Проверьте, не ведётся ли удалённый просмотр."
                    )
                    notifyThreat(threat, onThreat)
                }
            }
            cm.registerAvailabilityCallback(cameraCallback!!, handler)
        } catch (_: Exception) {}
    }

    private fun startMicWatch(onThreat: (PrivacyThreat) -> Unit) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // micCallback is assigned in also before registration runs, so it is set even if
            // registration throws.
            am.registerAudioRecordingCallback(
                object : AudioManager.AudioRecordingCallback() {
                    override fun onRecordingConfigChanged(configs: List<AudioRecordingConfiguration>) {
                        // An empty list means no recording is active, so only a non-empty list
                        // raises an alert.
                        if (configs.isNotEmpty()) {
                            val threat = PrivacyThreat(
                                type    = ThreatType.MICROPHONE,
                                title   = "Микрофон активен",
                                message = "Запись звука в фоне. Возможно удалённое прослушивание — проверьте приложения."
                            )
                            notifyThreat(threat, onThreat)
                        }
                    }
                }.also { micCallback = it }, handler
            )
        } catch (_: Exception) {}
    }

    private fun scanRemoteApps(): List<PrivacyThreat> {
        val result = mutableListOf<PrivacyThreat>()
        try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // A null process list yields an empty result.
            val running = am.runningAppProcesses ?: return result
            for (proc in running) {
                // The name is lowercased before it is compared with the lowercase package set.
                val procName = proc.processName.lowercase()
                for (pkg in remotePackages) {
                    // Matches the package's own process or one of its sub-processes
                    // ("com.anydesk.anydeskandroid:remote").
                    if (procName == pkg || procName.startsWith("$pkg:")) {
                        // Each matching process adds its own threat, so a package running two
                        // processes yields two entries.
                        result += PrivacyThreat(
                            type    = ThreatType.REMOTE_ACCESS,
                            title   = "Удалённый доступ",
                            message = "Обнаружена программа удалённого управления: $pkg"
                        )
                    }
                }
            }
        } catch (_: Exception) {}
        return result
    }

    private fun scanActiveMic(): List<PrivacyThreat> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return emptyList()
        return try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val active = am.getActiveRecordingConfigurations()
            // All active sessions collapse into one threat whose message carries the count; for
            // example, two sessions give "(2 сессий)".
            if (active.isNotEmpty()) listOf(
                PrivacyThreat(
                    type    = ThreatType.MICROPHONE,
                    title   = "Микрофон записывает",
                    message = "Активна фоновая запись звука (${active.size} сессий)"
                )
            ) else emptyList()
        } catch (_: Exception) { emptyList() }
    }

    private fun notifyThreat(threat: PrivacyThreat, onThreat: (PrivacyThreat) -> Unit) {
        val now = System.currentTimeMillis()
        // Alerts arriving within 60 000 ms of the last one that passed are dropped, not queued.
        if (now - lastAlertTime < alertCooldownMs) return
        lastAlertTime = now
        onThreat(threat)
        showNotification(threat)
    }

    /**
     * This is public, so callers can post scanNow results directly without the cooldown.
     */
    fun showNotification(threat: PrivacyThreat) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // On Android O and later the "belsavo_security" channel must already exist, or the
        // notification is not shown.
        val notif = NotificationCompat.Builder(context, BelsaVoApplication.CHANNEL_SECURITY)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("⚠️ ${threat.title}")
            .setContentText(threat.message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(threat.message))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        // The id is the type's ordinal plus 100 (CAMERA 100, MICROPHONE 101, REMOTE_ACCESS 102). A
        // new threat of the same type replaces the earlier notification, while different types
        // stay side by side.
        nm.notify(threat.type.ordinal + 100, notif)
    }
}
