/*
 * Gson type token for decoding one JSON object into an untyped map.
 */
package com.velnevo.video_analysis_tool.supabase

import com.google.gson.reflect.TypeToken

internal class MapTypeToken : TypeToken<Map<String, Any?>>()
