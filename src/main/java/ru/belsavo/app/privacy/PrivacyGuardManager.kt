/*
 * Watches other apps' use of the microphone and camera, reports it as PrivacyEvent values and
 * tries to stop it. Microphone use comes from active recording configurations mapped from client
 * uid to package. Camera use comes from the unavailable camera ids kept by the availability
 * callback, and is charged to whichever app looks foreground. Temporary allowances sit in a
 * companion map shared by all instances, so an allowance made through one manager silences events
 * in another until it expires.
 */
package ru.belsavo.app.privacy

import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings
import ru.belsavo.app.settings.AppSettings
import java.util.concurrent.ConcurrentHashMap

/**
 * Обнаружение и контроль активного доступа к микрофону и камере.
 * Автоматическое прекращение доступа — best-effort.
 */
class PrivacyGuardManager(private val context: Context) {

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
    private val settings = AppSettings(context)

    /**
     * Ids of cameras currently reported unavailable. The callback writes them and
     * scanActiveSensors reads them; a concurrent set lets both touch it from different threads.
     */
    private val camerasInUse = ConcurrentHashMap.newKeySet<String>()

    /**
     * Camera detection depends on this call: until it runs the set stays empty and scans report no
     * camera events. A registration exception is swallowed, which leaves camera detection off.
     */
    fun registerCameraCallback() {
        try {
            cameraManager.registerAvailabilityCallback(object : CameraManager.AvailabilityCallback() {
                // Kept per camera id, so a camera stays in use until that same id is available.
                override fun onCameraUnavailable(cameraId: String) { camerasInUse.add(cameraId) }
                override fun onCameraAvailable(cameraId: String) { camerasInUse.remove(cameraId) }
            }, null)
        } catch (_: Exception) {}
    }

    /** Сканировать активные сессии микрофона и камеры. */
    fun scanActiveSensors(): List<PrivacyEvent> {
        val events = mutableListOf<PrivacyEvent>()

        // Микрофон
        val recordingConfigs = audioManager.activeRecordingConfigurations
        // A null list skips only the microphone part; the camera check still runs.
        if (recordingConfigs != null) {
            val fgPackage = getForegroundPackage()
            for (cfg in recordingConfigs) {
                // A uid with no package is skipped. When the client uid can't be read, this app's
                // own uid is used, and the next check usually drops it.
                val pkg = packageForUid(recordingClientUid(cfg)) ?: continue
                if (pkg == context.packageName) continue
                if (isTemporarilyAllowed(pkg)) continue
                // An unknown foreground app never marks the event as background: a null fgPackage
                // gives false, while a different foreground app gives true.
                val isBg = fgPackage != null && fgPackage != pkg
                events.add(PrivacyEvent(pkg, labelFor(pkg), PrivacySensorType.MICROPHONE, isBg))
            }
        }

        // Камера
        if (camerasInUse.isNotEmpty()) {
            val fgPackage = getForegroundPackage()
            if (fgPackage != null && fgPackage != context.packageName) {
                if (!isTemporarilyAllowed(fgPackage)) {
                    // This runs a second foreground lookup, and inBackground is true only if that
                    // lookup names a different app or none.
                    events.add(PrivacyEvent(fgPackage, labelFor(fgPackage), PrivacySensorType.CAMERA, !isLikelyForeground(fgPackage)))
                }
            }
        }

        // Keeps the first event per package and sensor, so two recording configs from one app
        // yield a single MICROPHONE event.
        return events.distinctBy { "${it.packageName}:${it.type}" }
    }

    /** Автоблокировка включена в настройках и доступ идёт из фона. */
    fun shouldAutoBlock(event: PrivacyEvent): Boolean {
        // With auto-block off, every event gives false.
        if (!settings.privacyAutoBlock) return false
        return event.inBackground
    }

    /**
     * Попытаться заблокировать доступ (best-effort).
     * Возвращает описание результата.
     */
    fun blockAccess(event: PrivacyEvent): BlockResult {
        val pkg = event.packageName
        val actions = mutableListOf<String>()

        // Попытка остановить фоновые процессы
        try {
            // A step counts as done whenever its call returns without throwing.
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            am.killBackgroundProcesses(pkg)
            actions.add("процесс остановлен")
        } catch (_: Exception) {}

        // Попытка запретить op через AppOps
        val opIgnored = if (Build.VERSION.SDK_INT >= 29) {
            trySetAppOpIgnored(pkg, event.type)
        } else false
        if (opIgnored) actions.add("доступ ограничен")

        // success is true if at least one step was recorded. With no steps, the message points the
        // user to the app's settings.
        return BlockResult(
            success = actions.isNotEmpty(),
            message = if (actions.isEmpty()) "откройте настройки приложения" else actions.joinToString(", "),
            packageName = pkg,
        )
    }

