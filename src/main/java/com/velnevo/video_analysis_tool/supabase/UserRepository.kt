package com.velnevo.video_analysis_tool.supabase

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.subscription.SubscriptionTier
import com.velnevo.video_analysis_tool.ui.onboarding.CoachProfileSnapshot
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.rpc
import io.github.jan.supabase.storage.storage
import io.sentry.android.core.SentryLogcatAdapter
import java.io.File
import java.io.FileNotFoundException
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class UserRepository {

    var currentUser: VisualEyesUser? = null

    suspend fun createUser(user: VisualEyesUser) {
        MyApplication.supabase
            .from("users")
            .upsert(serializeUser(user)) { select() }
        // sync to flutter SharedPreferences
        val sharedPref = MyApplication.sharedPrefsEditor
        sharedPref.putString("flutter.user", Gson().toJson(user.toMap())).commit()
    }

    // are we able to determine whether user exists right now?
    // returns true if user exists in Supabase, false if not, null if failed to make a determination
    suspend fun doesUserExist(context: Context, id: String): Boolean? {
        return when (getUser(context, id)) {
            // only Loaded (a confirmed server row or the matching cache) means the user is real.
            is ProfileLoad.Loaded -> true
            // the server confirmed there is no such user.
            ProfileLoad.NotFound -> false
            // transient failure: can't determine existence right now.
            ProfileLoad.Failed -> null
        }
    }

    // Fetches this user's own row from Supabase `users`.
    // An empty result is treated as NotFound; any failure falls back to the cached
    // profile for this user, or Failed if there is none.
    suspend fun getUser(context: Context, id: String): ProfileLoad {
        return try {
            val result = MyApplication.supabase
                .from("users")
                .select(columns = Columns.raw("user_id, email, name, type, profile_picture, organization, updated_at, linked_accounts, push_tokens, account_level, sport, connection_codes(code)")) {
                    filter { eq("user_id", id) }
                }
            val user = convertStringToUserOrNull(result.data)
                ?: return ProfileLoad.NotFound
            println(user)
            downloadProfilePicture(context, user.profilePicture, user.userID)
            MyApplication.updatePremiumStatus(SubscriptionTier.of(user.accountLevel).isPremium)
            MyApplication.currentPlan = user.accountLevel
            currentUser = user
            // sync to flutter SharedPreferences
            MyApplication.sharedPrefsEditor.putString("flutter.user", Gson().toJson(user.toMap())).commit()
            ProfileLoad.Loaded(user)
        } catch (e: Exception) {
            // warning, not error: the failure is recovered from below.
            SentryLogcatAdapter.w("UserRepository", "Could not read profile for $id", e)
            // Fall back to the cached profile, but only if it belongs to this user.
            val cached = cachedProfileFor(id, MyApplication.sharedPrefs.getString("flutter.user", ""))
            if (cached != null) {
                MyApplication.updatePremiumStatus(SubscriptionTier.of(cached.accountLevel).isPremium)
                MyApplication.currentPlan = cached.accountLevel
                currentUser = cached
                ProfileLoad.Loaded(cached)
            } else {
                // No cache for this user. Clear currentUser only if it belongs to another user.
                if (currentUser?.userID != id) currentUser = null
                ProfileLoad.Failed
            }
        }
    }

    // The cached profile is only valid for the account that wrote it.
    fun cachedProfileFor(id: String, cachedJson: String?): VisualEyesUser? {
        if (id.isBlank()) return null
        val cached = VisualEyesUser.fromCachedJson(cachedJson)
        return if (cached?.userID == id) cached else null
    }

    /**
     * Converts a JSON string (from a Supabase select query) into a [VisualEyesUser].
     *
     * The query requests `connection_codes(code)`, so each row arrives with an extra
     * nested key (e.g. `"connection_codes":{"code":"ABC123"}`), which is flattened
     * into a top-level `code` key before [VisualEyesUser.fromJson] is called.
     *
     * @throws IllegalArgumentException if the result set is empty
     */
    fun convertStringToUser(data: String): VisualEyesUser =
        convertStringToUserOrNull(data) ?: throw IllegalArgumentException("User list is empty")

    // Variant of convertStringToUser that returns null instead of throwing on an empty
    // result set. This is what lets getUser() distinguish a server-confirmed "no such
    // user" (empty rows → NotFound) from a transient failure (exception → Failed).
    fun convertStringToUserOrNull(data: String): VisualEyesUser? {
        val userList = object : TypeToken<List<Map<String, Any?>>>() {}.type
        val userMap = Gson().fromJson<List<Map<String, Any?>>>(data, userList).firstOrNull() ?: return null
        // flatten the joined connection_codes(code) object into a top-level "code" key that
        // VisualEyesUser.fromJson reads. Empty string when the join returns null (no connection
        // code generated yet) rather than dropping the key.
        val flat = userMap.toMutableMap()
        flat["code"] = (userMap["connection_codes"] as? Map<*, *>)?.get("code") as? String ?: ""
        return VisualEyesUser.fromJson(flat)
    }

    suspend fun getUserByID(id: String): VisualEyesUser {
        try {
            val result = MyApplication.supabase
                .from("users")
                .select(columns = Columns.raw("user_id, email, name, type, profile_picture, organization, updated_at, linked_accounts, push_tokens, account_level, sport, connection_codes(code)")) {
                    filter { eq("user_id", id) }
                }
            // Convert the JSON string to a user
            return convertStringToUser(result.data)

        } catch (e: Exception) {
        }
        return VisualEyesUser("", "", "", "", _updatedAt = Date().time)
    }

    fun getLocalUser(): VisualEyesUser {
        val userString = MyApplication.sharedPrefs.getString("flutter.user", "") //returns json string
        println("local userString: $userString")
        return VisualEyesUser.fromCachedJson(userString)
            ?: VisualEyesUser("", "", "", "", _updatedAt = Date().time)
    }

    suspend fun updateUser(user: VisualEyesUser) {
        MyApplication.supabase
            .from("users")
            .update(serializeUser(user)) { filter { eq("user_id", user.userID) } }
        // sync to flutter SharedPreferences
        val sharedPref = MyApplication.sharedPrefsEditor
        sharedPref.putString("flutter.user", Gson().toJson(user.toMap())).commit()
    }

    fun deleteLocalUser() {
        val sharedPref = MyApplication.sharedPrefsEditor
        // sync to flutter SharedPreferences
        sharedPref.putString("flutter.user", Gson().toJson(VisualEyesUser("", "", "", "", _updatedAt = Date().time).toMap())).apply()
    }

    suspend fun deleteUser(context: Context, id: String) {
        getUser(context, id)
        MyApplication.supabase.from("users")
            .delete {
                filter { eq("user_id", id) }
            }
        // Delete local user data
        deleteLocalUser()
    }

    @Throws(FileNotFoundException::class)
    suspend fun uploadProfilePicture(picturePath: String, userId: String): String {
        // Upload the file to Supabase storage
        val file = File(picturePath)
        val path = "$userId/${picturePath.split("/").last()}"
        return MyApplication.supabase.storage.from("profile-pictures").upload(path, file.readBytes()) { upsert = false }.key ?: path
    }

    @Throws(FileNotFoundException::class)
    suspend fun updateProfilePicture(picturePath: String, userId: String) {
        // Replace the file in Supabase storage
        val file = File(picturePath)
        val path = "$userId/${picturePath.split("/").last()}"
        MyApplication.supabase.storage.from("profile-pictures").update(path, file.readBytes()) { upsert = false }
    }

    suspend fun downloadProfilePicture(context: Context, picturePath: String, userId: String) {
        try {
            // Nothing to download without a picture path
            if (picturePath == "") {
                return
            }
            // The key inside the bucket ("<userId>/<file>"), with or without the bucket name before it
            val path = picturePath.removePrefix("profile-pictures/")

            // Download the file as a ByteArray
            val data = MyApplication.supabase.storage.from("profile-pictures").downloadAuthenticated(path)

            // Ensure the Profile Pictures folder exists
            val profilePicturesDir = File(MyApplication.getRootDir(context), "profile-pictures")
            if (!profilePicturesDir.exists()) {
                profilePicturesDir.mkdirs()
            }

            // Define the local file path (the same place ProfilePictureRepository looks)
            val localFile = File(profilePicturesDir, path)
            localFile.parentFile?.mkdirs()

            // Save the file locally
            localFile.writeBytes(data)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** Serializes a [VisualEyesUser] to a Supabase-upsert JSON object.
     *
     * The connection code lives in the [connection_codes] table, not [users],
     * so it is stripped from the payload before upsert. */
    private fun serializeUser(user: VisualEyesUser): kotlinx.serialization.json.JsonObject {
        val map = user.toMap().toMutableMap().apply { remove("code") }
        return Json.parseToJsonElement(Gson().toJson(map)).jsonObject
    }

    suspend fun updateConnectionCode(user: VisualEyesUser) {
        val payload = mapOf("code" to user.connectionCode)
        MyApplication.supabase
            .from("connection_codes")
            .update(payload) { filter { eq("user_id", user.userID) } }
        // sync to flutter SharedPreferences
        val sharedPref = MyApplication.sharedPrefsEditor
        sharedPref.putString("flutter.user", Gson().toJson(user.toMap())).commit()
    }

    /**
     * Resolves a connection [code] to the athlete's coach-facing profile snapshot
     * (user_id, name, sport, organization) via the `lookup_connection_code_profile`
     * RPC, run on Dispatchers.IO.
     *
     * @throws IllegalArgumentException if the code maps to no user.
     */
    suspend fun lookupConnectionCodeProfile(code: String): CoachProfileSnapshot = withContext(Dispatchers.IO) {
        val client = MyApplication.supabase
        val params = buildJsonObject {
            put("p_code", code)
        }
        val data = client.postgrest.rpc("lookup_connection_code_profile", params).data
        // The RPC returns either an object ({"user_id": ...}) or a one-element array
        // wrapping it. Handle both shapes.
        val typeMap = object : TypeToken<Map<String, Any?>>() {}.type
        val m = try {
            Gson().fromJson<Map<String, Any?>>(data, typeMap)
        } catch (_: Exception) {
            val typeList = object : TypeToken<List<Map<String, Any?>>>() {}.type
            Gson().fromJson<List<Map<String, Any?>>>(data, typeList).firstOrNull()
        }?.takeIf { it["user_id"] != null } ?: throw IllegalArgumentException("Invalid connection code")
        CoachProfileSnapshot(
            userID = m["user_id"] as? String ?: "",
            name = m["name"] as? String,
            sport = m["sport"] as? String,
            organization = m["organization"] as? String,
        )
    }

    /**
     * Updates the account level and update time of [currentUser] and saves
     * the user row. Does nothing when no user is loaded.
     */
    suspend fun updateAccountLevel(accountLevel: String) {
        currentUser?.let { user ->
            user.accountLevel = accountLevel
            user.updatedAt = Date()
            updateUser(user)
        }
    }

    /**
     * Returns the [SubscriptionTier] for the current user. Falls back to
     * the cached user when the in-memory object hasn't been loaded yet.
     */
    fun currentTier(): SubscriptionTier {
        val level = currentUser?.accountLevel ?: getLocalUser().accountLevel
        return SubscriptionTier.of(level)
    }

    /** Storage quota in GB for the current tier. */
    fun getStorageLevel(): Int = currentTier().storageGb

}
