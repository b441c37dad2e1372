/*
 * Adapts a SharedPreferences instance to ActivationStateStore, with each write saved on its own
 * through apply.
 */
package com.velnevo.video_analysis_tool.services

import android.content.SharedPreferences

class SharedPreferencesActivationStateStore(
    private val sharedPreferences: SharedPreferences,
) : ActivationStateStore {
    /**
     * Missing keys return null.
     */
    override fun getString(key: String): String? = sharedPreferences.getString(key, null)

    override fun putString(
        key: String,
        value: String,
    ) {
        sharedPreferences.edit().putString(key, value).apply()
    }

    /**
     * Absent keys give null rather than a default, via a contains check before reading.
     */
    override fun getLongOrNull(key: String): Long? =
        if (sharedPreferences.contains(key)) {
            sharedPreferences.getLong(key, 0L)
        } else {
            null
        }

    override fun putLong(
        key: String,
        value: Long,
    ) {
        sharedPreferences.edit().putLong(key, value).apply()
    }

    override fun remove(key: String) {
        sharedPreferences.edit().remove(key).apply()
    }
}
