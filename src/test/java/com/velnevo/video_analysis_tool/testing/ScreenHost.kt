package com.velnevo.video_analysis_tool.testing

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.velnevo.video_analysis_tool.ui.Screen
import com.velnevo.video_analysis_tool.ui.VisualEyesTheme
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Registers the compose rule's activity; must run before the compose rule. */
class ComposeActivityRule : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}

private val routes = listOf(
    Screen.Onboarding, Screen.RoleSelection, Screen.OnboardingConnectionCode, Screen.Login, Screen.SignUp,
    Screen.ProfileSetup, Screen.Paywall, Screen.Home,
).map { it.route }

/**
 * A nav graph of the sign-in routes: [screen] under test at [start], every other route a plain text
 * naming it. Returns the controller through [onController].
 */
@Composable
fun ScreenHost(start: String, onController: (NavHostController) -> Unit, screen: @Composable (NavHostController) -> Unit) {
    val nav = rememberNavController()
    onController(nav)
    VisualEyesTheme(darkTheme = false) {
        NavHost(navController = nav, startDestination = start) {
            routes.forEach { route ->
                composable(route) { if (route == start) screen(nav) else Text("route:$route") }
            }
        }
    }
}
