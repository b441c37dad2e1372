package com.velnevo.video_analysis_tool.supabase

/**
 * Retry settings for thumbnail uploads; the delay is in milliseconds.
 */
private const val THUMBNAIL_UPLOAD_ATTEMPTS = 3

private const val THUMBNAIL_RETRY_DELAY_MS = 500L
