/*
 * Keeps athletes in the local database reached through MyApplication.db and mirrors changes to the
 * cloud through CloudAthleteService. Every public method moves its work onto Dispatchers.IO.
 * Creation writes locally first and then uploads. Update and delete reach the cloud only for
 * athletes that already carry a cloudUuid. syncAthletes walks the local rows, then applies the
 * cloud list locally, and may resolve account links through AccountLinkRepository, which ends in
 * updateAthlete.
 */
package com.velnevo.video_analysis_tool.services

import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Athlete
import com.velnevo.video_analysis_tool.supabase.AccountLinkRepository
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AthleteService(
    private val cloudAthleteService: CloudAthleteService,
    private val accountLinkRepository: AccountLinkRepository
) {
    
    suspend fun createAthlete(athlete: Athlete) {
        withContext(Dispatchers.IO) {
            // The cloud id is assigned before the insert, so the stored row and the uploaded
            // record carry the same cloudUuid.
            athlete.cloudUuid = UUID.randomUUID().toString()
            val id = MyApplication.db.athleteDao().insert(athlete)
            // The DAO returns the new row id as a number that is narrowed to Int and written back,
            // so the object sent to the cloud holds its local id.
            athlete.id = id.toInt()
            cloudAthleteService.createAthlete(athlete)
        }
    }
    
    suspend fun updateAthlete(athlete: Athlete) {
        withContext(Dispatchers.IO) {
            // The timestamp is set once, before both writes, so the cloud copy and the local copy
            // get the same lastUpdated.
            athlete.lastUpdated = Date()
            // An athlete with no cloudUuid has no cloud record to change, so only the local row is
            // written.
            if (athlete.cloudUuid != null) {
                cloudAthleteService.updateAthlete(athlete)
            }
            MyApplication.db.athleteDao().update(athlete)
        }
    }
    
    suspend fun deleteAthlete(athlete: Athlete) {
        withContext(Dispatchers.IO) {
            if (athlete.cloudUuid != null) {
                cloudAthleteService.deleteAthlete(athlete)
            }
            MyApplication.db.athleteDao().delete(athlete)
        }
    }
    
    /**
     * Only athletes without a cloudUuid get one. Athletes that already have one are skipped, so
     * running this again adds no second id to their videos.
     */
    suspend fun updateAthletes() {
        withContext(Dispatchers.IO) {
            val athletes = MyApplication.db.athleteDao().getAll()
            athletes.forEach { athlete ->
                if (athlete.cloudUuid == null) {
                    athlete.cloudUuid = UUID.randomUUID().toString()
                    MyApplication.db.athleteDao().update(athlete)
                    
                    // Update videos associated with this athlete
                    val videos = MyApplication.db.videoDao().findByAthleteId(athlete.id)
                    videos.forEach { video ->
                        video.cloudAthleteIds.add(athlete.cloudUuid!!)
                        MyApplication.db.videoDao().update(video)
                    }
                }
            }
        }
    }
    
    suspend fun syncAthletes() {
        withContext(Dispatchers.IO) {
            // Upload any athletes that have no cloud id
            val localAthletes = MyApplication.db.athleteDao().getAll()
            localAthletes.forEach { athlete ->
                if (athlete.cloudUuid != null) {
                    val cloudAthlete = cloudAthleteService.getAthleteById(athlete.cloudUuid!!)
                } else {
                    cloudAthleteService.createAthlete(athlete)
                }
            }
            
            // Apply cloud athletes to the local database
            val cloudAthletes = cloudAthleteService.getAthletes()
            cloudAthletes.forEach { cloudAthlete ->
                val athlete = MyApplication.db.athleteDao().getByCloudId(cloudAthlete.id!!)
                // A cloud record marked deleted removes the matching local row and is never
                // inserted.
                if (cloudAthlete.deleted) {
                    if (athlete != null) {
                        MyApplication.db.athleteDao().delete(athlete)
                    }
                } else {
                    if (athlete == null) {
                        val newAthlete = Athlete.fromCloudAthlete(cloudAthlete)
                        MyApplication.db.athleteDao().insert(newAthlete)
                    } else {
                        athlete.name = cloudAthlete.name
                        athlete.sport = cloudAthlete.sport
                        athlete.team = cloudAthlete.team
                        athlete.lastUpdated = Athlete.stringToDate(cloudAthlete.lastUpdated)
                        // Null cloud values are stored as empty strings, so the emptiness checks
                        // below treat missing and empty alike.
                        athlete.linkCode = cloudAthlete.linkCode ?: ""
                        athlete.userId = cloudAthlete.linkedUserId ?: ""
                        athlete.profilePicture = cloudAthlete.profilePicture ?: ""
                        MyApplication.db.athleteDao().update(athlete)
                        
                        // Only athletes that have a link code but no linked user yet are looked
                        // up.
                        if (athlete.linkCode != null && athlete.linkCode!!.isNotEmpty() && athlete.userId.isEmpty()) {
                            checkAccountLinkStatus(athlete)
                        }
                    }
                }
            }
        }
    }
    
    private suspend fun checkAccountLinkStatus(athlete: Athlete) {
        withContext(Dispatchers.IO) {
            val linkRequest = accountLinkRepository.getLinkRequestById(athlete.linkCode)
            // A link request with no linkedId leaves the athlete unchanged. When it has one, that
            // value becomes userId and updateAthlete saves it.
            if (linkRequest?.linkedId != null) {
                athlete.userId = linkRequest.linkedId!!
                updateAthlete(athlete)
            }
        }
    }
    
    /**
     * Each athlete goes through deleteAthlete, so athletes with a cloudUuid are removed from the
     * cloud as well as locally.
     */
    suspend fun deleteAllAthletes() {
        withContext(Dispatchers.IO) {
            MyApplication.db.athleteDao().getAll().forEach { athlete ->
                deleteAthlete(athlete)
            }
        }
    }
}
