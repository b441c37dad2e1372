/*
 * Stands in for an ExoPlayer through a dynamic proxy, since Robolectric decodes no video. Each
 * interface call is routed by its method name to the mutable fields below, which tests then read
 * back. Every other method returns false, zero or null according to its return type.
 */
package com.velnevo.video_analysis_tool.ui.compare

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.lang.reflect.Proxy

/** A ready player that records what the view model asks of it (Robolectric decodes no video). */
class FakeExoPlayer {
    var playing = false
    var position = 0L
    var volume = 1f
    val seeks = mutableListOf<Long>()

    val player: ExoPlayer = Proxy.newProxyInstance(
        ExoPlayer::class.java.classLoader, arrayOf(ExoPlayer::class.java)
    ) { proxy, method, args ->
        when (method.name) {
            "getPlaybackState" -> Player.STATE_READY
            "play" -> { playing = true; null }
            "pause" -> { playing = false; null }
            "getPlayWhenReady", "isPlaying" -> playing
            "seekTo" -> { if (args?.size == 1) { position = args[0] as Long; seeks += position }; null }
            "getCurrentPosition" -> position
            "setVolume" -> { volume = args!![0] as Float; null }
            "getVolume" -> volume
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args!![0]
            "toString" -> "FakeExoPlayer"
            else -> when (method.returnType) {
                // Primitive return types need a real value, because a proxy handler that returns
                // null for them fails when the result is unboxed.
                java.lang.Boolean.TYPE -> false
                java.lang.Long.TYPE -> 0L
                java.lang.Integer.TYPE -> 0
                java.lang.Float.TYPE -> 0f
                else -> null
            }
        }
    } as ExoPlayer
}
