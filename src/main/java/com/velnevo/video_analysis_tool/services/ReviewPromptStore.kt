/*
 * Key-value storage that the review scheduler reads and writes its counters through.
 */
package com.velnevo.video_analysis_tool.services

interface ReviewPromptStore {
    fun getInt(key: String, default: Int): Int

    fun putInt(key: String, value: Int)

    fun getLongOrNull(key: String): Long?

    fun putLong(key: String, value: Long)
}
