/*
 * Lets Gson parse a JSON array of objects into a list of string-keyed maps.
 */
package com.velnevo.video_analysis_tool.supabase

import com.google.gson.reflect.TypeToken

class CloudVideosTypeToken : TypeToken<List<Map<String, Any>>>()
