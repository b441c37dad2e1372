/*
 * Holds the state of a share sheet where the user picks athletes and shares one or more videos
 * with them. Loading sorts athletes into three groups (already shared, linked, not linked) inside
 * one ShareSheetUiState, held in a StateFlow that also stores the selection and the search query.
 * shareVideos reads the selected IDs from that same state, so the selection must be made before it
 * is called. It passes each video to ShareVideoService and updates progress as it goes. The
 * filtered getters apply the search query to a snapshot of the current state each time they are
 * called.
 */
package com.velnevo.video_analysis_tool.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Athlete
import com.velnevo.video_analysis_tool.database.Video
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel for managing video sharing operations
 * Follows MVVM architecture and reactive data flow
 */
class ShareViewModel : ViewModel() {
    
    /**
     * Built once per ViewModel from the application-wide repositories and database, and used only
     * by shareVideos.
     */
    private val shareVideoService = ShareVideoService(
        MyApplication.storageRepository,
        MyApplication.userRepository,
        MyApplication.db
    )
    
    /**
     * Only this class writes the mutable flow; the UI observes the read-only view exposed below.
     */
    private val _uiState = MutableStateFlow(ShareSheetUiState())
    val uiState: StateFlow<ShareSheetUiState> = _uiState.asStateFlow()
    
