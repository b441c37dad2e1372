/*
 * Runs copyFileToPrivateDir on the IO dispatcher; a null sourcePath throws NullPointerException
 * there before any copy starts.
 */
package com.velnevo.video_analysis_tool.ui.home

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HomeViewModel.copyFileToPrivateDirAsync(context: Context, sourcePath: String?, destFileName: String) = withContext(Dispatchers.IO) { copyFileToPrivateDir(context, sourcePath!!, destFileName) }
