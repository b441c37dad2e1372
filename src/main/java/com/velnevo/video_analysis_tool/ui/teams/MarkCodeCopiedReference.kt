/*
 * Exposes the view model's markCodeCopied as a plain no-argument function object.
 */
package com.velnevo.video_analysis_tool.ui.teams

internal class MarkCodeCopiedReference(viewModel: CreateTeamViewModel) : () -> Unit by viewModel::markCodeCopied
