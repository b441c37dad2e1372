package com.velnevo.video_analysis_tool.utils

import java.io.IOException

/** Turns exceptions into text fit for a log line or a message on screen. */
object ErrorText {
    private val URL = Regex("https?://\\S+")
    private val BEARER = Regex("(?i)bearer\\s+[A-Za-z0-9._~+/=-]+")
    private val JWT = Regex("eyJ[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]*")
    private val EMAIL = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")

    /** The exception's message with URLs, tokens and e-mail addresses masked; its type when it has none. */
    fun redact(e: Throwable): String {
        val message = e.message.orEmpty()
            .replace(URL, "<url>")
            .replace(BEARER, "Bearer <token>")
            .replace(JWT, "<token>")
            .replace(EMAIL, "<email>")
        return message.ifBlank { e.javaClass.simpleName }
    }

    /** A message for the user: a network failure says so, anything else gives [fallback]. */
    fun userMessage(e: Throwable, fallback: String): String {
        var cause: Throwable? = e
        while (cause != null) {
            if (cause is IOException) {
                return "No internet connection. Please check your connection and try again."
            }
            cause = cause.cause
        }
        return fallback
    }
}
