/*
 * Keeps a set of cleaned Wi‑Fi SSIDs in private SharedPreferences. Every read goes through
 * authorizedSsids, and authorize and revoke each copy that set, change it and write the whole set
 * back asynchronously with apply.
 */
package ru.belsavo.app.network

import android.content.Context
import android.content.SharedPreferences

/** Список SSID, к которым пользователь дал разрешение на подключение. */
class AuthorizedNetworkStore(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    val authorizedSsids: Set<String>
        get() = prefs.getStringSet(KEY_SSIDS, emptySet()) ?: emptySet()

    fun authorize(ssid: String) {
        // A copy is needed because the set returned by getStringSet must not be modified in place.
        val set = authorizedSsids.toMutableSet()
        set.add(cleanSsid(ssid))
        prefs.edit().putStringSet(KEY_SSIDS, set).apply()
    }

    fun revoke(ssid: String) {
        val set = authorizedSsids.toMutableSet()
        set.remove(cleanSsid(ssid))
        prefs.edit().putStringSet(KEY_SSIDS, set).apply()
    }

    fun isAuthorized(ssid: String): Boolean {
        return authorizedSsids.contains(cleanSsid(ssid))
    }

    companion object {
        private const val PREFS = "belsavo_wifi"
        private const val KEY_SSIDS = "authorized_ssids"

        /**
         * Quotes are removed before trimming, so "\"Home\"" becomes Home.
         */
        fun cleanSsid(ssid: String): String =
            ssid.removeSurrounding("\"").trim()
    }
}
