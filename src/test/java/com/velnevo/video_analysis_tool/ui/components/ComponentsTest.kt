/*
 * Renders single shared UI components in a Compose test host and checks what they show and report.
 * The cases are toast timing, a loading button, password masking with error text, and avatar
 * initials. The activity rule is ordered to run its setup before the compose rule.
 */
package com.velnevo.video_analysis_tool.ui.components

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.velnevo.video_analysis_tool.testing.ComposeActivityRule
import com.velnevo.video_analysis_tool.ui.VisualEyesTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComponentsTest {
    /**
     * Order 0 makes this the outer rule, so its setup runs before the compose rule creates its
     * activity.
     */
    @get:Rule(order = 0)
    val registerActivity = ComposeActivityRule()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Test
    fun toastDismissesItselfAfterItsDuration() {
        var dismissed = 0
        // With auto-advance off, the clock moves only when the test advances it. That lets the
        // checks land just before and just after the 3000 ms duration.
        compose.mainClock.autoAdvance = false
        compose.setContent {
            VisualEyesTheme(darkTheme = false) {
                VisualEyesToast(message = "Saved", isVisible = true, onDismiss = { dismissed++ }, duration = 3000L)
            }
        }
        // At 2900 ms the toast is still within its duration, so it is on screen and onDismiss has
        // not run yet.
        compose.mainClock.advanceTimeBy(2900L)
        compose.onNodeWithText("Saved").assertExists()
        assertEquals(0, dismissed)
        // This brings the clock to 3100 ms, past 3000, so onDismiss should have fired exactly
        // once.
        compose.mainClock.advanceTimeBy(200L)
        assertEquals(1, dismissed)
    }

    @Test
    fun loadingPrimaryButtonHidesItsTextAndTakesNoClick() {
        var clicks = 0
        compose.setContent {
            VisualEyesTheme(darkTheme = true) {
                VisualEyesPrimaryButton(text = "Send Reset Link", onClick = { clicks++ }, isLoading = true)
            }
        }
        compose.onNodeWithText("Send Reset Link").assertDoesNotExist()
        compose.onNode(hasClickAction()).assertIsNotEnabled()
        assertEquals(0, clicks)
    }

    @Test
    fun passwordFieldHidesTheTextUntilShownAndAnErrorReplacesTheHelper() {
        compose.setContent {
            VisualEyesTheme(darkTheme = true) {
                var value by remember { mutableStateOf("") }
                VisualEyesPasswordField(
                    value = value,
                    onValueChange = { value = it },
                    errorMessage = if (value.length in 1..5) "Password must be at least 6 characters" else null
                )
            }
        }
        compose.onNodeWithText(PASSWORD_HELPER_TEXT).assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("abc12")
        compose.onNodeWithText(PASSWORD_HELPER_TEXT).assertDoesNotExist()
        compose.onNodeWithText("Password must be at least 6 characters").assertExists()
        // The Password semantics key being present means the field is masked. After "Show
        // password" is clicked, the key should be gone and the plain text visible.
        compose.onNode(hasSetTextAction().and(SemanticsMatcher.keyIsDefined(SemanticsProperties.Password))).assertExists()
        compose.onNodeWithContentDescription("Show password").performClick()
        compose.onNode(hasSetTextAction().and(SemanticsMatcher.keyNotDefined(SemanticsProperties.Password))).assertExists()
        compose.onNodeWithText("abc12").assertExists()
    }

    @Test
    fun avatarInitialsTakeTheFirstTwoWords() {
        // Leading, trailing and repeated spaces are ignored, and only the first letters of the
        // first two words count. "jo" gives one letter, and a blank name gives "?".
        assertEquals("AM", avatarInitials("  ava  maria lopez "))
        assertEquals("J", avatarInitials("jo"))
        assertEquals("?", avatarInitials("   "))
    }
}