    /** Разрешить временно (по умолчанию на 15 минут). */
    fun allowTemporarily(packageName: String, minutes: Int = 15) {
        // Overwrites any earlier allowance for the package. For example, 15 minutes adds 900,000
        // ms to the current time, computed in Long.
        temporaryAllow[packageName] = System.currentTimeMillis() + minutes * 60_000L
    }

    /**
     * Only builds the intent and leaves starting it to the caller. FLAG_ACTIVITY_NEW_TASK allows
     * starting it from a non-activity context.
     */
    fun openAppSettings(packageName: String): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", packageName, null)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

    fun openUsageAccessSettings(): Intent =
        Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

    /**
     * An empty or null result gives false, whatever the reason.
     */
    fun hasUsageAccess(): Boolean {
        val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val now = System.currentTimeMillis()
        val stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 60_000, now)
        return !stats.isNullOrEmpty()
    }

    /** Те же типы, что в [android.app.AppOpsManager] на Android 10+. */
    private fun trySetAppOpIgnored(packageName: String, sensorType: PrivacySensorType): Boolean {
        val uid = packageUid(packageName) ?: return false
        val op = when (sensorType) {
            PrivacySensorType.MICROPHONE -> "android:record_audio"
            PrivacySensorType.CAMERA -> "android:camera"
        }
        return try {
            // Looks up setMode(String, int, String, int) by reflection. Any exception gives false,
            // and true means only that invoke did not throw.
            val method = AppOpsManager::class.java.getMethod(
                "setMode", String::class.java, Int::class.java, String::class.java, Int::class.java
            )
            method.invoke(appOps, op, uid, packageName, AppOpsManager.MODE_IGNORED)
            true
        } catch (_: Exception) {
            false
        }
    }

    @Suppress("DEPRECATION")
    private fun packageUid(packageName: String): Int? {
        return try {
            context.packageManager.getApplicationInfo(packageName, 0).uid
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }
    }

    /**
     * Below API 29, or if the reflective call fails, this returns the process's own uid.
     */
    private fun recordingClientUid(cfg: AudioRecordingConfiguration): Int {
        if (Build.VERSION.SDK_INT >= 29) {
            return try {
                // clientUid доступен в Q+
                cfg.javaClass.getMethod("getClientUid").invoke(cfg) as Int
            } catch (_: Exception) {
                Process.myUid()
            }
        }
        return Process.myUid()
    }

    private fun packageForUid(uid: Int): String? {
        // When a uid is shared by several packages, only the first one listed is used.
        return context.packageManager.getPackagesForUid(uid)?.firstOrNull()
    }

    @Suppress("DEPRECATION")
    fun labelFor(packageName: String): String {
        return try {
            val info = context.packageManager.getApplicationInfo(packageName, 0)
            context.packageManager.getApplicationLabel(info).toString()
        } catch (_: PackageManager.NameNotFoundException) { packageName }
    }

    /**
     * Expired entries are removed lazily here. An entry still counts at its exact expiry
     * millisecond, because only a later time ends it.
     */
    private fun isTemporarilyAllowed(pkg: String): Boolean {
        val until = temporaryAllow[pkg] ?: return false
        if (System.currentTimeMillis() > until) {
            temporaryAllow.remove(pkg)
            return false
        }
        return true
    }

    /**
     * Tries usage stats first and running processes second. Each call also runs hasUsageAccess,
     * which makes its own usage query.
     */
    private fun getForegroundPackage(): String? {
        if (hasUsageAccess()) {
            val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            val now = System.currentTimeMillis()
            // The app other than this one with the latest use in the last 15 seconds counts as
            // foreground.
            val stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 15_000, now)
            val recent = stats?.filter { it.packageName != context.packageName }?.maxByOrNull { it.lastTimeUsed }
            if (recent != null) return recent.packageName
        }
        // Запасной вариант: процессы переднего плана, кроме собственного
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Each process is represented by the first package in its pkgList. A null process list
        // gives null.
        val processes = am.runningAppProcesses ?: return null
        return processes
            .filter { it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND }
            .mapNotNull { it.pkgList.firstOrNull() }
            .firstOrNull { it != context.packageName }
    }

    private fun isLikelyForeground(packageName: String): Boolean =
        getForegroundPackage() == packageName

    data class BlockResult(
        val success: Boolean,
        val message: String,
        val packageName: String,
    )

    companion object {
        // Shared by every instance: the notification's Allow action reaches a new manager.
        private val temporaryAllow = ConcurrentHashMap<String, Long>() // pkg -> until ms
    }
}
