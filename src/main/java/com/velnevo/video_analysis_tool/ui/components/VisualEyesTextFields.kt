/*
 * Text inputs built on one single-line outlined field with a shared color set. The email and
 * password variants only preset the keyboard type and placeholder, and they turn one error string
 * into both the error flag and the text under the field. Only the password field keeps state of
 * its own: whether its text is shown, which survives recreation.
 */
package com.velnevo.video_analysis_tool.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.velnevo.video_analysis_tool.ui.AppTheme

/** Shown under a new password field unless the caller gives its own helper text. */
const val PASSWORD_HELPER_TEXT = "At least 6 characters"

/**
 * One color set for every field: the border and cursor take the primary button color when focused
 * and the dark border color otherwise, and the placeholder is the text color at half alpha.
 */
@Composable
private fun visualEyesFieldColors(): TextFieldColors {
    val content = MaterialTheme.colorScheme.onSurface
    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = content,
        unfocusedTextColor = content,
        focusedBorderColor = AppTheme.colors.primaryButton,
        unfocusedBorderColor = AppTheme.colors.borderDark,
        cursorColor = AppTheme.colors.primaryButton,
        focusedPlaceholderColor = content.copy(alpha = 0.5f),
        unfocusedPlaceholderColor = content.copy(alpha = 0.5f)
    )
}

/**
 * Single-line outlined field. [errorText] shows under the field while [isError] is true; with
 * no [errorText], [supportingText] shows instead.
 */
@Composable
fun VisualEyesTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholderText: String,
    modifier: Modifier = Modifier,
    imeAction: ImeAction = ImeAction.Next,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    keyboardType: KeyboardType = KeyboardType.Text,
    isError: Boolean = false,
    errorText: String? = null,
    supportingText: String? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: (@Composable () -> Unit)? = null
) {
    // The error text wins only while isError is true and the text is non-null; otherwise the
    // helper text shows. For example, isError true with errorText null shows supportingText, and
    // errorText set with isError false also shows supportingText.
    val below = if (isError && errorText != null) errorText else supportingText
    // A null or empty message passes no supportingText slot at all, so the field gets no line
    // under it rather than a blank one.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        placeholder = { Text(placeholderText) },
        singleLine = true,
        isError = isError,
        supportingText = if (below.isNullOrEmpty()) null else {
            { Text(below) }
        },
        trailingIcon = trailingIcon,
        visualTransformation = visualTransformation,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        keyboardActions = keyboardActions,
        shape = RoundedCornerShape(8.dp),
        colors = visualEyesFieldColors()
    )
}

/** Email field; a non-null [error] marks it and shows under it. */
@Composable
fun VisualEyesEmailField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    error: String? = null,
    imeAction: ImeAction = ImeAction.Next,
    keyboardActions: KeyboardActions = KeyboardActions.Default
) {
    // isError follows error, so a null error clears both the red state and the message, and with
    // no supportingText passed nothing shows under the field then.
    VisualEyesTextField(
        value = value,
        onValueChange = onValueChange,
        placeholderText = "Email",
        modifier = modifier,
        imeAction = imeAction,
        keyboardActions = keyboardActions,
        keyboardType = KeyboardType.Email,
        isError = error != null,
        errorText = error
    )
}

/**
 * Password field, hidden until the eye button shows it. [errorMessage] replaces [helperText]
 * under the field; an empty [helperText] shows nothing.
 */
@Composable
fun VisualEyesPasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    errorMessage: String? = null,
    placeholder: String = "Password",
    helperText: String? = PASSWORD_HELPER_TEXT,
    imeAction: ImeAction = ImeAction.Done,
    keyboardActions: KeyboardActions = KeyboardActions.Default
) {
    // rememberSaveable keeps the shown or hidden choice when the activity is recreated, e.g. on
    // rotation; the field starts hidden.
    var visible by rememberSaveable { mutableStateOf(false) }
    // A non-null errorMessage sets isError and errorText together, which by the text field's rule
    // replaces helperText; a null or empty helperText leaves the line empty until an error
    // arrives.
    VisualEyesTextField(
        value = value,
        onValueChange = onValueChange,
        placeholderText = placeholder,
        modifier = modifier,
        imeAction = imeAction,
        keyboardActions = keyboardActions,
        keyboardType = KeyboardType.Password,
        isError = errorMessage != null,
        errorText = errorMessage,
        supportingText = helperText,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = {
            IconButton(onClick = { visible = !visible }) {
                // The icon shows what a tap will do: the crossed eye while the text is visible,
                // the open eye while it is hidden.
                Icon(
                    imageVector = if (visible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                    contentDescription = if (visible) "Hide password" else "Show password"
                )
            }
        }
    )
}
