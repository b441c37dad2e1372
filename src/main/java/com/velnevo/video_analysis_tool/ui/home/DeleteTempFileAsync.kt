package com.velnevo.video_analysis_tool.ui.home

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Deletes the given file off the main thread.
 */
internal suspend fun deleteTempFileAsync(tempFile: File) = withContext(Dispatchers.IO) { tempFile.delete() }
