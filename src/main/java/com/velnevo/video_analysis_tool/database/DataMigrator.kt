/*
 * Copies stored records from an ObjectBox store into a Room database and moves the single settings
 * record into SharedPreferences. migrateAllData runs the steps one after another on the IO
 * dispatcher: athletes, tags, videos, shared videos, settings, then review trackers. Each entity
 * step reads every object from its box, maps the fields into the matching Room entity and inserts
 * the whole list with one DAO insertAll call. The settings step instead translates stored strings
 * and numbers through small lookup helpers into the preference keys and values written by a single
 * editor.
 */
package com.velnevo.video_analysis_tool.database

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.objectbox.AthleteObjectBox
import com.velnevo.video_analysis_tool.objectbox.MessageObjectBox
import com.velnevo.video_analysis_tool.objectbox.ReviewTrackerObjectBox
import com.velnevo.video_analysis_tool.objectbox.SettingsObjectBox
import com.velnevo.video_analysis_tool.objectbox.SharedVideoObjectBox
import com.velnevo.video_analysis_tool.objectbox.TagObjectBox
import com.velnevo.video_analysis_tool.objectbox.UpdateDataObjectBox
import com.velnevo.video_analysis_tool.objectbox.VideoObjectBox
import io.objectbox.BoxStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Date

/**
 * Reads from objectBoxStore as the source and writes entities through roomDatabase's DAOs as the
 * target; the class keeps no other state between calls.
 */
