/*
 * Runs copyUriToTempFile on the IO dispatcher, suspending the caller until the Uri's temp File
 * copy is returned.
 */
package com.velnevo.video_analysis_tool.ui.home

import android.content.Context
import android.net.Uri

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HomeViewModel.copyUriToTempFileAsync(context: Context, uri: Uri): File = withContext(Dispatchers.IO) { copyUriToTempFile(context, uri) }
