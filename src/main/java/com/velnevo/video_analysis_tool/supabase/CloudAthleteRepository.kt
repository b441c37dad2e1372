/*
 * Reads, creates, updates and deletes athlete rows in Supabase through Postgrest, running each
 * call on the IO dispatcher. Listing calls the get_athletes_with_user_picture function; the other
 * calls use the athletes table directly. Replies arrive as JSON text, which Gson parses into maps
 * that CloudAthlete.fromMap turns into objects. Outgoing athletes take the reverse path through
 * toMap, a Gson string and a kotlinx JsonObject. Read failures give an empty list or null; update
 * and delete print the error and rethrow it.
 */
package com.velnevo.video_analysis_tool.supabase

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.velnevo.video_analysis_tool.MyApplication
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class CloudAthleteRepository {

    suspend fun getAthletes(): List<CloudAthlete> = withContext(Dispatchers.IO) {
        try {
            val response = MyApplication.supabase.postgrest.rpc("get_athletes_with_user_picture")
            return@withContext convertStringToCloudAthletes(response.data)

        } catch (e: Exception) {
            e.printStackTrace()
            // Network and parse failures both end here, so callers cannot tell them apart from
            // having no athletes.
            return@withContext emptyList()
        }
    }

    suspend fun updateAthlete(athlete: CloudAthlete) = withContext(Dispatchers.IO) {
        try {
            val jsonObject = serializeAthlete(athlete)
            MyApplication.supabase.from("athletes").update(jsonObject) {
                filter {
                    // An athlete without an id throws here, and the exception is passed on to the
                    // caller, so nothing is updated.
                    eq("id", athlete.id!!)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }

    suspend fun createAthlete(athlete: CloudAthlete): String? = withContext(Dispatchers.IO) {
        try {
            val jsonObject = serializeAthlete(athlete)
            val response =
                MyApplication.supabase.from("athletes").insert(listOf(jsonObject)) {
                    // select() makes the insert return the stored row, so the reply is a
                    // one-element array that carries the new id.
                    select()
                }
            val result = convertStringToCloudAthlete(response.data)
            // A null id fails this cast, and the catch then returns null.
            return@withContext result.id as String
        } catch (e: Exception) {
            e.printStackTrace()
            return@withContext null
        }
    }

    suspend fun deleteAthlete(athlete: CloudAthlete) = withContext(Dispatchers.IO) {
        try {
            MyApplication.supabase.from("athletes").delete {
                filter {
                    // Like update, a null id throws before any request is sent, and the error
                    // reaches the caller.
                    eq("id", athlete.id!!)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }

    }

    suspend fun getAthleteById(athleteId: String): CloudAthlete? =
        withContext(Dispatchers.IO) {
            try {
                val response = MyApplication.supabase.from("athletes").select {
                    filter {
                        eq("id", athleteId)
                    }
                }
                // An unknown id yields an empty array, which convertStringToCloudAthlete rejects;
                // the catch turns that into null.
                return@withContext convertStringToCloudAthlete(response.data)
            } catch (_: Exception) {
                return@withContext null
            }
        }

    fun convertStringToCloudAthlete(data: String): CloudAthlete {
        // Gson reads every JSON number in an untyped map as Double, so fromMap receives 3.0 for a
        // stored 3.
        val athleteMap =
            Gson().fromJson<List<Map<String, Any>>>(
                data,
                object : TypeToken<List<Map<String, Any>>>() {}.type
            )
                .firstOrNull()
                ?: throw IllegalArgumentException("Athlete list is empty")
        return CloudAthlete.fromMap(athleteMap)
    }

    fun convertStringToCloudAthletes(data: String): List<CloudAthlete> {
        val athletes =
            Gson().fromJson<List<Map<String, Any>>>(
                data,
                object : TypeToken<List<Map<String, Any>>>() {}.type
            ).map {
                CloudAthlete.fromMap(it)
            }
        return athletes
    }

    private fun serializeAthlete(cloudAthlete: CloudAthlete): JsonObject {
        val gson = Gson()
        // Gson drops null map values by default, so an update leaves those columns unchanged
        // rather than setting them to null.
        val jsonString = gson.toJson(cloudAthlete.toMap())
        return Json.parseToJsonElement(jsonString).jsonObject
    }
}
