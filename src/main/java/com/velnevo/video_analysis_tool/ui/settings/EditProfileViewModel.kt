/*
 * Backs the edit-profile screen with one StateFlow per piece of UI state. At construction it reads
 * the locally stored user once and derives the form fields, plan label, initials and picture path
 * from it. The setters change only in-memory form values; nothing is persisted until saveProfile
 * writes them back to the user repository. Logout and deleteAccount tear the session down across
 * push identity, auth and RevenueCat, then raise navigateToLogin. restorePurchases asks RevenueCat
 * for entitlements and brings the stored account level into line with them.
 */
package com.velnevo.video_analysis_tool.ui.settings

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.services.PushIdentityService
import com.velnevo.video_analysis_tool.subscription.SubscriptionTier
import com.velnevo.video_analysis_tool.supabase.VisualEyesUser
import com.velnevo.video_analysis_tool.utils.ErrorText
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Extends AndroidViewModel so that getApplication() can resolve the app's root directory when
 * picture paths are built.
 */
class EditProfileViewModel(application: Application) : AndroidViewModel(application) {

    // User data
    private val _userData = MutableStateFlow<VisualEyesUser?>(null)
    /**
     * Holds the same user instance that saveProfile and uploadProfilePicture change in place
     * before writing it to the repository.
     */
    val userData: StateFlow<VisualEyesUser?> = _userData.asStateFlow()

    // Profile picture
    private val _profilePicturePath = MutableStateFlow<String?>(null)
    val profilePicturePath: StateFlow<String?> = _profilePicturePath.asStateFlow()

    // Form fields
    private val _name = MutableStateFlow("")
    val name: StateFlow<String> = _name.asStateFlow()

    private val _email = MutableStateFlow("")
    val email: StateFlow<String> = _email.asStateFlow()

    private val _sport = MutableStateFlow("")
    val sport: StateFlow<String> = _sport.asStateFlow()

    private val _organization = MutableStateFlow("")
    val organization: StateFlow<String> = _organization.asStateFlow()

    private val _password = MutableStateFlow("")
    /**
     * Never filled from stored data; an empty value means the password is left unchanged on save.
     */
    val password: StateFlow<String> = _password.asStateFlow()

    // Initials for placeholder
    private val _userInitials = MutableStateFlow("")
    val userInitials: StateFlow<String> = _userInitials.asStateFlow()

    // Account level display
    private val _accountLevel = MutableStateFlow("Free")
    /**
     * Shows "Free" until loadUserData finds a user with a non-empty ID, and keeps it otherwise.
     */
    val accountLevel: StateFlow<String> = _accountLevel.asStateFlow()

    // Premium status
    private val _isPremium = MutableStateFlow(false)
    /**
     * Copied from the app-wide MyApplication.isPremium flag rather than worked out from the user's
     * stored accountLevel.
     */
    val isPremium: StateFlow<Boolean> = _isPremium.asStateFlow()

    // UI state
    private val _isSaving = MutableStateFlow(false)
    val isSaving: StateFlow<Boolean> = _isSaving.asStateFlow()

    private val _saveSuccess = MutableStateFlow(false)
    /**
     * Set true only once the user update and any password change have both finished without
     * throwing.
     */
    val saveSuccess: StateFlow<Boolean> = _saveSuccess.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    /**
     * Carries success notices as well as failures; restorePurchases posts "Purchases restored
     * successfully" here. clearError resets it to null.
     */
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _isLoggingOut = MutableStateFlow(false)
    val isLoggingOut: StateFlow<Boolean> = _isLoggingOut.asStateFlow()

    private val _isDeletingAccount = MutableStateFlow(false)
    val isDeletingAccount: StateFlow<Boolean> = _isDeletingAccount.asStateFlow()

    private val _navigateToLogin = MutableStateFlow(false)
    /**
     * A one-shot flag: once the UI has navigated, it should call resetNavigateToLogin so the same
     * true value does not trigger navigation again.
     */
    val navigateToLogin: StateFlow<Boolean> = _navigateToLogin.asStateFlow()

    init {
        // Loading runs in a coroutine, so every flow holds its default value until the local user
        // has been read.
        loadUserData()
    }

