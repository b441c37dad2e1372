/*
 * Builds the app's root composable: it reads saved flags and the auth session, picks one start
 * route, then hosts every screen in a single NavHost. Start-up is gated: nothing renders until the
 * local-user check finishes and the session leaves Initializing, or until a 5 second timeout
 * fires. The chosen route is then frozen, so later state changes are handled by navigating rather
 * than by rebuilding the graph. Keyed LaunchedEffects react to shared state (session status, the
 * profile-setup flag in SharedPreferences, premium status, and the pending push, share and
 * deep-link holders), and most wait on the same authenticated, local-user and profile-setup gates
 * before navigating. isPreAuthDeepLink lets password-reset links past those gates.
 */
package com.velnevo.video_analysis_tool

import android.content.Intent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.core.os.BundleCompat
import androidx.navigation.NavController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.navigation.navDeepLink
import com.velnevo.video_analysis_tool.services.PendingDeepLinkIntent
import com.velnevo.video_analysis_tool.services.PendingPushRoute
import com.velnevo.video_analysis_tool.services.PendingSharedVideos
import com.velnevo.video_analysis_tool.services.PushRoute
import com.velnevo.video_analysis_tool.services.SyncManager
import com.velnevo.video_analysis_tool.supabase.AccountLinkRepository
import com.velnevo.video_analysis_tool.supabase.ConnectionRequestResult
import com.velnevo.video_analysis_tool.ui.Screen
import com.velnevo.video_analysis_tool.ui.athletes.AddAthleteScreen
import com.velnevo.video_analysis_tool.ui.athletes.AthletesScreen
import com.velnevo.video_analysis_tool.ui.athletes.EditAthleteScreen
import com.velnevo.video_analysis_tool.ui.auth.ForgotPasswordScreen
import com.velnevo.video_analysis_tool.ui.auth.LoginScreen
import com.velnevo.video_analysis_tool.ui.auth.ProfileSetupScreen
import com.velnevo.video_analysis_tool.ui.auth.SignUpScreen
import com.velnevo.video_analysis_tool.ui.auth.UpdatePasswordScreen
import com.velnevo.video_analysis_tool.ui.collections.CollectionsScreen
import com.velnevo.video_analysis_tool.ui.collections.VideoListScreen
import com.velnevo.video_analysis_tool.ui.compare.CompareScreen
import com.velnevo.video_analysis_tool.ui.editor.EditorScreen
import com.velnevo.video_analysis_tool.ui.home.HomeScreen
import com.velnevo.video_analysis_tool.ui.messages.ChatScreen
import com.velnevo.video_analysis_tool.ui.messages.MessagesScreen
import com.velnevo.video_analysis_tool.ui.notifications.NotificationsScreen
import com.velnevo.video_analysis_tool.ui.onboarding.OnboardingConnectionCodeScreen
import com.velnevo.video_analysis_tool.ui.onboarding.OnboardingRoleSelectionScreen
import com.velnevo.video_analysis_tool.ui.onboarding.OnboardingScreen
import com.velnevo.video_analysis_tool.ui.onboarding.PendingOnboardingSelections
import com.velnevo.video_analysis_tool.ui.paywall.PaywallScreen
import com.velnevo.video_analysis_tool.ui.record.RecordScreen
import com.velnevo.video_analysis_tool.ui.settings.AppearanceScreen
import com.velnevo.video_analysis_tool.ui.settings.DeletedVideosScreen
import com.velnevo.video_analysis_tool.ui.settings.EditProfileScreen
import com.velnevo.video_analysis_tool.ui.settings.FeedbackScreen
import com.velnevo.video_analysis_tool.ui.settings.SettingsScreen
import com.velnevo.video_analysis_tool.ui.settings.ToolColorsScreen
import com.velnevo.video_analysis_tool.ui.teams.AcceptTeamInviteScreen
import com.velnevo.video_analysis_tool.ui.teams.CreateTeamScreen
import com.velnevo.video_analysis_tool.ui.teams.JoinTeamScreen
import com.velnevo.video_analysis_tool.ui.teams.PendingRequestsScreen
import com.velnevo.video_analysis_tool.ui.teams.TeamHomeScreen
import com.velnevo.video_analysis_tool.ui.teams.TeamMemberDetailScreen
import com.velnevo.video_analysis_tool.ui.teams.TeamMembersScreen
import com.velnevo.video_analysis_tool.ui.teams.TeamSettingsScreen
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.auth.status.RefreshFailureCause
import io.github.jan.supabase.auth.auth
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.delay

