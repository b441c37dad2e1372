package com.velnevo.video_analysis_tool.ui.home

import java.io.File

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Deletes whatever file the ref holds when this runs, off the main thread.
 */
private suspend fun deleteTempFileAsync(tempFile: Ref.ObjectRef<File>) = withContext(Dispatchers.IO) { tempFile.element.delete() }
