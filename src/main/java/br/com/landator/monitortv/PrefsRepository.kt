/*
 * Exposes the app's settings as typed properties over one private SharedPreferences file. Each
 * getter reads the file again and each setter writes with apply(), so this object caches nothing
 * and two instances see the same values. Missing keys fall back to the public defaults in the
 * companion. resolvedMonitorUrl prefers the last monitor URL over the configured one.
 */
package br.com.landator.monitortv

import android.content.Context

class PrefsRepository(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * orEmpty turns a null result into "", so callers always get a non-null String.
     */
    var baseUrl: String
        get() = prefs.getString(KEY_BASE_URL, DEFAULT_BASE_URL).orEmpty()
        set(value) {
            prefs.edit().putString(KEY_BASE_URL, value).apply()
        }

    var monitorUrl: String
        get() = prefs.getString(KEY_MONITOR_URL, DEFAULT_MONITOR_URL).orEmpty()
        set(value) {
            prefs.edit().putString(KEY_MONITOR_URL, value).apply()
        }

    /**
     * Setting null through putString removes the key, so the getter returns null again.
     */
    var lastMonitorUrl: String?
        get() = prefs.getString(KEY_LAST_MONITOR_URL, null)
        set(value) {
            prefs.edit().putString(KEY_LAST_MONITOR_URL, value).apply()
        }

    var tvLabel: String
        get() = prefs.getString(KEY_TV_LABEL, "").orEmpty()
        set(value) {
            prefs.edit().putString(KEY_TV_LABEL, value).apply()
        }

    var setupCompleted: Boolean
        get() = prefs.getBoolean(KEY_SETUP_COMPLETED, false)
        set(value) {
            prefs.edit().putBoolean(KEY_SETUP_COMPLETED, value).apply()
        }

    /**
     * Only the setter clamps, to 70..130: writing 150 stores 130 and writing 50 stores 70.
     */
    var monitorZoomPercent: Int
        get() = prefs.getInt(KEY_MONITOR_ZOOM_PERCENT, DEFAULT_MONITOR_ZOOM_PERCENT)
        set(value) {
            prefs.edit()
                .putInt(
                    KEY_MONITOR_ZOOM_PERCENT,
                    value.coerceIn(MIN_MONITOR_ZOOM_PERCENT, MAX_MONITOR_ZOOM_PERCENT)
                )
                .apply()
        }

    /**
     * Example: if lastMonitorUrl was never set, this returns monitorUrl, or the default monitor
     * URL when that is unset too.
     */
    fun resolvedMonitorUrl(): String {
        return lastMonitorUrl ?: monitorUrl
    }

    /**
     * The defaults and zoom bounds are public for callers, while the keys stay private to this
     * class.
     */
    companion object {
        const val DEFAULT_BASE_URL = "https://dashboard.example"
        const val DEFAULT_MONITOR_URL = "https://dashboard.example/monitor/quadro"
        const val DEFAULT_MONITOR_ZOOM_PERCENT = 100
        const val MIN_MONITOR_ZOOM_PERCENT = 70
        const val MAX_MONITOR_ZOOM_PERCENT = 130
        private const val PREFS_NAME = "monitor_tv_prefs"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_MONITOR_URL = "monitor_url"
        private const val KEY_LAST_MONITOR_URL = "last_monitor_url"
        private const val KEY_TV_LABEL = "tv_label"
        private const val KEY_SETUP_COMPLETED = "setup_completed"
        private const val KEY_MONITOR_ZOOM_PERCENT = "monitor_zoom_percent"
    }
}
