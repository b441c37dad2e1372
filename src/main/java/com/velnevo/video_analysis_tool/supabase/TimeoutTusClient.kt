package com.velnevo.video_analysis_tool.supabase

import io.tus.java.client.TusClient
import java.net.HttpURLConnection

/**
 * TUS client that applies a read timeout to every upload connection.
 */
internal class TimeoutTusClient(private val readTimeoutMs: Int) : TusClient() {
    override fun prepareConnection(connection: HttpURLConnection) {
        super.prepareConnection(connection)
        // Set after super so this read timeout overrides any value the base client applied.
        connection.readTimeout = readTimeoutMs
    }
}
