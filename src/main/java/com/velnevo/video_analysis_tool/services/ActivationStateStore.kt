package com.velnevo.video_analysis_tool.services

/** Key-value storage that ActivationTracker keeps its pending and emitted state in. */
interface ActivationStateStore {
    fun getString(key: String): String?
    fun putString(key: String, value: String)
    fun getLongOrNull(key: String): Long?
    fun putLong(key: String, value: Long)
    fun remove(key: String)
}
