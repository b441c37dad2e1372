/*
 * Reads and updates rows of the Supabase "notifications" table for the signed-in user and maps
 * them into NotificationData. Each call runs on Dispatchers.IO, and the user id is looked up again
 * on every call. An empty id means no user, so the calls that need it skip the network and return
 * an empty list, zero or false. Failures are caught and printed, so callers receive those same
 * fallback values instead of an exception.
 */
package com.velnevo.video_analysis_tool.supabase

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.velnevo.video_analysis_tool.MyApplication
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Count
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class NotificationsRepository {
    
    /**
     * Returns an empty string when there is no current user; the callers treat that as "not signed
     * in".
     */
    private fun getCurrentUserId(): String {
        return MyApplication.userRepository.currentUser?.userID ?: ""
    }
    
    suspend fun fetchAll(): List<NotificationData> = withContext(Dispatchers.IO) {
        val currentUserId = getCurrentUserId()
        if (currentUserId.isEmpty()) return@withContext emptyList()
        
        // Errors are printed and turned into an empty list, so a failed request looks the same to
        // the caller as a user with no notifications.
        try {
            val result = MyApplication.supabase.from("notifications")
                .select {
                    filter {
                        eq("receiver_id", currentUserId)
                    }
                    // Newest first: rows come back with the largest timestamp at index 0.
                    order(
                        column = "timestamp",
                        order = Order.DESCENDING
                    )
                }
            
            val jsonString = result.data
            val notifications = convertToNotificationList(jsonString)
            
            return@withContext notifications
        } catch (e: Exception) {
            println("Error fetching notifications: ${e.message}")
            return@withContext emptyList()
        }
    }
    
    suspend fun fetchUnreadCount(): Int = withContext(Dispatchers.IO) {
        val currentUserId = getCurrentUserId()
        if (currentUserId.isEmpty()) return@withContext 0
        
        try {
            val result = MyApplication.supabase.from("notifications")
                .select(columns = Columns.list("id")) {
                    filter {
                        eq("receiver_id", currentUserId)
                        eq("read", false)
                    }
                    count(Count.EXACT)
                }
            
            // A missing count becomes 0, and toInt narrows the Long to an Int.
            val totalCount = result.countOrNull() ?: 0L
            return@withContext totalCount.toInt()
        } catch (e: Exception) {
            println("Error fetching unread count: ${e.message}")
            return@withContext 0
        }
    }
    
    /**
     * Unlike the other methods, this does not check the current user; it filters on the
     * notification id alone.
     */
    suspend fun markAsRead(id: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val updateData = Json.parseToJsonElement("""{"read": true}""").jsonObject
            
            MyApplication.supabase.from("notifications")
                .update(updateData) {
                    filter {
                        eq("id", id)
                    }
                }
            
            // True only means the update did not throw; it does not show that any row matched the
            // id.
            return@withContext true
        } catch (e: Exception) {
            println("Error marking notification as read: ${e.message}")
            return@withContext false
        }
    }
    
    suspend fun markAllAsRead(): Boolean = withContext(Dispatchers.IO) {
        val currentUserId = getCurrentUserId()
        if (currentUserId.isEmpty()) return@withContext false
        
        try {
            val updateData = Json.parseToJsonElement("""{"read": true}""").jsonObject
            
            MyApplication.supabase.from("notifications")
                .update(updateData) {
                    filter {
                        eq("receiver_id", currentUserId)
                        // Limiting the update to unread rows means rows that are already read are
                        // not rewritten.
                        eq("read", false)
                    }
                }
            
            return@withContext true
        } catch (e: Exception) {
            println("Error marking all notifications as read: ${e.message}")
            return@withContext false
        }
    }
    
    
    suspend fun markConversationNotificationsAsRead(conversationId: String): Boolean = withContext(Dispatchers.IO) {
        val currentUserId = getCurrentUserId()
        if (currentUserId.isEmpty() || conversationId.isEmpty()) return@withContext false
        
        try {
            val updateData = Json.parseToJsonElement("""{"read": true}""").jsonObject
            
            MyApplication.supabase.from("notifications")
                .update(updateData) {
                    filter {
                        eq("receiver_id", currentUserId)
                        eq("type", "MESSAGE_RECEIVED")
                        eq("read", false)
                        // The PostgREST "->>" operator reads conversation_id from the metadata
                        // JSON column as text, so it is compared to conversationId as a string.
                        eq("metadata->>conversation_id", conversationId)
                    }
                }
            
            return@withContext true
        } catch (e: Exception) {
            println("Error marking conversation notifications as read: ${e.message}")
            return@withContext false
        }
    }
    
    private fun convertToNotificationList(data: String): List<NotificationData> {
        val gson = Gson()
        // The TypeToken keeps the generic List<Map> type that Gson needs at runtime; Gson reads
        // JSON numbers in such maps as Double, and fromMap receives them that way.
        val type = object : TypeToken<List<Map<String, Any>>>() {}.type
        // A parse failure here throws, and fetchAll's catch turns it into an empty list.
        val mapList: List<Map<String, Any>> = gson.fromJson(data, type)
        
        return mapList.map { NotificationData.fromMap(it) }
    }
}
