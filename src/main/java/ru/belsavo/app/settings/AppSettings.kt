/*
 * Keeps the app's on/off switches as boolean values in one private SharedPreferences file and
 * exposes each one as a read/write property. A getter reads the stored value on every access and
 * returns a fixed default when the key has never been written. A setter saves with apply(), which
 * writes to disk asynchronously. Nothing is cached in this class, so every instance reads and
 * writes the same file. The one exception is privacyNotifyOnUse, whose default is the current
 * privacyAlertsEnabled value rather than a constant.
 */
package ru.belsavo.app.settings

import android.content.Context
import android.content.SharedPreferences

class AppSettings(context: Context) {
    /**
     * Taking the application context means that keeping this object does not keep an Activity
     * alive. Every property reads and writes through this single preferences instance.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The default is true until a value is saved. Because each read goes to the preferences
     * object, a value written through another AppSettings instance shows up here on the next
     * access.
     */
    var appEnabled: Boolean
        get() = prefs.getBoolean(KEY_APP_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_APP_ENABLED, value).apply()
    var vpnEnabled: Boolean
        get() = prefs.getBoolean(KEY_VPN, false)
        set(value) = prefs.edit().putBoolean(KEY_VPN, value).apply()
    var optimizationEnabled: Boolean
        get() = prefs.getBoolean(KEY_OPTIMIZE, true)
        set(value) = prefs.edit().putBoolean(KEY_OPTIMIZE, value).apply()
    var autoWifiEnabled: Boolean
        get() = prefs.getBoolean(KEY_AUTO_WIFI, true)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_WIFI, value).apply()
    var autoCellularEnabled: Boolean
        get() = prefs.getBoolean(KEY_AUTO_CELL, true)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_CELL, value).apply()
    var instagramMode: Boolean
        get() = prefs.getBoolean(KEY_INSTAGRAM, false)
        set(value) = prefs.edit().putBoolean(KEY_INSTAGRAM, value).apply()
    var fullVpnMode: Boolean
        get() = prefs.getBoolean(KEY_FULL_VPN, false)
        set(value) = prefs.edit().putBoolean(KEY_FULL_VPN, value).apply()
    var showAdvanced: Boolean
        get() = prefs.getBoolean(KEY_ADVANCED, false)
        set(value) = prefs.edit().putBoolean(KEY_ADVANCED, value).apply()
    var privacyAlertsEnabled: Boolean
        get() = prefs.getBoolean(KEY_PRIVACY, true)
        set(value) = prefs.edit().putBoolean(KEY_PRIVACY, value).apply()
    var antiInterceptEnabled: Boolean
        get() = prefs.getBoolean(KEY_ANTI_INTERCEPT, true)
        set(value) = prefs.edit().putBoolean(KEY_ANTI_INTERCEPT, value).apply()

    // Privacy Guard settings
    var privacyGuardEnabled: Boolean
        get() = prefs.getBoolean(KEY_PRIVACY_GUARD, false)
        set(value) = prefs.edit().putBoolean(KEY_PRIVACY_GUARD, value).apply()

    /**
     * The default is true while privacyGuardEnabled defaults to false. Nothing in this class makes
     * one setting depend on the other.
     */
    var privacyAutoBlock: Boolean
        get() = prefs.getBoolean(KEY_PRIVACY_AUTO, true)
        set(value) = prefs.edit().putBoolean(KEY_PRIVACY_AUTO, value).apply()

    var privacyManualMicBlock: Boolean
        get() = prefs.getBoolean(KEY_PRIVACY_MIC, false)
        set(value) = prefs.edit().putBoolean(KEY_PRIVACY_MIC, value).apply()

    var privacyManualCameraBlock: Boolean
        get() = prefs.getBoolean(KEY_PRIVACY_CAM, false)
        set(value) = prefs.edit().putBoolean(KEY_PRIVACY_CAM, value).apply()

    /**
     * Example: if this key was never written and privacyAlertsEnabled is false, this returns
     * false. Once a value has been saved here, that stored value wins whatever
     * privacyAlertsEnabled holds.
     */
    var privacyNotifyOnUse: Boolean
        get() = prefs.getBoolean(KEY_PRIVACY_NOTIFY, privacyAlertsEnabled)
        set(value) = prefs.edit().putBoolean(KEY_PRIVACY_NOTIFY, value).apply()

    /**
     * These strings are the names under which values are stored. Renaming one leaves its saved
     * value unread, and the property falls back to its default.
     */
    companion object {
        private const val PREFS = "belsavo_settings"
        private const val KEY_APP_ENABLED = "app_enabled"
        private const val KEY_VPN = "vpn_enabled"
        private const val KEY_OPTIMIZE = "optimization_enabled"
        private const val KEY_AUTO_WIFI = "auto_wifi"
        private const val KEY_AUTO_CELL = "auto_cellular"
        private const val KEY_INSTAGRAM = "instagram_mode"
        private const val KEY_FULL_VPN = "full_vpn_mode"
        private const val KEY_ADVANCED = "show_advanced"
        private const val KEY_PRIVACY = "privacy_alerts"
        private const val KEY_ANTI_INTERCEPT = "anti_intercept"
        private const val KEY_PRIVACY_GUARD = "privacy_guard_enabled"
        private const val KEY_PRIVACY_AUTO = "privacy_auto_block"
        private const val KEY_PRIVACY_MIC = "privacy_manual_mic"
        private const val KEY_PRIVACY_CAM = "privacy_manual_camera"
        private const val KEY_PRIVACY_NOTIFY = "privacy_notify_on_use"
    }
}
