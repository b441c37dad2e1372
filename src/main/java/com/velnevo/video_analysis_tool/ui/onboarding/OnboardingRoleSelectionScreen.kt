/*
 * Asks the user which OnboardingRole fits them and routes them to the next onboarding step. The
 * screen shows one selectable card per role, preselecting the role already kept in
 * PendingOnboardingSelections. Both the Continue button and the skip icon go through
 * completeRoleSelection, which either keeps the role's raw value or clears it, logs the matching
 * analytics event, and navigates. Athletes go on to the connection-code step; any other role, and
 * a skip, go to sign-up.
 */
package com.velnevo.video_analysis_tool.ui.onboarding

import android.os.Bundle
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import com.velnevo.video_analysis_tool.ui.Screen

/**
 * Stores the chosen role for profile setup and moves on: athletes are asked for their coach's
 * connection code, everyone else goes to sign-up.
 */
internal fun completeRoleSelection(navController: NavController, role: OnboardingRole?) {
    // One Bundle is shared by both branches; the completion branch adds the role to it before
    // logging.
    val step = Bundle().apply { putString("step", "role") }
    // A null role means the user skipped, so any role kept from an earlier visit is cleared.
    if (role == null) {
        MyApplication.logAnalyticsEvent(AnalyticsEvent.OnboardingSkipped, step)
        PendingOnboardingSelections.clearRoleSelection()
    } else {
        // The role is kept as its raw string, which the screen maps back to an entry when it opens
        // again.
        PendingOnboardingSelections.selectedRole = role.rawValue
        MyApplication.logAnalyticsEvent(
            AnalyticsEvent.OnboardingStepCompleted,
            step.apply { putString("role", role.rawValue) }
        )
    }
    // Only Athlete leads to the connection-code step; skip (null) and every other role go to
    // sign-up. No popUpTo is given, so this screen stays on the back stack.
    val next = if (role == OnboardingRole.Athlete) Screen.OnboardingConnectionCode.route else Screen.SignUp.route
    navController.navigate(next)
}

@Composable
fun OnboardingRoleSelectionScreen(navController: NavController) {
    // The kept raw value is matched against the entries; no kept value, or one that matches no
    // entry, gives null, which leaves Continue disabled.
    var selected by rememberSaveable {
        mutableStateOf(PendingOnboardingSelections.selectedRole?.let { raw -> OnboardingRole.entries.firstOrNull { it.rawValue == raw } })
    }

    // Logged once when the screen enters composition.
    LaunchedEffect(Unit) {
        MyApplication.logAnalyticsEvent(AnalyticsEvent.OnboardingStepViewed, Bundle().apply { putString("step", "role") })
    }

    Scaffold(containerColor = MaterialTheme.colorScheme.background) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp)
        ) {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                // Skip passes null, so it takes the clear-and-sign-up path regardless of the
                // current selection.
                IconButton(
                    onClick = { completeRoleSelection(navController, null) },
                    content = ComposableSingletonsOnboardingRoleSelectionScreen.skipIcon
                )
            }
            Text(
                text = "What brings you to VisualEyes?",
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 16.dp),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.headlineSmall
            )
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // One card per entry, in the enum's declaration order.
                OnboardingRole.entries.forEach { role ->
                    val isSelected = role == selected
                    // Clipping before the border and click handling keeps the ripple inside the
                    // rounded shape. The selected card gets a 2dp primary border, and the others a
                    // faint 1dp one.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .border(
                                width = if (isSelected) 2.dp else 1.dp,
                                color = if (isSelected) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.2f),
                                shape = RoundedCornerShape(12.dp)
                            )
                            .clickable { selected = role }
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(role.icon, contentDescription = null, modifier = Modifier.size(28.dp))
                        Spacer(modifier = Modifier.width(16.dp))
                        Column {
                            Text(role.title, style = MaterialTheme.typography.titleMedium)
                            Text(
                                role.subtitle,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
                            )
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.weight(1f))
            // Disabled until a role is picked, so completeRoleSelection is only ever called with
            // null from the skip icon.
            Button(
                onClick = { completeRoleSelection(navController, selected) },
                enabled = selected != null,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                content = ComposableSingletonsOnboardingRoleSelectionScreen.continueLabel
            )
        }
    }
}
