package com.velnevo.video_analysis_tool.ui.editor

/** Device-independent dp travel for one fine scrub frame. */
const val FINE_SCRUB_DP_PER_FRAME = 10.0
