package com.velnevo.video_analysis_tool.supabase

/** Outcome of loading a user's profile. */
sealed interface ProfileLoad {
    data class Loaded(val user: VisualEyesUser) : ProfileLoad
    /**
     * Unlike Failed, the lookup itself worked but found no profile.
     */
    data object NotFound : ProfileLoad
    data object Failed : ProfileLoad
}
