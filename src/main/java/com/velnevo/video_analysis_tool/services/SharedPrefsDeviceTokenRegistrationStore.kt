/*
 * Keeps the last registered push token and its registration time in SharedPreferences, exposing
 * them as nullable properties.
 */
package com.velnevo.video_analysis_tool.services

import android.content.SharedPreferences

class SharedPrefsDeviceTokenRegistrationStore(
    private val prefs: SharedPreferences,
) : DeviceTokenRegistrationStore {
    /**
     * Setting null removes the key instead of storing a value, so the getter returns null again.
     */
    override var lastToken: String?
        get() = prefs.getString(Keys.LAST_TOKEN, null)
        set(value) {
            prefs.edit().apply {
                if (value == null) {
                    remove(Keys.LAST_TOKEN)
                } else {
                    putString(Keys.LAST_TOKEN, value)
                }
            }.apply()
        }

    override var lastRegisteredAtMillis: Long?
        get() =
            if (prefs.contains(Keys.LAST_AT)) {
                prefs.getLong(Keys.LAST_AT, 0L)
            } else {
                null
            }
        set(value) {
            prefs.edit().apply {
                if (value == null) {
                    remove(Keys.LAST_AT)
                } else {
                    putLong(Keys.LAST_AT, value)
                }
            }.apply()
        }

    /**
     * Both keys are removed in one edit, so they are cleared together.
     */
    override fun clear() {
        prefs
            .edit()
            .remove(Keys.LAST_TOKEN)
            .remove(Keys.LAST_AT)
            .apply()
    }

    /** SharedPreferences keys for the last registered push token. */
    private object Keys {
        const val LAST_TOKEN = "push.lastRegisteredDeviceToken"

        const val LAST_AT = "push.lastRegisteredDeviceTokenAtMillis"
    }
}
