/*
 * Gson type token that keeps the List<Map<String, Any?>> generic type for decoding.
 */
package com.velnevo.video_analysis_tool.supabase

import com.google.gson.reflect.TypeToken

internal class TeamRepositoryListMapType : TypeToken<List<Map<String, Any?>>>()
