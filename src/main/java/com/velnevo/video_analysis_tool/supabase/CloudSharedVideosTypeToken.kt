package com.velnevo.video_analysis_tool.supabase

import com.google.gson.reflect.TypeToken

// Type tokens for GSON parsing
class CloudSharedVideosTypeToken : TypeToken<List<Map<String, Any>>>()
