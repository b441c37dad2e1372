/*
 * Drives the account-side repositories end to end through MyApplication's shared client against
 * BackendStandIn, which BackendRule starts empty for each test. Tests sign a user up, store a
 * profile row with createUser and load it with getUser, which makes it userRepository.currentUser.
 * Later calls act for whoever was signed in and loaded last, so switching users means signing in
 * and loading again. Results are checked both through repository return values and by reading
 * tables straight from the client.
 */
package com.velnevo.video_analysis_tool.supabase

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.backend.BackendStandIn
import com.velnevo.video_analysis_tool.testing.BackendRule
import java.io.File
import java.util.Date
import com.velnevo.video_analysis_tool.services.AccountLinkService
import com.velnevo.video_analysis_tool.subscription.SubscriptionTier
import com.velnevo.video_analysis_tool.ui.onboarding.CoachProfileSnapshot
import io.github.jan.supabase.postgrest.exception.PostgrestRestException
import io.github.jan.supabase.postgrest.from
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The account, user, athlete, link, notification, moderation and device-token repositories against the backend stand-in, through MyApplication's client. */
@RunWith(RobolectricTestRunner::class)
class AccountRepositoriesTest {
    /**
     * The rule starts the backend before each test and stops it after, so every test begins with
     * no users, rows or stored files.
     */
    @get:Rule val backend = BackendRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun signUpSaveProfileAndSignInAgain() = runBlocking {
        val auth = MyApplication.authRepository
        // The auth repository reports outcomes as strings: "Success" on success, and the
        // wrong-password sign-in below returns "Something went wrong" rather than throwing.
        assertEquals("Success", auth.createUserWithEmailAndPassword("coach@example.com", "secret1"))
        val id = auth.currentUser!!.id
        // The auth account and the users row are separate: the profile exists only once createUser
        // stores it under the auth id.
        MyApplication.userRepository.createUser(VisualEyesUser(id, "coach@example.com", "Coach", "coach", _updatedAt = Date().time))

        val loaded = MyApplication.userRepository.getUser(context, id)
        assertEquals("Coach", (loaded as ProfileLoad.Loaded).user.displayName)
        // An unknown id loads as ProfileLoad.NotFound rather than failing.
        assertEquals(ProfileLoad.NotFound, MyApplication.userRepository.getUser(context, "no-such-user"))

        assertEquals("Something went wrong", auth.signInWithEmailAndPassword("coach@example.com", "wrong!!"))
        assertEquals("Success", auth.signInWithEmailAndPassword("coach@example.com", "secret1"))
        assertEquals(id, auth.currentUser!!.id)

        // A magic link: the code the mail carries signs in; a wrong one is refused
        assertEquals("Success", auth.sendMagicLink("link@example.com"))
        assertTrue(auth.verifyMagicLinkOtp("link@example.com", "000000") != "Success")
        // BackendStandIn.lastCode returns the one-time code it recorded for that email, so
        // verification runs without any mail.
        assertEquals("Success", auth.verifyMagicLinkOtp("link@example.com", BackendStandIn.lastCode("link@example.com")!!))
        assertEquals("link@example.com", auth.currentUser!!.email)
    }

    /** Signs up [email] with a profile named [name] and loads it as the current user; returns its id. */
    private suspend fun signUp(email: String, name: String): String {
        assertEquals("Success", MyApplication.authRepository.createUserWithEmailAndPassword(email, "secret1"))
        val id = MyApplication.authRepository.currentUser!!.id
        MyApplication.userRepository.createUser(VisualEyesUser(id, email, name, "coach", _updatedAt = Date().time, sport = "Tennis"))
        // Loading the profile is what makes it userRepository.currentUser; the load result itself
        // is not used.
        MyApplication.userRepository.getUser(context, id)
        return id
    }

    @Test
    fun aConnectionCodeFindsItsCoachAndAsksForAConnection() = runBlocking {
        val users = MyApplication.userRepository
        val coachId = signUp("coach@example.com", "Coach")
        // A code row is inserted straight into connection_codes before updateConnectionCode sets
        // ZZZ999; only the new code is looked up afterwards.
        MyApplication.supabase.from("connection_codes").insert(buildJsonObject { put("user_id", coachId); put("code", "AAA111") })
        users.updateConnectionCode(users.currentUser!!.copy(connectionCode = "ZZZ999"))
        // Reloading the profile shows the new code was stored in the backend, not only on the
        // in-memory copy.
        users.getUser(context, coachId)
        assertEquals("ZZZ999", users.currentUser!!.connectionCode)
        // Only the result's class is compared, so the message text is not pinned. While the coach
        // is current, its own code yields an Error.
        assertEquals(ConnectionRequestResult.Error("You cannot connect with yourself").javaClass,
            AccountLinkRepository().requestConnectionWithCode("ZZZ999").javaClass)
        // updateAccountLevel changes the current user's level, and currentTier reads it back
        // through the tier mapping.
        users.updateAccountLevel("silver")
        assertEquals(SubscriptionTier.SILVER, users.currentTier())

        // Signing up the athlete makes it the current user, so the lookups and requests below come
        // from the athlete.
        signUp("athlete@example.com", "Ath")
        // The lookup ignores case: the lower-case code finds the ZZZ999 owner, with the coach's
        // id, name and sport and an empty fourth field.
        assertEquals(CoachProfileSnapshot(coachId, "Coach", "Tennis", ""), users.lookupConnectionCodeProfile("zzz999"))
        // For an unknown code, the lookup throws IllegalArgumentException, while
        // requestConnectionWithCode reports the same case as an Error result.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { users.lookupConnectionCodeProfile("NOPE00") } }
        assertEquals(ConnectionRequestResult.Success("Coach"), AccountLinkRepository().requestConnectionWithCode("zzz999"))
        assertTrue(AccountLinkRepository().requestConnectionWithCode("NOPE00") is ConnectionRequestResult.Error)

        // The coach sees the request among the notifications
        assertEquals("Success", MyApplication.authRepository.signInWithEmailAndPassword("coach@example.com", "secret1"))
        // After signing back in as the coach, loading the profile again makes the coach current,
        // so notifications are fetched for the coach.
        users.getUser(context, coachId)
        val notifications = NotificationsRepository()
        // The athlete's single request produced exactly one CONNECTION_REQUEST notification, and
        // markAllAsRead takes the unread count from 1 to 0.
        assertEquals(listOf("CONNECTION_REQUEST"), notifications.fetchAll().map { it.type })
        assertEquals(1, notifications.fetchUnreadCount())
        assertTrue(notifications.markAllAsRead())
        assertEquals(0, notifications.fetchUnreadCount())
    }

