/*
 * Runs one coroutine loop in the service's lifecycle scope. Each pass asks StrategyManager to
 * optimize if needed, then, if privacy alerts were enabled when the loop was built, scans with a
 * PrivacyGuard and posts one notification per finding, and waits CYCLE_MS. Every start other than
 * a stop moves the service to the foreground, but the loop is built only when none is active.
 * onDestroy cancels the loop and stops the guard; isRunning is true from onCreate until onDestroy.
 */
package ru.belsavo.app.service

import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.belsavo.app.BelsaVoApplication
import ru.belsavo.app.R
import ru.belsavo.app.network.StrategyManager
import ru.belsavo.app.security.PrivacyGuard
import ru.belsavo.app.settings.AppSettings

/**
 * Foreground service for background auto-help: runs StrategyManager.autoOptimizeIfNeeded every
 * CYCLE_MS and, when privacy alerts were on at start, PrivacyGuard's watch and scan.
 */
class NetworkMonitorService : LifecycleService() {

    private var loop: Job? = null
    private var privacyGuard: PrivacyGuard? = null

    override fun onCreate() {
        super.onCreate()
        isRunning = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // A stop request ends the service without going to the foreground first.
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        startForeground(NOTIFICATION_ID, NotificationCompat.Builder(this, BelsaVoApplication.CHANNEL_MONITOR)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.monitor_notification_title))
            .setOngoing(true)
            .build())
        // A repeated start keeps the running loop.
        if (loop?.isActive == true) return START_STICKY
        // Settings are read only here, so toggling privacy alerts while the loop runs changes
        // nothing until the service is destroyed and started again.
        val strategyManager = StrategyManager(this)
        val guard = if (AppSettings(this).privacyAlertsEnabled) PrivacyGuard(this) else null
        // The callback given to startMonitoring does nothing; notifications come from the scanNow
        // results in the loop.
        guard?.startMonitoring { }
        privacyGuard = guard
        // lifecycleScope is cancelled when the service is destroyed, which ends the loop at its
        // next suspension.
        loop = lifecycleScope.launch {
            while (isActive) {
                strategyManager.autoOptimizeIfNeeded()
                guard?.scanNow()?.forEach { guard.showNotification(it) }
                // The first pass runs at once; only later passes wait the full minute.
                delay(CYCLE_MS)
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        loop?.cancel()
        privacyGuard?.stopMonitoring()
        isRunning = false
        super.onDestroy()
    }

    companion object {
        const val ACTION_START = "ru.belsavo.app.monitor.START"
        const val ACTION_STOP = "ru.belsavo.app.monitor.STOP"

        /**
         * Volatile, so a read on another thread sees the latest value.
         */
        @Volatile
        var isRunning = false

        private const val NOTIFICATION_ID = 4101
        private const val CYCLE_MS = 60_000L
    }
}
