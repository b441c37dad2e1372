package com.velnevo.video_analysis_tool.supabase

/** The outcome of asking for a connection with a coach's code. */
sealed class ConnectionRequestResult {
    data class Success(val receiverName: String) : ConnectionRequestResult()
    data class AlreadyConnected(val receiverName: String) : ConnectionRequestResult()
    data class Error(val message: String) : ConnectionRequestResult()
}
