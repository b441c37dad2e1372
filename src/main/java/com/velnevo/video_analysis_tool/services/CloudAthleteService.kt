/*
 * Forwards athlete reads to the cloud repository on the IO dispatcher and pushes local athlete
 * changes up to it. Creating an athlete converts it with the current user's ID, sends it, and
 * writes the returned cloud ID back into the local database. Updating and deleting send a fresh
 * copy through the same repository update call, and do nothing when no user is signed in. Each
 * write catches its own exceptions: a failed host lookup is logged as a no-connection analytics
 * event, and any other failure is logged as an operation-specific event with its stack trace.
 */
package com.velnevo.video_analysis_tool.services

import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Athlete
import com.velnevo.video_analysis_tool.supabase.CloudAthlete
import com.velnevo.video_analysis_tool.supabase.CloudAthleteRepository
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CloudAthleteService(
    private val cloudAthleteRepository: CloudAthleteRepository,
) {

    suspend fun getAthleteById(athleteId: String) = withContext(Dispatchers.IO) {
        cloudAthleteRepository.getAthleteById(athleteId)
    }

    suspend fun getAthletes() = withContext(Dispatchers.IO) {
        cloudAthleteRepository.getAthletes()
    }

    suspend fun createAthlete(athlete: Athlete) = withContext(Dispatchers.IO) {
        try {
            // If no user is signed in, the non-null assertion throws here; the catch below logs
            // that as CreateAthleteException.
            val cloudAthlete = CloudAthlete.fromAthlete(athlete, MyApplication.userRepository.currentUser!!.userID)
            val cloudAthleteId = cloudAthleteRepository.createAthlete(cloudAthlete)
            // The cloud ID is stored locally only when the repository returns one, so a null
            // result leaves the local athlete without a cloudUuid.
            if (cloudAthleteId != null) {
                athlete.cloudUuid = cloudAthleteId
                MyApplication.db.athleteDao().update(athlete)
            }
        } catch (e: Exception) {
            when (e) {
                is UnknownHostException -> MyApplication.logAnalyticsEvent(AnalyticsEvent.NoInternetConnection)
                else -> {
                    MyApplication.logAnalyticsEvent(AnalyticsEvent.CreateAthleteException)
                    e.printStackTrace()
                }
            }
        }
        // Makes the block, and so createAthlete, return Unit rather than the value of the
        // try/catch expression.
        Unit
    }

    suspend fun updateAthlete(athlete: Athlete) = withContext(Dispatchers.IO) {
        try {
            MyApplication.authRepository.currentUser?.let { user ->
                val now = Date()
                // This stamps the caller's Athlete object too, but this method does not save it to
                // the local database.
                athlete.lastUpdated = now
                val cloudAthlete = CloudAthlete.fromAthlete(athlete, user.id)
                cloudAthleteRepository.updateAthlete(cloudAthlete)
            }
        } catch (e: Exception) {
            when (e) {
                is UnknownHostException -> MyApplication.logAnalyticsEvent(AnalyticsEvent.NoInternetConnection)
                else -> {
                    MyApplication.logAnalyticsEvent(AnalyticsEvent.UpdateAthleteException)
                    e.printStackTrace()
                }
            }
        }
    }

    suspend fun deleteAthlete(athlete: Athlete) = withContext(Dispatchers.IO) {
        try {
            MyApplication.authRepository.currentUser?.let { user ->
                // Soft delete: the cloud record is flagged as deleted and updated
                val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
                val cloudAthlete = CloudAthlete.fromAthlete(athlete, user.id)
                // Only the cloud copy is flagged as deleted; the local Athlete passed in is left
                // unchanged.
                cloudAthlete.deleted = true
                // Gives ISO 8601 text with milliseconds and a zone offset, such as an offset
                // written as +02:00.
                cloudAthlete.lastUpdated = format.format(Date())
                cloudAthleteRepository.updateAthlete(cloudAthlete)
            }
        } catch (e: Exception) {
            when (e) {
                is UnknownHostException -> MyApplication.logAnalyticsEvent(AnalyticsEvent.NoInternetConnection)
                else -> {
                    MyApplication.logAnalyticsEvent(AnalyticsEvent.DeleteAthleteException)
                    e.printStackTrace()
                }
            }
        }
    }
}
