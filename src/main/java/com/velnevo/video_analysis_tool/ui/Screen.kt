/*
 * Lists the app's navigation destinations as route strings. Each destination's route is the
 * pattern it is registered under, with braces marking arguments. Where a destination takes
 * arguments, its createRoute functions build the concrete path to navigate to. Some values are
 * percent-encoded before they are inserted and others go in as given.
 */
package com.velnevo.video_analysis_tool.ui

import android.net.Uri
import java.net.URLEncoder

/**
 * route is the pattern string, such as "team/{teamId}"; navigation uses the createRoute output,
 * such as "team/abc", not the pattern.
 */
sealed class Screen(val route: String) {
    object ForgotPassword : Screen("forgot_password")
    object UpdatePassword : Screen("update_password")
    object Login : Screen("login")
    object SignUp : Screen("signup")
    object RoleSelection : Screen("role_selection")
    object ProfileSetup : Screen("profile_setup")
    object Onboarding : Screen("onboarding")
    object Home : Screen("home")
    object Record : Screen("record")
    object Collections : Screen("collections")
    object Athletes : Screen("athletes")
    object AddAthleteWithoutVideoSharing : Screen("add_athlete_without_video_sharing")
    object Settings : Screen("settings")
    object CreateTeam : Screen("create_team")
    object JoinTeam : Screen("join_team")
    /**
     * URLEncoder applies form encoding, so "a b/c" becomes "a+b%2Fc", with "+" for the space,
     * unlike the %20 that Uri.encode produces elsewhere here.
     */
    object AcceptTeamInvite : Screen("accept_team_invite/{token}") {
        fun createRoute(token: String) =
            "accept_team_invite/${URLEncoder.encode(token, "UTF-8")}"
    }
    /**
     * teamId goes into the path as given, and so do the ids in the team routes below.
     */
    object Team : Screen("team/{teamId}") {
        fun createRoute(teamId: String) = "team/$teamId"
    }
    object TeamSettings : Screen("team_settings/{teamId}") {
        fun createRoute(teamId: String) = "team_settings/$teamId"
    }
    object TeamMembers : Screen("team_members/{teamId}") {
        fun createRoute(teamId: String) = "team_members/$teamId"
    }
    object PendingRequests : Screen("pending_requests/{teamId}") {
        fun createRoute(teamId: String) = "pending_requests/$teamId"
    }
    /**
     * The argument order matches the pattern, so createRoute("t1", "u9") gives
     * "team_member/t1/u9".
     */
    object TeamMemberDetail : Screen("team_member/{teamId}/{userId}") {
        fun createRoute(teamId: String, userId: String) = "team_member/$teamId/$userId"
    }
    object EditProfile : Screen("edit_profile")
    object EditAthlete : Screen("edit_athlete/{athleteId}") {
        fun createRoute(athleteId: Int) = "edit_athlete/$athleteId"
    }
    object DeletedVideos : Screen("deleted_videos")
    object Paywall : Screen("paywall")
    object OnboardingConnectionCode : Screen("onboarding_connection_code")
    /**
     * id and title are percent-encoded so a "/" inside them cannot split the path into extra
     * segments; Navigation decodes them back.
     */
    object VideoList : Screen("video_list/{type}/{id}/{title}") {
        /**
         * With both defaults, createRoute("tag") gives "video_list/tag//", leaving the id and
         * title segments empty.
         */
        fun createRoute(type: String, id: String = "", title: String = "") =
            "video_list/$type/${Uri.encode(id)}/${Uri.encode(title)}"
    }
    /**
     * createRoute(5, "/a b.mp4", listOf(3, 7)) gives "video_editor/5/%2Fa%20b.mp4?videoIds=3,7".
     * With null videoIds, the query is left off.
     */
    object VideoEditor : Screen("video_editor/{videoId}/{videoPath}?videoIds={videoIds}") {
        fun createRoute(videoId: Int, videoPath: String = "", videoIds: List<Int>? = null): String {
            val base = "video_editor/$videoId/${Uri.encode(videoPath)}"
            return if (videoIds != null) "$base?videoIds=${videoIds.joinToString(",")}" else base
        }
    }
    object VideoCompare : Screen("video_compare/{primaryVideoId}/{secondaryVideoId}") {
        fun createRoute(primaryVideoId: Int, secondaryVideoId: Int) =
            "video_compare/$primaryVideoId/$secondaryVideoId"
    }
    object Messages : Screen("messages")
    object Notifications : Screen("notifications")
    /**
     * The pattern declares four query arguments, but createRoute sets at most showVideoPicker.
     */
    object Chat : Screen("chat/{conversationId}?otherUserId={otherUserId}&title={title}&showVideoPicker={showVideoPicker}") {
        fun createRoute(conversationId: String, showVideoPicker: Boolean = false) =
            "chat/$conversationId${if (showVideoPicker) "?showVideoPicker=true" else ""}"
        /**
         * The conversationId segment is the literal "new". Only title is encoded, so
         * createDirectRoute("u1", "Coach A") gives "chat/new?otherUserId=u1&title=Coach%20A".
         */
        fun createDirectRoute(otherUserId: String, title: String = "") =
            "chat/new?otherUserId=$otherUserId&title=${Uri.encode(title)}"
    }
    object Feedback : Screen("feedback")
    object Appearance : Screen("appearance")
}