    /**
     * Load athletes categorized by their sharing status for the given videos
     */
    fun loadAthletesForVideos(videos: List<Video>) {
        // Runs in viewModelScope, so clearing the ViewModel cancels it. Any earlier error is
        // cleared before loading starts.
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            
            try {
                // With no videos there is nothing to compare against, so all three groups are
                // emptied without touching the database.
                if (videos.isEmpty()) {
                    _uiState.update { 
                        it.copy(
                            alreadyShared = emptyList(),
                            linkedAthletes = emptyList(),
                            notLinkedAthletes = emptyList(),
                            isLoading = false
                        )
                    }
                    return@launch
                }
                
                if (videos.size == 1) {
                    // Single video - let the storage repository categorize the athletes
                    val result = MyApplication.storageRepository.getSharedAthletes(videos.first())
                    // A key missing from the returned map becomes an empty list rather than null.
                    _uiState.update {
                        it.copy(
                            alreadyShared = result["sharedWith"] ?: emptyList(),
                            linkedAthletes = result["linkedAthletes"] ?: emptyList(),
                            notLinkedAthletes = result["notLinkedAthletes"] ?: emptyList(),
                            isLoading = false
                        )
                    }
                } else {
                    // Multiple videos - need to check each athlete against all videos
                    val allAthletes = MyApplication.db.athleteDao().getAll()
                    
                    val notLinked = mutableListOf<Athlete>()
                    val alreadyShared = mutableListOf<Athlete>()
                    val linked = mutableListOf<Athlete>()
                    
                    // Each athlete goes into exactly one group. The empty-userId branch comes
                    // first, so isSharedWithAllVideos is never asked about an athlete without a
                    // user ID.
                    for (athlete in allAthletes) {
                        when {
                            athlete.userId.isEmpty() -> {
                                notLinked.add(athlete)
                            }
                            isSharedWithAllVideos(athlete, videos) -> {
                                alreadyShared.add(athlete)
                            }
                            else -> {
                                linked.add(athlete)
                            }
                        }
                    }
                    
                    _uiState.update {
                        it.copy(
                            alreadyShared = alreadyShared,
                            linkedAthletes = linked,
                            notLinkedAthletes = notLinked,
                            isLoading = false
                        )
                    }
                }
            } catch (e: Exception) {
                // The error message is shown first, and then the fallback below tries to recover.
                e.printStackTrace()
                _uiState.update { 
                    it.copy(
                        isLoading = false,
                        errorMessage = "Failed to load athletes: ${com.velnevo.video_analysis_tool.utils.ErrorText.redact(e)}"
                    )
                }

                // Fallback to basic categorization
                try {
                    // If this succeeds, errorMessage is reset to null, so the user sees linked and
                    // not-linked groups with no already-shared group and no error. isLoading was
                    // already set to false by the update above.
                    val allAthletes = MyApplication.db.athleteDao().getAll()
                    val linked = allAthletes.filter { it.userId.isNotEmpty() }
                    val notLinked = allAthletes.filter { it.userId.isEmpty() }
                    
                    _uiState.update {
                        it.copy(
                            alreadyShared = emptyList(),
                            linkedAthletes = linked,
                            notLinkedAthletes = notLinked,
                            errorMessage = null
                        )
                    }
                } catch (e: Exception) {
                    // If the fallback also fails, the earlier error message stays in the state.
                    e.printStackTrace()
                }
            }
        }
    }
    
    /**
     * Check if an athlete is already shared with all videos in the list
     */
    private suspend fun isSharedWithAllVideos(athlete: Athlete, videos: List<Video>): Boolean {
        try {
            val athleteUserId = athlete.userId
            // all() stops at the first video that fails the check. A video with a null cloudId
            // returns false from the whole function at once. For example, with three videos where
            // the second has no cloudId, only the first is queried before false is returned.
            return videos.all { video ->
                val cloudId = video.cloudId ?: return false
                MyApplication.db.sharedVideoDao().getByVideoId(cloudId).any { it.sharedWithUserId == athleteUserId }
            }
        } catch (e: Exception) {
            // Any lookup failure counts as not shared, so that athlete lands in the linked group.
            e.printStackTrace()
            return false
        }
    }
    
    /**
     * Toggle athlete selection
     */
    fun toggleAthleteSelection(athleteId: String) {
        // Set minus and plus build a new set, so the same call alternately adds and removes an ID.
        _uiState.update { state ->
            val newSelection = if (state.selectedAthleteIds.contains(athleteId)) {
                state.selectedAthleteIds - athleteId
            } else {
                state.selectedAthleteIds + athleteId
            }
            state.copy(selectedAthleteIds = newSelection)
        }
    }
    
    /**
     * Clear all selected athletes
     */
    fun clearSelection() {
        _uiState.update { it.copy(selectedAthleteIds = emptySet()) }
    }
    
    /**
     * Share videos with selected athletes
     */
    suspend fun shareVideos(videos: List<Video>): Map<Int, ShareOutcome> {
        _uiState.update { 
            it.copy(
                isSharing = true,
                progress = 0f
            ) 
        }
        
        val results = mutableMapOf<Int, ShareOutcome>()
        // The selection is read once, so changes made while sharing is in progress are not used.
        val selectedIds = _uiState.value.selectedAthleteIds.toList()
        
        // Returns before any service call, and isSharing is reset so the UI does not stay busy.
        if (selectedIds.isEmpty()) {
            _uiState.update { it.copy(isSharing = false) }
            return emptyMap()
        }
        
        try {
            videos.forEachIndexed { index, video ->
                val outcome = shareVideoService.shareVideoWithAthletes(video, selectedIds)
                // Keyed by video.id, so two videos with the same id keep only the later outcome.
                results[video.id] = outcome
                
                // Progress is a percentage from 0 to 100. For example, with 4 videos, after the
                // second one (2 / 4) * 100 = 50.
                val progress = ((index + 1).toFloat() / videos.size) * 100f
                _uiState.update { it.copy(progress = progress) }
            }
            
            _uiState.update { 
                it.copy(
                    isSharing = false,
                    progress = 100f
                ) 
            }
        } catch (e: Exception) {
            // An exception skips the remaining videos, but the outcomes already collected are
            // still returned below.
            e.printStackTrace()
            _uiState.update { 
                it.copy(
                    isSharing = false,
                    progress = 0f,
                    errorMessage = "Sharing failed: ${com.velnevo.video_analysis_tool.utils.ErrorText.redact(e)}"
                )
            }
        }
        
        return results
    }
 
    
    /**
     * Clear any error messages
     */
    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }
    
    /**
     * Update search query
     */
    fun updateSearchQuery(query: String) {
        _uiState.update { it.copy(searchQuery = query) }
    }
    
    /**
     * Filter athletes based on search query
     */
    private fun filterAthletes(athletes: List<Athlete>, query: String): List<Athlete> {
        // A blank query, including only whitespace, returns the list unchanged.
        if (query.isBlank()) return athletes
        
        // An athlete matches if the query appears, ignoring case, in its name, sport or team.
        return athletes.filter { athlete ->
            athlete.name.contains(query, ignoreCase = true) ||
            athlete.sport.contains(query, ignoreCase = true) ||
            athlete.team.contains(query, ignoreCase = true)
        }
    }
    
    /**
     * Get filtered athletes based on current search query
     */
    fun getFilteredAlreadyShared(): List<Athlete> =
        filterAthletes(_uiState.value.alreadyShared, _uiState.value.searchQuery)

    /**
     * These getters are not reactive and must be called again after the state or the search query
     * changes.
     */
    fun getFilteredLinkedAthletes(): List<Athlete> =
        filterAthletes(_uiState.value.linkedAthletes, _uiState.value.searchQuery)

    fun getFilteredNotLinkedAthletes(): List<Athlete> =
        filterAthletes(_uiState.value.notLinkedAthletes, _uiState.value.searchQuery)
}
