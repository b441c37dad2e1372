package com.velnevo.video_analysis_tool.supabase

import com.google.gson.reflect.TypeToken

/** Gson type token for a string-keyed map. */
internal class TeamRepositoryMapType : TypeToken<Map<String, Any?>>()
