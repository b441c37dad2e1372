package com.velnevo.video_analysis_tool.services

import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.supabase.AccountLinkRepository
import com.velnevo.video_analysis_tool.supabase.AccountLinkRequest
import com.velnevo.video_analysis_tool.supabase.VisualEyesUser
import io.github.jan.supabase.postgrest.exception.PostgrestRestException

import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A link request whose code is taken (23505) is made again with a new code, up to
 * [MAX_CODE_ATTEMPTS] codes in all. Any other failure, or codes still taken after that, is reported
 * through the returned request's id rather than thrown.
 */
class AccountLinkService(private val accountLinkRepository: AccountLinkRepository) {
    suspend fun createLinkRequest(requesterId: String, requesterName: String, athleteId: String, attempt: Int = 1): AccountLinkRequest = withContext(Dispatchers.IO) {
        val request = AccountLinkRequest.createRequest(requesterId, requesterName, athleteId)
        try {
            accountLinkRepository.createLinkRequest(request)
        } catch (e: Exception) {
            // 23505: unique key violation, retry with a freshly generated request
            if ((e as? PostgrestRestException)?.code == "23505" && attempt < MAX_CODE_ATTEMPTS) {
                return@withContext createLinkRequest(requesterId, requesterName, athleteId, attempt + 1)
            } else {
                // Callers tell a failed insert apart by the id "Error". The unsaved request is
                // still returned.
                request.id = "Error"
                println("Other Error: $e")
            }
        }
        return@withContext request
    }

    private companion object {
        const val MAX_CODE_ATTEMPTS = 5
    }

    suspend fun updateLinkRequest(accountLinkRequest: AccountLinkRequest):Boolean = withContext(Dispatchers.IO) {
        accountLinkRepository.updateLinkRequest(accountLinkRequest)
        // Always true. A repository failure propagates as an exception instead.
        return@withContext true
    }

    suspend fun getLinkRequest(linkCode: String): AccountLinkRequest? = withContext(Dispatchers.IO) {
        return@withContext accountLinkRepository.getLinkRequestById(linkCode)
    }

    suspend fun getLinkRequestWithUser(linkCode: String): VisualEyesUser? = withContext(Dispatchers.IO) {
        val request = getLinkRequest(linkCode)
        val linkUser = VisualEyesUser("userID","email","displayName","accountType", _updatedAt = Date().time)
        // An unknown link code returns a placeholder user with userID "Linked", not null.
        if (request == null) {
            linkUser.userID = "Linked"
            return@withContext linkUser
        }
        return@withContext MyApplication.userRepository.getUserByID(request.requesterId)
    }
}
