/*
 * Room type converters that store a Date as epoch milliseconds and a string list as a JSON array
 * such as ["a","b"]. A null value stays null in every direction except toStringList.
 */
package com.velnevo.video_analysis_tool.database

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Date

/** Dates are stored as epoch milliseconds, string lists as JSON arrays. */
class Converters {
    private val gson = Gson()
    private val stringListType = object : TypeToken<MutableList<String>>() {}.type

    @TypeConverter
    fun fromTimestamp(value: Long?): Date? = value?.let { Date(it) }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? = date?.time

    @TypeConverter
    fun fromStringList(list: List<String>?): String? = list?.let { gson.toJson(it) }

    /**
     * Both null and "" give an empty mutable list rather than null.
     */
    @TypeConverter
    fun toStringList(json: String?): MutableList<String> =
        if (json.isNullOrEmpty()) mutableListOf() else gson.fromJson(json, stringListType)
}
