/*
 * Backs a feedback form. The field state lives in one StateFlow, filled from the current user at
 * construction; the loading and success-dialog flags live in two separate flows. Update methods
 * replace the state with a copy. submitFeedback checks the trimmed text, then in viewModelScope
 * posts a URL-encoded form on the IO dispatcher, shows the success dialog for 2.5 seconds and
 * calls onSuccess; any failure sets feedbackError instead.
 */
package com.velnevo.video_analysis_tool.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.R

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FeedbackViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(FeedbackUiState())
    val uiState: StateFlow<FeedbackUiState> = _uiState.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _showSuccessDialog = MutableStateFlow(false)
    val showSuccessDialog: StateFlow<Boolean> = _showSuccessDialog.asStateFlow()

    init {
        loadUserInfo()
    }

    /**
     * Runs once from init. With no current user, the fields keep their empty defaults.
     */
    private fun loadUserInfo() {
        val user = MyApplication.userRepository.currentUser
        if (user != null) {
            _uiState.value = _uiState.value.copy(
                email = user.email,
                name = user.displayName
            )
        }
    }

    fun updateEmail(email: String) {
        _uiState.value = _uiState.value.copy(email = email)
    }

    fun updateName(name: String) {
        _uiState.value = _uiState.value.copy(name = name)
    }

    fun updateFeedback(feedback: String) {
        // Clear the error message when the user starts typing again
        _uiState.value = _uiState.value.copy(feedback = feedback, feedbackError = null)
    }

    fun dismissSuccessDialog() {
        _showSuccessDialog.value = false
    }

    fun submitFeedback(onSuccess: () -> Unit) {
        // 1. Validation
        val feedbackText = _uiState.value.feedback.trim()
        // A blank entry such as "   " trims to empty, so it sets the error without launching or
        // touching isLoading. Only the feedback is trimmed; name and email are sent as typed.
        if (feedbackText.isEmpty()) {
            _uiState.value = _uiState.value.copy(feedbackError = "Feedback is required")
            return
        }

        viewModelScope.launch {
            _isLoading.value = true
            try {
                // 2. Perform the actual submission
                sendFeedbackToGoogleForms(
                    feedback = feedbackText,
                    name = _uiState.value.name,
                    email = _uiState.value.email
                )

                // 3. Only show the success dialog IF we reached here without an exception
                _showSuccessDialog.value = true
                // Loading is cleared before the delay, so the spinner is gone while the dialog
                // shows.
                _isLoading.value = false

                // If the ViewModel is cleared during this wait, the delay is cancelled and
                // onSuccess never runs.
                delay(2500)
                _showSuccessDialog.value = false
                onSuccess()
            } catch (e: CancellationException) {
                // CancellationException subclasses Exception, so without this rethrow the general
                // catch would turn cancellation into an error message.
                throw e
            } catch (e: Exception) {
                // Reached for any failure, from building the URL through reading the response. The
                // message stays until the next updateFeedback clears it.
                _isLoading.value = false
                // 4. Show an error instead of the success dialog
                _uiState.value = _uiState.value.copy(
                    feedbackError = "Failed to send feedback. Please try again."
                )
            }
        }
    }

    private suspend fun sendFeedbackToGoogleForms(feedback: String, name: String, email: String) {
        // Blocking network calls run on the IO dispatcher, away from the main thread.
        withContext(Dispatchers.IO) {
            val url = URL(MyApplication.instance.getString(R.string.feedback_form_url))

            // Each key and value is percent-encoded in UTF-8 and joined with "&"; for example, the
            // name "A B" becomes "A+B".
            val postData = mapOf(
                "entry.2110990664" to name,
                "entry.865250746" to email,
                "entry.1693997911" to feedback
            ).map { "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}" }
                .joinToString("&")

            val connection = url.openConnection() as HttpURLConnection
            try {
                connection.run {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    outputStream.use { it.write(postData.toByteArray()) }
                }

                // getOutputStream triggers the call. getResponseCode forces it to finish.
                val responseCode = connection.responseCode
                // For a 4xx or 5xx status, getInputStream throws, so error responses also reach
                // the failure branch in submitFeedback.
                val responseMessage = connection.inputStream.bufferedReader().use { it.readText() }

                println("Response Code: $responseCode")
                println("Response Message: $responseMessage")
            } finally {
                // Runs on both success and failure, releasing the connection.
                connection.disconnect()
            }
        }
    }
}
