package com.velnevo.video_analysis_tool.supabase

import com.google.gson.reflect.TypeToken

// Gson type token for decoding a JSON array of untyped objects.
internal class ListMapTypeToken : TypeToken<List<Map<String, Any?>>>()