    @Test
    fun aProfilePictureIsUploadedUnderTheUserAndDownloadedByItsKey() = runBlocking {
        val users = MyApplication.userRepository
        val id = signUp("pic@example.com", "Pic")
        val picture = File(context.cacheDir, "me.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // uploadProfilePicture returns the storage key the file was put under; the user row points
        // to it only once updateUser stores that key.
        val key = users.uploadProfilePicture(picture.absolutePath, id)
        // A second upload of the same file for the same user throws, so an existing picture object
        // is not overwritten.
        assertThrows(Exception::class.java) { runBlocking { users.uploadProfilePicture(picture.absolutePath, id) } }
        users.updateUser(users.currentUser!!.copy(profilePicture = key))

        // Loading the profile fetches the picture into profile-pictures/<id>/ under the app root,
        // the path getProfilePicturePath then resolves the key to.
        users.getUser(context, id)
        val local = File(MyApplication.getRootDir(context), "profile-pictures/$id/me.jpg")
        assertEquals(listOf<Byte>(1, 2, 3), local.readBytes().toList())
        assertEquals(local.absolutePath, ProfilePictureRepository.getProfilePicturePath(key, context))
    }

    @Test
    fun cloudAthletesAndLinkRequestsAreStored() = runBlocking {
        val coachId = signUp("coach@example.com", "Coach")
        val athletes = CloudAthleteRepository()
        // createAthlete returns the new row's id, non-null on success, which the later lookups
        // use.
        val id = athletes.createAthlete(CloudAthlete(null, "Ath", "Tennis", "A", "2026-01-01T00:00:00.000Z", null, null, null, userId = coachId))!!
        // The update is made on a freshly fetched copy, and getAthletes then lists only the
        // changed team B.
        athletes.updateAthlete(athletes.getAthleteById(id)!!.copy(team = "B"))
        assertEquals(listOf("B"), athletes.getAthletes().map { it.team })
        athletes.deleteAthlete(athletes.getAthleteById(id)!!)
        // Once deleted, the athlete is looked up as null rather than causing an error.
        assertEquals(null, athletes.getAthleteById(id))

        val service = AccountLinkService(AccountLinkRepository())
        // The service creates the request and returns it, and fetching by its id gives back an
        // equal object.
        val request = service.createLinkRequest(coachId, "Coach", id)
        assertEquals(request, service.getLinkRequest(request.id))
        // updateLinkRequest reports success as a Boolean, and the fetched request then carries the
        // new linkedId.
        assertTrue(service.updateLinkRequest(request.copy(linkedId = coachId)))
        assertEquals(coachId, service.getLinkRequest(request.id)!!.linkedId)
        // The clash the service retries on is told by its Postgres code
        val clash = assertThrows(PostgrestRestException::class.java) { runBlocking { AccountLinkRepository().createLinkRequest(request) } }
        assertEquals("23505", clash.code)
        // An id with no request gives null rather than an exception.
        assertEquals(null, service.getLinkRequest("NONE00"))
    }

    @Test
    fun blocksReportsAndTheDeviceTokenReachTheBackend() = runBlocking {
        val otherId = signUp("other@example.com", "Other")
        val meId = signUp("me@example.com", "Me")
        val moderation = ModerationRepository()
        // A block given in upper case is read back as the original id, and unblockUser with the
        // original id removes it.
        moderation.blockUser(otherId.uppercase())
        assertEquals(setOf(otherId), moderation.fetchBlockedUserIds())
        moderation.unblockUser(otherId)
        assertEquals(emptySet<String>(), moderation.fetchBlockedUserIds())
        // A blank detail string is accepted for a known user, while reporting an unknown user id
        // fails at the backend with PostgrestRestException.
        moderation.reportUser(otherId, ReportReason.SPAM, "  ")
        assertThrows(PostgrestRestException::class.java) { runBlocking { moderation.reportUser("no-such-user", ReportReason.SPAM, null) } }

        // Me was signed up last, so register stores the token under that user with the app
        // version; the raw row JSON is searched for both values.
        SupabaseDeviceTokenRepository().register(DeviceTokenRegistration("token-1", appVersion = "2.3.4"))
        val stored = MyApplication.supabase.from("device_tokens").select { filter { eq("token", "token-1") } }.data
        assertTrue(stored.contains("\"user_id\":\"$meId\"") && stored.contains("\"app_version\":\"2.3.4\""))
    }
}
