package com.velnevo.video_analysis_tool.ui.compare

/**
 * Flow collector for day-change notifications.
 */
class RelabelOnDayChangeCollector<T>(private val model: CompareViewModel) : kotlinx.coroutines.flow.FlowCollector<Unit> {
    /**
     * The Unit value is ignored; each emission regroups both lists against the current day.
     */
    override suspend fun emit(value: Unit) {
        // Recompute grouped lists so the date headers are relabelled for the new day
        val s = model._uiState.value
        model._uiState.value = s.copy(
            groupedAvailableVideos = model.groupVideosByDate(s.availableVideos),
            groupedFilteredVideos = model.groupVideosByDate(s.filteredVideos)
        )
    }
}
