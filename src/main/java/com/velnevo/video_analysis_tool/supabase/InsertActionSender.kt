/*
 * Turns realtime Postgres change events into a stream of inserts only: each insert is pushed into
 * the producer scope's channel, and every other action is ignored.
 */
package com.velnevo.video_analysis_tool.supabase

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.channels.ProducerScope

private class InsertActionSender(
    private val scope: ProducerScope<PostgresAction.Insert>
) : (PostgresAction) -> Unit {
    override fun invoke(action: PostgresAction) {
        if (action is PostgresAction.Insert) {
            // trySend never suspends, so if the channel is full or closed this insert is dropped
            // silently.
            scope.trySend(action)
        }
    }
}