    private fun loadUserData() {
        viewModelScope.launch {
            try {
                val user = MyApplication.userRepository.getLocalUser()
                _userData.value = user

                // An empty userID counts as no signed-in user: userData is still set, but every
                // derived field keeps its default.
                if (user.userID.isNotEmpty()) {
                    // Populate form fields
                    _name.value = user.displayName
                    _email.value = user.email
                    _sport.value = user.sport
                    _organization.value = user.organization

                    // Set account level and premium status
                    val tier = SubscriptionTier.of(user.accountLevel)
                    // For example, a premium tier whose displayName is X shows as "Pro - X", while
                    // a non-premium tier shows its displayName unchanged.
                    val planDisplay = if (tier.isPremium) "Pro - ${tier.displayName}" else tier.displayName
                    _accountLevel.value = planDisplay
                    _isPremium.value = MyApplication.isPremium

                    // Generate initials
                    val initials = user.displayName.split(" ")
                        .mapNotNull { it.firstOrNull()?.uppercaseChar() }
                        .take(2)
                        .joinToString("")
                    _userInitials.value = initials

                    // Load profile picture if exists
                    if (user.profilePicture.isNotEmpty()) {
                        // profilePicture holds a path relative to the app root directory; the path
                        // is published only if the file exists, so otherwise the UI falls back to
                        // the initials.
                        val path = MyApplication.getRootDir(getApplication()).absolutePath + "/" + user.profilePicture
                        val file = File(path)
                        if (file.exists()) {
                            _profilePicturePath.value = path
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                _errorMessage.value = "Failed to load user data"
            }
        }
    }

    fun updateName(newName: String) {
        _name.value = newName
    }

    fun updateSport(newSport: String) {
        _sport.value = newSport
    }

    fun updateOrganization(newOrganization: String) {
        _organization.value = newOrganization
    }

    fun updatePassword(newPassword: String) {
        _password.value = newPassword
    }

    fun uploadProfilePicture(imagePath: String) {
        viewModelScope.launch {
            try {
                // Does nothing if the user has not been loaded yet.
                val user = _userData.value ?: return@launch
                // The path returned by the upload is stored on the user and then reused as a path
                // relative to the root directory; unlike loadUserData, this path is not checked
                // for existence.
                val remotePath = MyApplication.userRepository.uploadProfilePicture(imagePath, user.userID)

                // Update user data
                user.profilePicture = remotePath
                MyApplication.userRepository.updateUser(user)
                _userData.value = user

                // Update profile picture path
                val rootDir = MyApplication.getRootDir(getApplication())
                _profilePicturePath.value = rootDir.absolutePath + "/" + remotePath
            } catch (e: Exception) {
                e.printStackTrace()
                _errorMessage.value = "Failed to upload profile picture"
            }
        }
    }

    /**
     * onSuccess runs inside the launched coroutine, after saveSuccess is set, and only when every
     * step has succeeded.
     */
    fun saveProfile(onSuccess: () -> Unit) {
        viewModelScope.launch {
            try {
                _isSaving.value = true
                _errorMessage.value = null

                // With no loaded user, the method clears the saving flag and returns without
                // posting an error.
                val user = _userData.value ?: run { _isSaving.value = false; return@launch }

                // Update user data
                user.displayName = _name.value
                user.sport = _sport.value
                user.organization = _organization.value

                // Save to repository
                MyApplication.userRepository.updateUser(user)

                // Update password if one was entered
                if (_password.value.isNotEmpty()) {
                    try {
                        MyApplication.authRepository.updatePassword(_password.value)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        _errorMessage.value = "Failed to update password: ${ErrorText.redact(e)}"
                        _isSaving.value = false
                        return@launch
                    }
                }

                _saveSuccess.value = true
                _isSaving.value = false
                onSuccess()
            } catch (e: Exception) {
                e.printStackTrace()
                _errorMessage.value = "Failed to save profile: ${ErrorText.redact(e)}"
                _isSaving.value = false
            }
        }
    }

    fun clearError() {
        _errorMessage.value = null
    }

    fun logout() {
        viewModelScope.launch {
            try {
                // The steps run in a fixed order, and an exception stops all later steps: the
                // error is shown, isLoggingOut is reset, and navigateToLogin stays false.
                _isLoggingOut.value = true

                // Log out the push identity before signing out
                PushIdentityService.logout()

                // Clear local data
                MyApplication.userRepository.deleteLocalUser()

                // Sign out from auth repository
                MyApplication.authRepository.signOut()

                // Logout from RevenueCat
                MyApplication.logOutRevenueCat()

                // Clear current user in repository
                MyApplication.userRepository.currentUser = null

                // Set session flags
                MyApplication.sharedPrefsEditor
                    .putBoolean("supabase_session_initialized", true)
                    .apply()
                MyApplication.sharedPrefsEditor
                    .putBoolean("has_migrated_to_room", true)
                    .apply()

                _isLoggingOut.value = false
                _navigateToLogin.value = true
            } catch (e: Exception) {
                e.printStackTrace()
                _errorMessage.value = "Failed to logout: ${e.message}"
                _isLoggingOut.value = false
            }
        }
    }

    /**
     * Removes the user through the repository with the given context, then signs out the same way
     * logout does. This path does not call PushIdentityService.logout.
     */
    fun deleteAccount(context: Context) {
        viewModelScope.launch {
            try {
                _isDeletingAccount.value = true

                // With no loaded user, the method clears the deleting flag and returns without an
                // error.
                val user = _userData.value ?: run { _isDeletingAccount.value = false; return@launch }
                val userId = user.userID ?: return@launch

                // Delete the user, then sign out
                MyApplication.userRepository.deleteUser(context, userId)

                // Sign out from auth
                MyApplication.authRepository.signOut()

                // Logout from RevenueCat
                MyApplication.logOutRevenueCat()

                // Clear current user
                MyApplication.userRepository.currentUser = null

                // Set session flags
                MyApplication.sharedPrefsEditor
                    .putBoolean("supabase_session_initialized", true)
                    .apply()
                MyApplication.sharedPrefsEditor
                    .putBoolean("has_migrated_to_room", true)
                    .apply()

                _isDeletingAccount.value = false
                _navigateToLogin.value = true
            } catch (e: Exception) {
                e.printStackTrace()
                _errorMessage.value = "Failed to delete account: ${ErrorText.redact(e)}"
                _isDeletingAccount.value = false
            }
        }
    }

    fun restorePurchases() {
        // Results arrive through RevenueCat's callback instead of viewModelScope, so repository
        // writes are started in new coroutines below.
        Purchases.sharedInstance.restorePurchases(object : ReceiveCustomerInfoCallback {
            override fun onReceived(customerInfo: CustomerInfo) {
                // Check for active entitlements
                if (customerInfo.entitlements.active.isNotEmpty() &&
                    customerInfo.entitlements.active.values.first().isActive
                ) {
                    MyApplication.isPremium = true
                    // The plan is stored as "productIdentifier:productPlanIdentifier"; for
                    // example, product "p" with plan "m" gives "p:m".
                    MyApplication.currentPlan = customerInfo.entitlements.active.values.first().productIdentifier +
                                               ":" +
                                               customerInfo.entitlements.active.values.first().productPlanIdentifier

                    // Update local user data if needed
                    if (MyApplication.currentPlan != MyApplication.userRepository.currentUser?.accountLevel) {
                        viewModelScope.launch {
                            MyApplication.userRepository.updateAccountLevel(MyApplication.currentPlan)
                            loadUserData()
                            _errorMessage.value = "Purchases restored successfully"
                        }
                    }
                } else {
                    // No active entitlements - revoke premium if it was active
                    if (MyApplication.userRepository.currentTier().isPremium) {
                        viewModelScope.launch {
                            MyApplication.userRepository.updateAccountLevel("free")
                            loadUserData()
                        }
                    }
                    _errorMessage.value = "No active purchases found"
                }
            }

            override fun onError(error: PurchasesError) {
                // Passes RevenueCat's error message straight into errorMessage for display.
                _errorMessage.value = "Failed to restore purchases: ${error.message}"
            }
        })
    }

    fun resetNavigateToLogin() {
        _navigateToLogin.value = false
    }
}
