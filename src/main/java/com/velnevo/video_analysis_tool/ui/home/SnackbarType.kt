package com.velnevo.video_analysis_tool.ui.home

/** Kind of a snackbar message; picks its colour and icon. */
enum class SnackbarType { SUCCESS, WARNING, ERROR, INFO }
