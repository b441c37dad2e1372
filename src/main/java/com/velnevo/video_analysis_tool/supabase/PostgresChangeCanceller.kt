package com.velnevo.video_analysis_tool.supabase

import io.github.jan.supabase.realtime.PostgresJoinConfig
import io.github.jan.supabase.realtime.RealtimeChannel

private class PostgresChangeCanceller(
    private val channel: RealtimeChannel,
    private val id: Long,
    private val config: PostgresJoinConfig
) : () -> Unit {
    /**
     * Unregisters the callback by id first, then removes the change config from the channel.
     */
    override fun invoke() {
        channel.callbackManager.removeCallbackById(id)
        channel.removePostgresChange(channel, config)
    }
}