@Composable
fun VisualEyesApp() {
    // One controller is handed to every screen and to the effects below, so navigation started
    // from either side acts on the same back stack.
    val navController = rememberNavController()
    // remember keeps one SyncManager across recompositions; a fresh one is built only if
    // VisualEyesApp leaves and re-enters composition.
    val syncManager = remember { SyncManager() }

    // Read from SharedPreferences directly
    val viewedOnboarding = remember { MyApplication.sharedPrefs.getBoolean("flutter.viewedOnboardingScreen", false) }
    val skippedSignIn = remember { MyApplication.sharedPrefs.getBoolean("flutter.skippedSignIn", false) }
    // These flags are read once per composition through remember, so a value written later
    // (HAS_LOGGED_IN_BEFORE in the session-expiry effect, for instance) is only seen when the
    // composable is built afresh.
    val hasLoggedInBefore = remember { MyApplication.sharedPrefs.getBoolean("HAS_LOGGED_IN_BEFORE", false) }
    var needsProfileSetup by rememberSaveable {
        // The initial value comes from SharedPreferences, and the polling effect below keeps it in
        // step, so another screen can clear the need for profile setup just by writing the
        // preference.
        mutableStateOf(MyApplication.sharedPrefs.getBoolean("NEEDS_PROFILE_SETUP", false))
    }

    // Track Supabase auth session status
    val sessionStatus by MyApplication.supabase.auth.sessionStatus.collectAsState(initial = SessionStatus.Initializing)
    // Only Initializing counts as loading; NotAuthenticated and RefreshFailure both count as
    // loaded but not authenticated.
    val isSessionLoading = sessionStatus is SessionStatus.Initializing
    val isSessionLoaded = !isSessionLoading
    val isAuthenticated = sessionStatus is SessionStatus.Authenticated

    // localUserCheckDone gates the start route, and hasLocalUser gates sync, push, share and
    // deep-link handling; both are saveable so they survive recreation.
    var localUserCheckDone by rememberSaveable { mutableStateOf(false) }
    var hasLocalUser by rememberSaveable { mutableStateOf(false) }

    // Check local user for profile setup need
    LaunchedEffect(Unit) {
        // An empty userID means no user is stored on the device.
        val localUser = MyApplication.userRepository.getLocalUser()
        if (localUser.userID.isNotEmpty()) {
            // hasLocalUser is set only after the getUser call returns.
            MyApplication.userRepository.getUser(navController.context, localUser.userID)
            hasLocalUser = true
            // A stored user without a display name is treated as an unfinished sign-up; the flag
            // is persisted so it also holds on the next launch.
            if (localUser.displayName.isEmpty()) {
                MyApplication.sharedPrefsEditor.putBoolean("NEEDS_PROFILE_SETUP", true).apply()
                needsProfileSetup = true
            }
        }
        // This is set whether or not a user was found, so an empty store still lets the start
        // route resolve.
        localUserCheckDone = true
    }

    // Poll the profile setup flag for changes during this session
    LaunchedEffect(Unit) {
        // The loop runs until the composable leaves composition, which cancels it. For example, if
        // another screen writes false to NEEDS_PROFILE_SETUP, needsProfileSetup follows within
        // about 500 ms, which reopens the gates on the push, share, deep-link and connection-code
        // effects.
        while (true) {
            delay(500)
            val currentFlag = MyApplication.sharedPrefs.getBoolean("NEEDS_PROFILE_SETUP", false)
            if (needsProfileSetup != currentFlag) {
                needsProfileSetup = currentFlag
            }
        }
    }

    // Safety timeout: if session loading takes too long,
    // stop blocking the UI after 5 seconds
    var sessionLoadTimedOut by rememberSaveable { mutableStateOf(false) }
    // Keyed on isSessionLoaded: if the session loads after 2 s, the key changes, the pending delay
    // is cancelled and the timeout flag is never set. If the session is still loading after 5 s,
    // the flag becomes true and stays true for the rest of the saved state.
    LaunchedEffect(isSessionLoaded) {
        if (!isSessionLoaded) {
            delay(5_000)
            SentryLogcatAdapter.w("VisualEyesApp", "Session load timed out after 5s")
            sessionLoadTimedOut = true
        }
    }

    // Determine start destination based on auth state
    val startDestination = when {
        // Still loading session — wait
        // Stop waiting after timeout to prevent indefinite loading
        !localUserCheckDone || (isSessionLoading && !sessionLoadTimedOut) -> null

        // User just signed up and needs to set up profile
        needsProfileSetup && isAuthenticated -> Screen.ProfileSetup.route

        // Have a local user and are authenticated (or hit a network error) → skip sign-in entirely
        hasLocalUser && (isAuthenticated || (sessionStatus as? SessionStatus.RefreshFailure)?.cause is RefreshFailureCause.NetworkError) -> Screen.Home.route

        // First time → onboarding
        !viewedOnboarding -> Screen.Onboarding.route

        // Not authenticated, but skipped sign-in before → Home (local only)
        !isAuthenticated && skippedSignIn -> Screen.Home.route

        // Not authenticated, logged in before → Login
        !isAuthenticated && hasLoggedInBefore -> Screen.Login.route

        // Not authenticated, first launch → Sign Up
        !isAuthenticated -> Screen.SignUp.route

        // Authenticated → Home
        else -> Screen.Home.route
    }


    // Freeze the start destination at first computation so the NavHost's
    // start destination never changes afterwards.
    var frozenStartDestination by rememberSaveable { mutableStateOf<String?>(null) }
    // The when above takes its first matching branch. For example, a stored user whose refresh
    // failed with NetworkError starts on Home offline. With no stored user, onboarding viewed, not
    // authenticated, sign-in not skipped and a previous login, the result is Login.
    // startDestination is null while waiting, so the frozen value is only ever taken from the
    // first non-null result.
    if (frozenStartDestination == null && startDestination != null) {
        frozenStartDestination = startDestination
    }
    // resolvedStart decides whether the NavHost is composed at all, and the navigation effects
    // wait for it to be non-null before acting.
    val resolvedStart = frozenStartDestination

    // Navigate to Login if session expired while on Home screen,
    // unless sign-in was skipped
    LaunchedEffect(sessionStatus, resolvedStart) {
        // The redirect applies only when the app started on Home; if the start route was Login or
        // SignUp, or sign-in was skipped for local-only use, losing the session does not navigate.
        if (sessionStatus is SessionStatus.NotAuthenticated &&
            resolvedStart == Screen.Home.route &&
            !skippedSignIn
        ) {
            SentryLogcatAdapter.w("VisualEyesApp", "Session expired, navigating to Login")
            // Mark as having logged in before
            MyApplication.sharedPrefsEditor.putBoolean("HAS_LOGGED_IN_BEFORE", true).apply()
            // popUpTo(0) with inclusive removes the whole back stack, so Back cannot return to
            // screens opened while signed in.
            navController.navigate(Screen.Login.route) {
                popUpTo(0) { inclusive = true }
            }
        }
    }

    LaunchedEffect(isAuthenticated) {
        // A signed-out status does nothing here; hasLocalUser is only ever raised by this effect,
        // never lowered.
        if (!isAuthenticated) return@LaunchedEffect

        // The local user may not be stored yet (getUser runs in the local-user-check LaunchedEffect).
        // Check first, then wait briefly and check again.
        if (MyApplication.userRepository.getLocalUser().userID.isNotEmpty()) {
            hasLocalUser = true
            return@LaunchedEffect
        }
        // There is a single retry after 2 s; if the user is still missing, hasLocalUser stays
        // false and, in this composable, only the first LaunchedEffect can still set it.
        delay(2000)
        if (MyApplication.userRepository.getLocalUser().userID.isNotEmpty()) {
            hasLocalUser = true
        }
    }

    // Run full sync when authenticated and local user exists
    LaunchedEffect(isAuthenticated, localUserCheckDone, hasLocalUser) {
        // Sync needs all three gates; the effect restarts whenever any key changes and runs again
        // if the gates still hold.
        if (!isAuthenticated || !localUserCheckDone || !hasLocalUser) return@LaunchedEffect

        // The effect's own scope is handed over, so anything SyncManager launches in it ends when
        // a key changes or the composable leaves composition.
        syncManager.performFullSync(this, navController.context)
    }

    // Submit a connection code chosen during onboarding once the user is set up
    var pendingCodeSubmitted by remember { mutableStateOf(false) }
    LaunchedEffect(isAuthenticated, hasLocalUser, needsProfileSetup) {
        // The code waits until profile setup is finished, so the request goes out for a complete
        // account.
        if (!isAuthenticated || !hasLocalUser || needsProfileSetup || pendingCodeSubmitted) return@LaunchedEffect
        // A whitespace-only code such as "  " trims to an empty string and is skipped, the same as
        // null.
        val code = PendingOnboardingSelections.pendingConnectionCode?.trim()
        if (code.isNullOrEmpty()) return@LaunchedEffect
        // The guard is set before the request suspends, so key changes while the request is in
        // flight cannot start a second submission.
        pendingCodeSubmitted = true
        try {
            // Success and AlreadyConnected clear the stored selection. An Error keeps it and only
            // logs, and because the guard stays true it is not retried in this composition.
            when (val result = AccountLinkRepository().requestConnectionWithCode(code)) {
                is ConnectionRequestResult.Success,
                is ConnectionRequestResult.AlreadyConnected -> PendingOnboardingSelections.clearConnectionSelection()
                is ConnectionRequestResult.Error -> SentryLogcatAdapter.w(
                    "VisualEyesApp",
                    "Pending onboarding connection submit failed: " + result.message
                )
            }
        } catch (e: Exception) {
            // Exceptions are logged and swallowed so a failed request does not crash the effect's
            // coroutine.
            SentryLogcatAdapter.w("VisualEyesApp", "Pending onboarding connection submit threw", e)
        }
    }

    // Check premium status on app launch
    LaunchedEffect(Unit) {
        // The lambda reads sessionStatus, localUserCheckDone and hasLocalUser through their state
        // delegates, so each emission sees their current values rather than values captured at
        // launch. Emissions that arrive before those gates are open are ignored.
        MyApplication.isPremiumFlow().collect { hasPremium ->
            val currentRoute = navController.currentDestination?.route

            // If authenticated and user data loaded, navigate appropriately
            if (sessionStatus is SessionStatus.Authenticated && localUserCheckDone && hasLocalUser) {
                // Each emission of true while the gates are open sends the user to Home and clears
                // the back stack, wherever they currently are.
                if (hasPremium) {
                    navController.navigate(Screen.Home.route) {
                        popUpTo(0) { inclusive = true }
                    }
                } else {
                    // Only navigate to Paywall if the user isn't on a free screen
                    val onFreeTierScreen = currentRoute == Screen.Home.route ||
                            currentRoute == Screen.Onboarding.route ||
                            currentRoute == Screen.Login.route ||
                            currentRoute == Screen.SignUp.route ||
                            currentRoute == Screen.ProfileSetup.route ||
                            currentRoute == Screen.Paywall.route
                    // For example, without premium on Settings the user is sent to Paywall with
                    // the stack cleared, while on Home or any auth screen nothing happens.
                    if (!onFreeTierScreen) {
                        navController.navigate(Screen.Paywall.route) {
                            popUpTo(0) { inclusive = true }
                        }
                    }
                }
            }
        }
    }

    // Navigate to the pending push notification route
    val pendingRoute by PendingPushRoute.route.collectAsState()
    // The keys make this effect run again when a route arrives or when any gate changes, so a
    // route that arrives while gated is handled once the gates open.
    LaunchedEffect(pendingRoute, resolvedStart, isAuthenticated, hasLocalUser, needsProfileSetup) {
        val route = pendingRoute ?: return@LaunchedEffect
        // While gated, the route is left in PendingPushRoute and not consumed.
        if (resolvedStart == null || !isAuthenticated || !hasLocalUser || needsProfileSetup) return@LaunchedEffect
        when (route) {
            is PushRoute.Conversation -> {
                // Chat is pushed onto the current stack, so Back returns to whatever screen was
                // showing.
                navController.navigate(Screen.Chat.createRoute(conversationId = route.conversationId))
            }
            PushRoute.Notifications -> {
                navController.navigate(Screen.Notifications.route) {
                    // Everything above Home is popped while Home is kept, and launchSingleTop
                    // stops a second Notifications copy if it is already on top.
                    popUpTo(Screen.Home.route) { inclusive = false }
                    launchSingleTop = true
                }
            }
        }
        // consume is called only after one of the navigate calls above.
        PendingPushRoute.consume()
    }

    // Navigate to Home when shared videos are pending
    val pendingVideos by PendingSharedVideos.uris.collectAsState()
    LaunchedEffect(pendingVideos, resolvedStart, isAuthenticated, hasLocalUser, needsProfileSetup) {
        // An empty list means there is nothing to do.
        if (pendingVideos.isEmpty()) return@LaunchedEffect
        if (resolvedStart == null || !isAuthenticated || !hasLocalUser || needsProfileSetup) return@LaunchedEffect
        // This effect only brings Home to the front; it does not clear PendingSharedVideos.
        if (navController.currentDestination?.route != Screen.Home.route) {
            navController.navigate(Screen.Home.route) {
                popUpTo(Screen.Home.route) { inclusive = false }
                launchSingleTop = true
            }
        }
    }

    // Feed deep link intents to Navigation Compose so .navDeepLink patterns can route them
    val pendingIntent by PendingDeepLinkIntent.intent.collectAsState()
    // Same gate keys as the push-route effect, so an intent held back here is retried when the
    // gates open.
    LaunchedEffect(pendingIntent, resolvedStart, isAuthenticated, hasLocalUser, needsProfileSetup) {
        val intent = pendingIntent ?: return@LaunchedEffect
        // Even pre-auth links wait for resolvedStart, because the navigation graph only exists
        // once the NavHost below has been composed.
        if (resolvedStart == null) return@LaunchedEffect

        // reset-password is pre-auth flow. Don't block it behind the authenticated startup gate.
        if (!isPreAuthDeepLink(intent) && (!isAuthenticated || !hasLocalUser || needsProfileSetup)) {
            // Other links stay in PendingDeepLinkIntent until the user is authenticated, stored
            // locally and past profile setup.
            return@LaunchedEffect
        }

        // handleDeepLink matches the intent against the navDeepLink patterns declared in the graph
        // below. Its Boolean result is ignored, so the intent is consumed even when no pattern
        // matches.
        navController.handleDeepLink(intent)
        PendingDeepLinkIntent.consume()
    }

    // Only render NavHost once start destination is determined.
    // Use frozenStartDestination to prevent constructor arg changes on recomposition.
    if (resolvedStart != null) {
        // Every destination fades in and out over 200 ms unless its composable overrides these
        // transitions.
        NavHost(
            navController = navController,
            // Use frozen route — never changes after first composition
            startDestination = resolvedStart,
            enterTransition = { fadeIn(animationSpec = tween(200)) },
            exitTransition = { fadeOut(animationSpec = tween(200)) },
            popEnterTransition = { fadeIn(animationSpec = tween(200)) },
            popExitTransition = { fadeOut(animationSpec = tween(200)) }
        ) {
            // Onboarding Flow
            composable(Screen.Onboarding.route) {
                OnboardingScreen(navController = navController)
            }

            composable(Screen.RoleSelection.route) {
                OnboardingRoleSelectionScreen(navController = navController)
            }

            composable(Screen.OnboardingConnectionCode.route) {
                OnboardingConnectionCodeScreen(navController = navController)
            }

            // Authentication
            composable(Screen.Login.route) {
                LoginScreen(navController = navController)
            }

            composable(Screen.SignUp.route) {
                SignUpScreen(navController = navController)
            }

            composable(Screen.ForgotPassword.route) {
                ForgotPasswordScreen(navController = navController)
            }

            composable(
                route = Screen.UpdatePassword.route,
                deepLinks = listOf(
                    navDeepLink {
                        // Both patterns require ACTION_VIEW; the second also matches a token query
                        // parameter.
                        uriPattern = "com.visualeyes.visualeyesuser://callback/reset-password"
                        action = Intent.ACTION_VIEW
                    },
                    navDeepLink {
                        uriPattern = "com.visualeyes.visualeyesuser://callback/reset-password?token={token}"
                        action = Intent.ACTION_VIEW
                    }
                )
            ) {
                // Navigation keeps the intent that opened a deep link in the arguments; without one
                // (the route navigated to in the app), the screen gets a null uri.
                val uri = it.arguments?.let { args ->
                    BundleCompat.getParcelable(args, NavController.KEY_DEEP_LINK_INTENT, Intent::class.java)
                }?.data
                // The screen receives the full data Uri rather than a parsed token, so it reads
                // any query values itself.
                UpdatePasswordScreen(navController = navController, deepLinkUri = uri)
            }

            composable(Screen.ProfileSetup.route) {
                ProfileSetupScreen(navController = navController)
            }

            // Home
            composable(Screen.Home.route) {
                HomeScreen(navController = navController)
            }

            composable(Screen.Collections.route) {
                CollectionsScreen(navController = navController)
            }

            composable(Screen.Athletes.route) {
                AthletesScreen(navController = navController)
            }

            composable(Screen.AddAthleteWithoutVideoSharing.route) {
                AddAthleteScreen(navController = navController)
            }

            composable(
                route = Screen.EditAthlete.route,
                arguments = listOf(navArgument("athleteId") { type = NavType.IntType })
            ) { backStackEntry ->
                val athleteId = backStackEntry.arguments?.getInt("athleteId") ?: 0
                // If the argument is missing, athleteId falls back to 0.
                EditAthleteScreen(
                    navController = navController,
                    athleteId = athleteId
                )
            }

            // Intents for new shared videos are routed here by handleDeepLink.
            composable(Screen.Notifications.route,
                deepLinks = listOf(navDeepLink { uriPattern = "com.visualeyes.visualeyesuser://callback/new-shared-video"; action = Intent.ACTION_VIEW })
            ) {
                NotificationsScreen(navController = navController)
            }

            composable(Screen.Settings.route) {
                SettingsScreen(navController = navController)
            }

            composable(Screen.EditProfile.route) {
                EditProfileScreen(navController = navController)
            }

            // Messages
            composable(Screen.Messages.route) {
                MessagesScreen(navController = navController)
            }

            composable(
                route = Screen.Chat.route,
                arguments = listOf(
                    navArgument("conversationId") { type = NavType.StringType },
                    navArgument("otherUserId") { type = NavType.StringType; nullable = true; defaultValue = null },
                    navArgument("title") { type = NavType.StringType; nullable = true; defaultValue = null },
                    navArgument("showVideoPicker") { type = NavType.BoolType; defaultValue = false }
                )
            ) { backStackEntry ->
                val conversationId = backStackEntry.arguments?.getString("conversationId")
                // otherUserId and title are nullable with a null default, so routes built with
                // only a conversationId still match.
                val otherUserId = backStackEntry.arguments?.getString("otherUserId")
                val title = backStackEntry.arguments?.getString("title")
                // When the argument is absent, showVideoPicker defaults to false, both by its
                // declaration and by the elvis fallback.
                val showVideoPicker = backStackEntry.arguments?.getBoolean("showVideoPicker") ?: false
                ChatScreen(
                    navController = navController,
                    conversationId = conversationId,
                    otherUserId = otherUserId,
                    title = title,
                    openVideoPicker = showVideoPicker
                )
            }

            composable(Screen.CreateTeam.route) {
                CreateTeamScreen(navController = navController)
            }

            composable(Screen.JoinTeam.route) {
                JoinTeamScreen(navController = navController)
            }

            composable(
                route = Screen.Team.route,
                arguments = listOf(navArgument("teamId") { type = NavType.StringType })
            ) { backStackEntry ->
                val teamId = backStackEntry.arguments?.getString("teamId") ?: ""
                // A missing teamId becomes an empty string rather than null; the team screens
                // below use the same fallback.
                TeamHomeScreen(navController = navController, teamId = teamId)
            }

            composable(
                route = Screen.TeamMembers.route,
                arguments = listOf(navArgument("teamId") { type = NavType.StringType })
            ) { backStackEntry ->
                val teamId = backStackEntry.arguments?.getString("teamId") ?: ""
                TeamMembersScreen(navController = navController, teamId = teamId)
            }

            composable(
                route = Screen.PendingRequests.route,
                arguments = listOf(navArgument("teamId") { type = NavType.StringType })
            ) { backStackEntry ->
                val teamId = backStackEntry.arguments?.getString("teamId") ?: ""
                PendingRequestsScreen(navController = navController, teamId = teamId)
            }

            composable(
                route = Screen.TeamMemberDetail.route,
                arguments = listOf(
                    navArgument("teamId") { type = NavType.StringType },
                    navArgument("userId") { type = NavType.StringType }
                )
            ) { backStackEntry ->
                val teamId = backStackEntry.arguments?.getString("teamId") ?: ""
                val userId = backStackEntry.arguments?.getString("userId") ?: ""
                // Both ids fall back to an empty string if they are absent.
                TeamMemberDetailScreen(navController = navController, teamId = teamId, userId = userId)
            }

            composable(
                route = Screen.TeamSettings.route,
                arguments = listOf(navArgument("teamId") { type = NavType.StringType })
            ) { backStackEntry ->
                val teamId = backStackEntry.arguments?.getString("teamId") ?: ""
                TeamSettingsScreen(navController = navController, teamId = teamId)
            }

            composable(
                route = Screen.AcceptTeamInvite.route,
                arguments = listOf(navArgument("token") { type = NavType.StringType })
            ) { backStackEntry ->
                val token = backStackEntry.arguments?.getString("token") ?: ""
                // A missing invite token is passed on as an empty string.
                AcceptTeamInviteScreen(navController = navController, token = token)
            }

            composable(Screen.Feedback.route) {
                FeedbackScreen(navController = navController)
            }

            composable(Screen.Appearance.route) {
                AppearanceScreen(navController = navController)
            }

            composable(Screen.DeletedVideos.route) {
                DeletedVideosScreen(navController = navController)
            }

            // This route is a plain string rather than a Screen entry, so any navigate call must
            // use the same literal.
            composable("tool_colors") {
                ToolColorsScreen(navController = navController)
            }

            // Leaving the Record screen fades out over 150 ms instead of the default 200 ms.
            composable(
                Screen.Record.route,
                exitTransition = { fadeOut(animationSpec = tween(150)) },
                popExitTransition = { fadeOut(animationSpec = tween(150)) }
            ) {
                RecordScreen(navController)
            }

            // Paywall
            composable(Screen.Paywall.route) {
                PaywallScreen(navController = navController)
            }

            // Video List
            composable(
                route = Screen.VideoList.route,
                arguments = listOf(
                    navArgument("type") { type = NavType.StringType },
                    navArgument("id") { type = NavType.StringType },
                    navArgument("title") { type = NavType.StringType }
                )
            ) { backStackEntry ->
                val type = backStackEntry.arguments?.getString("type") ?: ""
                // Navigation has already decoded id and title ("Left%20Knee" arrives as "Left Knee").
                val id = backStackEntry.arguments?.getString("id") ?: ""
                // Missing type, id or title values arrive as empty strings.
                val title = backStackEntry.arguments?.getString("title") ?: ""
                VideoListScreen(
                    navController = navController,
                    type = type,
                    id = id,
                    title = title
                )
            }

            // Video Editor
            composable(
                route = Screen.VideoEditor.route,
                arguments = listOf(
                    navArgument("videoId") { type = NavType.IntType },
                    navArgument("videoPath") { type = NavType.StringType },
                    navArgument("videoIds") {
                        type = NavType.StringType
                        // videoIds is the only optional argument here; without nullable it could
                        // not be left out of the route.
                        nullable = true
                    }
                ),
                exitTransition = { fadeOut(animationSpec = tween(150)) },
                popEnterTransition = { EnterTransition.None },
                popExitTransition = { fadeOut(animationSpec = tween(150)) }
            ) { backStackEntry ->
                val videoId = backStackEntry.arguments?.getInt("videoId") ?: 0
                // Navigation has already decoded the path. It is null when the argument is absent.
                val videoPath = backStackEntry.arguments?.getString("videoPath")
                // For example, "3,x,7" becomes [3, 7] because entries that are not numbers are
                // dropped; an empty string becomes an empty list, and an absent argument stays
                // null.
                val videoIds = backStackEntry.arguments?.getString("videoIds")?.split(',')?.mapNotNull { it.toIntOrNull() }
                // A missing videoId reaches the editor as 0.
                EditorScreen(
                    navController = navController,
                    videoId = videoId,
                    videoPath = videoPath,
                    videoIds = videoIds
                )
            }

            composable(
                route = Screen.VideoCompare.route,
                arguments = listOf(
                    navArgument("primaryVideoId") { type = NavType.IntType },
                    navArgument("secondaryVideoId") { type = NavType.IntType }
                ),
                exitTransition = { fadeOut(animationSpec = tween(150)) },
                popExitTransition = { ExitTransition.None }
            ) { backStackEntry ->
                val primaryVideoId = backStackEntry.arguments?.getInt("primaryVideoId") ?: 0
                // Both ids fall back to 0 if their arguments are missing.
                val secondaryVideoId = backStackEntry.arguments?.getInt("secondaryVideoId") ?: 0
                // Returning from the compare screen has no exit animation because
                // popExitTransition is None.
                CompareScreen(
                    navController = navController,
                    primaryVideoId = primaryVideoId,
                    secondaryVideoId = secondaryVideoId
                )
            }
        }
    }
}

/**
 * Tells the deep-link effect which intents may be handled before sign-in.
 */
fun isPreAuthDeepLink(intent: Intent): Boolean {
    // A null data Uri gives a null path, so the function returns false. In the custom-scheme reset
    // links declared above, the segment after the scheme is the host, so their path is just
    // "/reset-password".
    val path = intent.data?.path
    // Both password-reset paths count as pre-auth; any other path, including a missing one,
    // returns false.
    return path == "/update-password" || path == "/reset-password"
}
