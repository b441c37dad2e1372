/*
 * Reads and writes rows of the account_link_requests table through the shared
 * MyApplication.supabase Postgrest client, and sends connection requests through a database RPC.
 * Each suspending call moves to Dispatchers.IO. Reads parse the returned JSON with Gson into maps
 * that AccountLinkRequest.fromMap turns into objects. Writes go the other way, from toMap to
 * JsonObject. The read and the connection-code call turn failures into null or an Error result,
 * while create and update log the failure and rethrow it to the caller.
 */
package com.velnevo.video_analysis_tool.supabase

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.utils.ErrorText
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.result.PostgrestResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Holds no state of its own, so instances can be created freely; every call goes through the
 * application-wide client.
 */
class AccountLinkRepository {

    // READ
    suspend fun getLinkRequestById(id: String): AccountLinkRequest? {
        return withContext(Dispatchers.IO) {
            try{
                val result = MyApplication.supabase.from("account_link_requests").select(columns = Columns.ALL) {
                    filter { eq("id", id) }
                }
                // An id with no matching row gives an empty array, and the helper throws on that,
                // so the catch below returns null for both a missing row and a failed query.
                return@withContext convertStringToLinkRequest(result.data)
            } catch(e: Exception) {
                println("Error getting link request: ${e.message}")
                null
            }
        }
    }

    // INSERT
    suspend fun createLinkRequest(accountLinkRequest: AccountLinkRequest): PostgrestResult {
        return withContext(Dispatchers.IO) {
            try {
                val returned = MyApplication.supabase
                    .postgrest["account_link_requests"]
                    .insert(serializeLinkRequest(accountLinkRequest)) {
                        // Without select() the insert would not return the inserted row in the
                        // result data.
                        select() // return the inserted row
                    }
                return@withContext returned
            } catch(e: Exception) {
                println("Error creating link request: ${e.message}")
                throw e
            }
        }
    }

    //UPDATE
    suspend fun updateLinkRequest(accountLinkRequest: AccountLinkRequest): PostgrestResult {
        return withContext(Dispatchers.IO) {
            try {
                val fields = accountLinkRequest.toMap()
                println(fields)
                val result = MyApplication.supabase.from("account_link_requests").update(serializeLinkRequest(accountLinkRequest)) {
                    // Only rows with this id are updated; an id that matches no row changes
                    // nothing and raises no error here.
                    filter { eq("id", accountLinkRequest.id) }
                }
                return@withContext result
            } catch(e: Exception) {
                println("Error updating link request: ${e.message}")
                throw e
            }
        }
    }

    //DELETE
    fun deleteLinkRequest(accountLinkRequest: AccountLinkRequest) {
        // Prints a message only; no request is sent to the table.
        println("Delete Link Request")
    }

    // Requests a connection using a connection code through the
    // request_connection_with_code RPC; the client only supplies the code.
    suspend fun requestConnectionWithCode(code: String): ConnectionRequestResult {
        return withContext(Dispatchers.IO) {
            try {
                // The key p_code is the argument name the RPC receives.
                val params = buildJsonObject { put("p_code", code) }
                val result = MyApplication.supabase.postgrest.rpc("request_connection_with_code", params)

                val map = Gson().fromJson<Map<String, Any>>(
                    result.data, object : TypeToken<Map<String, Any>>() {}.type
                )
                val receiverName = map["receiver_name"] as? String
                // For example, {"status":"PENDING","receiver_name":"R"} gives Success("R").
                // "ACCEPTED" gives AlreadyConnected, with "this user" if the name is missing. Any
                // other or missing status without a string receiver_name gives Error.
                when (map["status"] as? String) {
                    "ACCEPTED" -> ConnectionRequestResult.AlreadyConnected(receiverName ?: "this user")
                    else -> if (receiverName != null) ConnectionRequestResult.Success(receiverName)
                        else ConnectionRequestResult.Error("Invalid response from server")
                }
            } catch (e: Exception) {
                // Exceptions never reach the caller. They are logged as a warning and returned as
                // an Error that carries a user-facing message with a fallback text.
                android.util.Log.w("AccountLinkRepository", "requestConnectionWithCode failed: ${ErrorText.redact(e)}")
                ConnectionRequestResult.Error(ErrorText.userMessage(e, "Could not send the connection request. Please try again."))
            }
        }
    }

    // HELPERS
    private fun convertStringToLinkRequest(data: String): AccountLinkRequest {
        val type = object : TypeToken<List<Map<String, Any>>>() {}.type
        val list: List<Map<String, Any>> = Gson().fromJson(data, type)
        // Only the first row is used; an empty array throws, and the caller turns that into null.
        val map = list.firstOrNull() ?: throw IllegalArgumentException("linkRequest list is empty")
        return AccountLinkRequest.fromMap(map)
    }

    // JSON Serializers
    private fun serializeLinkRequest(linkRequest: AccountLinkRequest): JsonObject {
        // Round-trips through a Gson string so the map from toMap becomes the kotlinx JsonObject
        // that the Postgrest insert and update calls take.
        val json = Gson().toJson(linkRequest.toMap())
        return Json.parseToJsonElement(json).jsonObject
    }
}
