/*
 * Undoes one Postgres change subscription on a realtime channel: first it drops the callback
 * registered under the given id, then it removes the join config so the channel stops listening
 * for those changes.
 */
package com.velnevo.video_analysis_tool.supabase

import io.github.jan.supabase.annotations.SupabaseInternal
import io.github.jan.supabase.realtime.PostgresJoinConfig
import io.github.jan.supabase.realtime.RealtimeChannel

@OptIn(SupabaseInternal::class)
private class PostgresChangeCanceller(
    private val channel: RealtimeChannel,
    private val id: Long,
    private val config: PostgresJoinConfig
) : () -> Unit {
    override fun invoke() {
        channel.callbackManager.removeCallbackById(id)
        with(channel) { removePostgresChange(config) }
    }
}
