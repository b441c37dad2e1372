package com.velnevo.video_analysis_tool.supabase

/**
 * A coach's request to link an athlete entry to a user account. id is the link code handed to the
 * athlete; linkedId is the account that accepted it (null while pending).
 */
data class AccountLinkRequest(
    var id: String,
    val requesterId: String,
    val requesterName: String,
    val athleteId: String,
    var linkedId: String? = null,
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "id" to id,
        "requester_id" to requesterId,
        "requester_name" to requesterName,
        "athlete_id" to athleteId,
        "linked_id" to linkedId,
    )

    companion object {
        private const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private const val CODE_LENGTH = 6

        /** A new pending request under a fresh random code; a clash is retried by the caller on 23505. */
        fun createRequest(requesterId: String, requesterName: String, athleteId: String): AccountLinkRequest {
            val random = java.security.SecureRandom()
            val code = (1..CODE_LENGTH).map { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] }.joinToString("")
            return AccountLinkRequest(code, requesterId, requesterName, athleteId)
        }

        fun fromMap(map: Map<String, Any>): AccountLinkRequest = AccountLinkRequest(
            id = map["id"]?.toString() ?: "",
            requesterId = map["requester_id"] as? String ?: "",
            requesterName = map["requester_name"] as? String ?: "",
            athleteId = map["athlete_id"]?.toString() ?: "",
            linkedId = map["linked_id"] as? String,
        )
    }
}