class DataMigrator(
    private val objectBoxStore: BoxStore,
    private val roomDatabase: AppDatabase
) {
    private val TAG = "DataMigrator"

    /**
     * withContext(Dispatchers.IO) moves the blocking box reads and DAO inserts off the caller's
     * thread. There is no try/catch, so an exception in one step stops the later steps and reaches
     * the caller.
     */
    suspend fun migrateAllData() = withContext(Dispatchers.IO) {
        Log.d(TAG, "Starting migration of all data")

        migrateAthletes()
        migrateTags()
        migrateVideos()
        migrateSharedVideos()
        migrateSettings()
        migrateReviewTrackers()

        Log.d(TAG, "Finished migration of all data")
    }

    private suspend fun migrateAthletes() {
        Log.d(TAG, "Starting athlete migration")
        val objectBoxBox = objectBoxStore.boxFor(AthleteObjectBox::class.java)
        val allAthletes = objectBoxBox.all
        Log.d(TAG, "Found ${allAthletes.size} athletes to migrate")
        // ObjectBox Long ids are narrowed with toInt, which keeps only the low 32 bits, so an id
        // stays the same only while it fits in an Int.
        val athletes = allAthletes.map {
            Athlete(
                id = it.id.toInt(),
                name = it.name,
                sport = it.sport,
                team = it.team,
                profilePicture = it.profilePicture,
                lastUpdated = it.lastUpdated,
                cloudUuid = it.cloudUuid,
                userId = it.userId
            )
        }
        // The spread operator passes the list as varargs, so every athlete goes in one call; with
        // an empty box the call gets no rows.
        roomDatabase.athleteDao().insertAll(*athletes.toTypedArray())
        Log.d(TAG, "Finished migrating ${athletes.size} athletes")
    }

    private suspend fun migrateTags() {
        Log.d(TAG, "Starting tag migration")
        val objectBoxBox = objectBoxStore.boxFor(TagObjectBox::class.java)
        val allTags = objectBoxBox.all
        Log.d(TAG, "Found ${allTags.size} tags to migrate")
        // Tag is built by position: the narrowed id first, then the tag text.
        val tags = allTags.map { Tag(it.id.toInt(), it.tag) }
        roomDatabase.tagDao().insertAll(*tags.toTypedArray())
        Log.d(TAG, "Finished migrating ${tags.size} tags")
    }

    private suspend fun migrateVideos() {
        Log.d(TAG, "Starting video migration")
        val objectBoxBox = objectBoxStore.boxFor(VideoObjectBox::class.java)
        val allVideos = objectBoxBox.all
        Log.d(TAG, "Found ${allVideos.size} videos to migrate")

        // Log every video for debugging
        allVideos.forEachIndexed { index, video ->
            Log.d(TAG, "Video $index: id=${video.id}, title='${video.title}', videoPath='${video.videoPath}', thumbnailPath='${video.thumbnailPath}', created=${video.created}, athleteId=${video.athleteId}, cloudId=${video.cloudId}, tags=${video.tags}")
        }

        val videos = allVideos.map {
            // Only paths that start with "/thumbnail/" get the prefix, so "/thumbnail/a.jpg"
            // becomes "/app_flutter/thumbnail/a.jpg", while any other path, including one already
            // prefixed, is kept as is.
            val thumbnailPath = if (it.thumbnailPath.startsWith("/thumbnail/")) {
                "/app_flutter" + it.thumbnailPath
            } else {
                it.thumbnailPath
            }
            // Only id, frameRate and athleteId are narrowed from Long to Int; cloudId uses a safe
            // call, so a null cloud id stays null. The tag and athlete lists are cast, not
            // rebuilt.
            Video(
                id = it.id.toInt(),
                title = it.title,
                videoPath = it.videoPath,
                thumbnailPath = thumbnailPath,
                created = it.created,
                resolution = it.resolution,
                frameRate = it.frameRate.toInt(),
                tags = it.tags as MutableList<String>,
                athleteId = it.athleteId.toInt(),
                cloudAthleteIds = it.cloudAthleteIds as MutableList<String>,
                cloudId = it.cloudId?.toInt(),
                updatedAt = it.updatedAt,
                lastViewed = it.lastViewed,
                fileSize = it.fileSize,
                deleted = it.deleted
            )
        }
        roomDatabase.videoDao().insertAll(*videos.toTypedArray())
        Log.d(TAG, "Finished migrating ${videos.size} videos")
    }

    private suspend fun migrateSharedVideos() {
        Log.d(TAG, "Starting shared video migration")
        val objectBoxBox = objectBoxStore.boxFor(SharedVideoObjectBox::class.java)
        val allSharedVideos = objectBoxBox.all
        Log.d(TAG, "Found ${allSharedVideos.size} shared videos to migrate")
        // Unlike Video, cloudId here is converted without a safe call, and videoId is narrowed to
        // Int like the row id.
        val sharedVideos = allSharedVideos.map {
            SharedVideo(
                id = it.id.toInt(),
                cloudId = it.cloudId.toInt(),
                videoId = it.videoId.toInt(),
                sharedByUserId = it.sharedByUserId,
                sharedWithUserId = it.sharedWithUserId,
                sharedWithGroupId = it.sharedWithGroupId
            )
        }
        roomDatabase.sharedVideoDao().insertAll(*sharedVideos.toTypedArray())
        Log.d(TAG, "Finished migrating ${sharedVideos.size} shared videos")
    }

    private suspend fun migrateMessages() {
        Log.d(TAG, "Starting message migration")
        val objectBoxBox = objectBoxStore.boxFor(MessageObjectBox::class.java)
        val allMessages = objectBoxBox.all
        Log.d(TAG, "Found ${allMessages.size} messages to migrate")
        // Both localId and id are copied without conversion, so the Message fields take the
        // ObjectBox values directly.
        val messages = allMessages.map {
            Message(
                localId = it.localId,
                id = it.id,
                senderId = it.senderId,
                message = it.message,
                sentDate = it.sentDate,
                read = it.read,
                sharedVideoId = it.sharedVideoId
            )
        }
        roomDatabase.messageDao().insertAll(*messages.toTypedArray())
        Log.d(TAG, "Finished migrating ${messages.size} messages")
    }

    private suspend fun migrateReviewTrackers() {
        Log.d(TAG, "Starting review tracker migration")
        val objectBoxBox = objectBoxStore.boxFor(ReviewTrackerObjectBox::class.java)
        val allReviewTrackers = objectBoxBox.all
        Log.d(TAG, "Found ${allReviewTrackers.size} review trackers to migrate")
        // The tracker id is copied as is, with no Int narrowing.
        val reviewTrackers = allReviewTrackers.map {
            ReviewTracker(
                id = it.id,
                videoAnalysisPageViews = it.videoAnalysisPageViews,
                lastShown = it.lastShown ?: Date(), // A missing lastShown falls back to the current date
                numberOfTimesShown = it.numberOfTimesShown
            )
        }
        roomDatabase.reviewTrackerDao().insertAll(*reviewTrackers.toTypedArray())
        Log.d(TAG, "Finished migrating ${reviewTrackers.size} review trackers")
    }

    private fun migrateSettings() {
        Log.d(TAG, "Starting settings migration")

        val objectBoxBox = objectBoxStore.boxFor(SettingsObjectBox::class.java)
        val settings = objectBoxBox.all

        // An empty box returns early, so no preference is written or changed.
        if (settings.isEmpty()) {
            Log.d(TAG, "No settings found to migrate")
            return
        }

        Log.d(TAG, "Found ${settings.size} settings to migrate")
        // Only the first settings object is used; any further ones are ignored.
        val dbSettings = settings.first()
        Log.d(TAG, "Found $dbSettings")

        // Handle mainDrawingTool
        val mainDrawingTool = mapMainDrawingTool(dbSettings.mainDrawingTool)
        // An unknown tool is only logged, and the check before putString below then skips writing
        // default_tool, so the existing preference is kept.
        if (mainDrawingTool == null) {
            Log.e(TAG, "Unknown mainDrawingTool: ${dbSettings.mainDrawingTool}")
        }

        // Handle dbDrawingTools
        val dbDrawingTools = deserializeDrawingTools(dbSettings.dbDrawingTools)
        // mapNotNull drops entries whose key has no mapping, and each Long colour is narrowed to
        // Int. For example {"rect": 255, "blob": 1} becomes {"SQUARE": 255}.
        val mappedDrawingTools = dbDrawingTools.mapNotNull { (key, value) ->
            val mappedKey = mapMainDrawingTool(key)
            if (mappedKey != null) {
                mappedKey to value.toInt()
            } else {
                Log.e(TAG, "Unknown drawing tool in dbDrawingTools: $key")
                null
            }
        }.toMap()

        // Save to SharedPreferences
        with(MyApplication.sharedPrefsEditor) {
            putString("default_camera", dbSettings.camera)
            // Every lowercase k is turned into an uppercase K and "fps" is added at the end, so a
            // value such as "4k60" is stored as "4K60fps".
            putString("default_resolution", dbSettings.resolution.replace("k", "K") + "fps")
            putString("default_speed", mapVideoPlaybackSpeed(dbSettings.videoPlaybackSpeed))
            putBoolean("remember_drawing_tools", dbSettings.rememberDrawingTools)

            if (mainDrawingTool != null) {
                putString("default_tool", mainDrawingTool)
            }

            // The cache length is narrowed to Int and turned into the label from
            // getCacheDurationString; the key name "catch_duration" must stay as written for this
            // value to be found later.
            putString("catch_duration", getCacheDurationString(dbSettings.cloudCacheLength.toInt()))

            // Each drawing tool's colour is stored under the key Settings, the editor and compare
            // read: the mapped tool name plus "_color".
            mappedDrawingTools.forEach { (key, value) ->
                putInt("${key}_color", value)
            }

            // Nothing reaches SharedPreferences until apply, which writes asynchronously, so this
            // method may return before the values are on disk.
            apply()
        }

        Log.d(TAG, "Finished migrating settings to SharedPreferences")
    }

    /**
     * Matching is exact and case-sensitive, so "Circle" or any unlisted name gives null. Both the
     * main tool and the keys of the colour map go through this table.
     */
    private fun mapMainDrawingTool(dbTool: String): String? {
        return when (dbTool) {
            "free-arrow" -> "FREE_DRAW_ARROW"
            "circle" -> "CIRCLE"
            "line-arrow" -> "STRAIGHT_ARROW"
            "free" -> "FREE_LINE"
            "line" -> "STRAIGHT_LINE"
            "rect" -> "SQUARE"
            "angle" -> "ANGLE"
            "timer" -> "TIMER"
            else -> null
        }
    }

    /**
     * A null result from Gson, such as for empty input, or any parse exception gives an empty map,
     * so the rest of the settings still migrate without tool colours.
     */
    private fun deserializeDrawingTools(json: String): Map<String, Long> {
        return try {
            val gson = Gson()
            val type = object : TypeToken<Map<String, Long>>() {}.type
            gson.fromJson(json, type) ?: emptyMap()
        } catch (e: Exception) {
            Log.e(TAG, "Error deserializing dbDrawingTools: $json", e)
            emptyMap()
        }
    }


    /**
     * Copies every UpdateData field without conversion and inserts the list in one call, the same
     * way the other entity steps do.
     */
    private suspend fun migrateUpdateData() {
        Log.d(TAG, "Starting update data migration")
        val objectBoxBox = objectBoxStore.boxFor(UpdateDataObjectBox::class.java)
        val allUpdateData = objectBoxBox.all
        Log.d(TAG, "Found ${allUpdateData.size} update data entries to migrate")
        val updateDataList = allUpdateData.map {
            UpdateData(
                id = it.id,
                type = it.type,
                action = it.action,
                objectId = it.objectId,
                clouduuid = it.clouduuid
            )
        }
        roomDatabase.updateDataDao().insertAll(*updateDataList.toTypedArray())
        Log.d(TAG, "Finished migrating ${updateDataList.size} update data entries")
    }
    /**
     * Only these exact day counts have their own label; any other value, such as 0, 2 or 365,
     * falls through to "Keep files forever".
     */
    private fun getCacheDurationString(days: Int): String {
        return when (days) {
            1 -> "Keep files for 24 hours"
            3 -> "Keep files for 3 days"
            7 -> "Keep files for 7 days"
            14 -> "Keep files for 2 weeks"
            30 -> "Keep files for 1 month"
            90 -> "Keep files for 3 months"
            else -> "Keep files forever"
        }
    }
    // Helper function to map video playback speed
    private fun mapVideoPlaybackSpeed(speed: Double): String {
        // Speeds are matched by exact Double equality, so 0.5 maps to "1/2x", but a nearby value
        // like 0.3 or 0.499 logs a warning and falls back to "1x".
        return when (speed) {
            0.125 -> "1/8x"
            0.25 -> "1/4x"
            0.5 -> "1/2x"
            0.75 -> "3/4x"
            1.0 -> "1x"
            1.5 -> "1.5x"
            2.0 -> "2x"
            else -> {
                Log.w(TAG, "Unknown video playback speed: $speed, defaulting to '1x'")
                "1x"
            }
        }
    }
}
