/*
 * Tests the deleted-videos list and the profile screen's account actions against BackendStandIn's
 * in-memory tables. Each test signs in a coach with signInCoach, inserts rows straight into
 * BackendStandIn.db where needed, builds a view model, and polls its state with waitUntil because
 * loading and saving run asynchronously. Assertions then read the tables back to confirm each
 * change reached the backend, along with the repository, session and premium state held on
 * MyApplication.
 */
package com.velnevo.video_analysis_tool.ui.settings

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.backend.BackendStandIn
import com.velnevo.video_analysis_tool.backend.now
import com.velnevo.video_analysis_tool.backend.str
import com.velnevo.video_analysis_tool.testing.BackendRule
import com.velnevo.video_analysis_tool.testing.signInCoach
import com.velnevo.video_analysis_tool.testing.waitUntil
import io.github.jan.supabase.auth.auth
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileAndDeletedVideosTest {
    @get:Rule
    val backend = BackendRule()

    /**
     * A getter, so the context is looked up on each use rather than captured when the instance is
     * created.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun aDeletedVideoIsRecoveredFromTheList() {
        val coach = signInCoach()
        // One deleted and one kept video are inserted; only the deleted one should be listed.
        BackendStandIn.db.insert("videos", mapOf("user_id" to JsonPrimitive(coach.userID), "title" to JsonPrimitive("Serve drill"),
            "deleted" to JsonPrimitive(true), "updated_at" to JsonPrimitive(now())))
        BackendStandIn.db.insert("videos", mapOf("user_id" to JsonPrimitive(coach.userID), "title" to JsonPrimitive("Kept"),
            "deleted" to JsonPrimitive(false), "updated_at" to JsonPrimitive(now())))
        val vm = DeletedVideosViewModel()
        waitUntil { !vm.uiState.value.isLoading && vm.uiState.value.videos.isNotEmpty() }
        val item = vm.uiState.value.videos.single()
        assertEquals("Serve drill", item.title)
        // The row was updated just now, so it still has the full 30 days left.
        assertEquals(30, item.daysLeft)

        // showRecoverSheet picks the item that recoverVideo then acts on, so the two must run in
        // this order.
        vm.showRecoverSheet(item)
        vm.recoverVideo()
        waitUntil { vm.uiState.value.snackbarMessage != null }
        assertEquals("\"Serve drill\" recovered successfully", vm.uiState.value.snackbarMessage)
        assertTrue(vm.uiState.value.videos.isEmpty())
        assertFalse(vm.uiState.value.showRecoverSheet)
        // The backend flag is read back as the string "false", showing the row itself was
        // undeleted.
        assertEquals("false", BackendStandIn.db["videos"].find("title" to "Serve drill")!!.str("deleted"))
        vm.dismissSnackbar()
        assertNull(vm.uiState.value.snackbarMessage)
    }

    @Test
    fun deletingTheAccountRemovesTheProfileAndSignsOut() {
        val coach = signInCoach()
        val vm = EditProfileViewModel(app)
        waitUntil { vm.userData.value?.userID == coach.userID }

        // After navigateToLogin turns true, the users row, the repository's current user, the
        // local user's ID and the auth session must all be cleared.
        vm.deleteAccount(app)
        waitUntil { vm.navigateToLogin.value }
        assertNull(BackendStandIn.db["users"].find("user_id" to coach.userID))
        assertNull(MyApplication.userRepository.currentUser)
        assertEquals("", MyApplication.userRepository.getLocalUser().userID)
        assertNull(MyApplication.supabase.auth.currentSessionOrNull())
    }

    @Test
    fun restorePurchasesFindsNothingAndEndsUnpaid() {
        // The coach starts on the gold level; a restore that finds no purchases sets the
        // account_level in the users table to "free".
        val coach = signInCoach(accountLevel = "gold")
        val vm = EditProfileViewModel(app)
        waitUntil { vm.userData.value?.userID == coach.userID }

        vm.restorePurchases()
        waitUntil { BackendStandIn.db["users"].find("user_id" to coach.userID)!!.str("account_level") == "free" }
        assertEquals("No active purchases found", vm.errorMessage.value)
        assertFalse(MyApplication.isPremium)
        assertFalse(MyApplication.userRepository.currentTier().isPremium)
    }
}
