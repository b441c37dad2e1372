/*
 * Holds each Compose lambda for the athletes UI as a single stored value: button text, the
 * scaffolded screen, a sample item, the top bar, its title, and icons and labels. Lambdas can
 * refer to one another; athletesScreenScaffold hands paddedAthletesScreen to a Scaffold, which
 * then builds AthletesScreen, and topBar takes athletesTitle as its title. Because each value is
 * made once when the object is first used, callers get the same lambda instance every time.
 */
package com.velnevo.video_analysis_tool.ui.athletes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.compose.rememberNavController
import com.velnevo.video_analysis_tool.R
import com.velnevo.video_analysis_tool.database.Athlete
import java.util.Date

internal object AthleteScreenSingletons {
    /**
     * The RowScope receiver lets this lambda fill any Row-based slot, such as the content of a
     * Material3 Button.
     */
    internal val createButtonText: @Composable RowScope.() -> Unit = { Text("Create", fontWeight = FontWeight.SemiBold) }
    
    /**
     * Scaffold calls this with its inner padding; applying it to the Box keeps the screen clear of
     * whatever areas the Scaffold reserves.
     */
    internal val paddedAthletesScreen: @Composable (PaddingValues) -> Unit = { paddingValues ->
        Box(
            modifier = Modifier.padding(paddingValues),
            contentAlignment = Alignment.TopStart
        ) {
            // The controller is created and remembered here, so AthletesScreen gets one owned by
            // this lambda rather than one passed in by a caller.
            val navController = rememberNavController()
            AthletesScreen(navController = navController)
        }
    }
    
    /**
     * Only content is supplied, so no bars are set on this Scaffold.
     */
    internal val athletesScreenScaffold: @Composable () -> Unit = {
        Scaffold(content = paddedAthletesScreen)
    }
    
    /**
     * Sample athlete with id 0, no linked user and an empty picture; every callback is a
     * no-op, so menu actions do nothing here.
     */
    internal val sampleAthleteItem: @Composable () -> Unit = {
        val athlete = Athlete(
            id = 0,
            name = "Test Athlete",
            sport = "Test Sport",
            team = "Test Team",
            userId = "",
            profilePicture = "",
            linkCode = "Test Link Code",
            lastUpdated = Date()
        )

        AthleteItem(
            athlete = athlete,
            onShowDetails = {},
            onSeeAllVideos = {},
            onUpdateAthlete = {},
            onDeleteAthlete = {},
            onRemoveAthlete = {},
        )
    }
    
    /**
     * The text comes from a string resource, so it follows the device locale.
     */
    internal val athletesTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.athletes),
            style = TextStyle(
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
        )
    }
    
    
    /**
     * The opt-in is needed because TopAppBar is marked experimental in Material3; the container
     * uses the background color so the bar blends with the screen.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    internal val topBar: @Composable () -> Unit = {
        TopAppBar(
            title = athletesTitle,
            colors = TopAppBarDefaults.mediumTopAppBarColors(
                containerColor = MaterialTheme.colorScheme.background
            )
        )
    }
    
    /**
     * At 38dp the icon is drawn larger than the 24dp Material default.
     */
    internal val addAthleteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = stringResource(R.string.add_athlete),
            modifier = Modifier.size(38.dp)
        )
    }
    
    /**
     * The description is a literal string, unlike the resource-based ones elsewhere in this
     * object.
     */
    internal val removeFilterIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, contentDescription = "Remove filter", modifier = Modifier.size(14.dp))
    }
    
    /**
     * An onBackground tint keeps the icon visible on background-colored surfaces.
     */
    internal val moreOptionsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.MoreHoriz,
            contentDescription = stringResource(R.string.more_options),
            tint = MaterialTheme.colorScheme.onBackground
        )
    }
    
    internal val seeAllVideosText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.see_all_videos))
    }
    
    /**
     * The null description marks the drawable as decorative, so accessibility services skip it.
     */
    internal val athleteIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.athlete),
            contentDescription = null,
            modifier = Modifier.size(24.dp)
        )
    }
    
    /**
     * Its description is also null, so only text shown beside it can tell users what it means.
     */
    internal val editIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Edit, contentDescription = null) }
    internal val editText: @Composable () -> Unit = { Text(text = stringResource(R.string.edit)) }
    internal val deleteText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.delete))
    }

    /**
     * The null description leaves this icon unannounced by accessibility services.
     */
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Delete, contentDescription = null)
    }
}
