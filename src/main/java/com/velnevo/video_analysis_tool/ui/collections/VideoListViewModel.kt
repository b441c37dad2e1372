/*
 * Holds the state behind a list of videos or of video collections, chosen once by the type string
 * passed to initialize. The video loaders observe the video and athlete tables, drop deleted rows,
 * attach athletes, sort into sections with the current sort option, and write both the sectioned
 * map and a flat list. The collection loaders read the tables once and build athlete or tag
 * CollectionItems. The init block combines search query, videos, collections, active filters and
 * sort option, and passes each combination to FilterStateCollector. The selection mode and
 * selected id set decide which videos the bulk share, download, send and delete actions receive.
 */
package com.velnevo.video_analysis_tool.ui.collections

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Athlete
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.ui.home.SearchSuggestion
import com.velnevo.video_analysis_tool.utils.ExportUtils
import com.velnevo.video_analysis_tool.utils.VideoSortOption
import com.velnevo.video_analysis_tool.utils.VideoSorting
import com.velnevo.video_analysis_tool.utils.VideoUtils
import com.velnevo.video_analysis_tool.utils.sortedIntoSections
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * ViewModel for managing the state and operations of the video list.
 *
 * This class manages the selection state of videos, shares videos and sends videos to athletes.
 */
class VideoListViewModel : ViewModel() {
    // Selection mode for multi-select in list
    internal val _isSelectionMode = MutableStateFlow(false)
    /**
     * A set of video ids, so a video can be selected only once. It is emptied when selection mode
     * is switched off and after sending to athletes finishes.
     */
    internal val _selectedVideos = MutableStateFlow<Set<Int>>(emptySet())

    /**
     * Makes one shareVideo call per video and athlete pair, one after another. For example, 2
     * videos and 3 athletes give 6 calls. The selection is cleared only after every call returns,
     * so an exception from one of them leaves the selection and selection mode as they were.
     */
    private suspend fun sendVideosToAthletesTask(videos: List<Video>, athletes: List<Athlete>) {
        videos.forEach { video ->
            athletes.forEach { athlete ->
                MyApplication.storageRepository.shareVideo(video, setOf(athlete))
            }
        }

        _selectedVideos.value = emptySet()
        _isSelectionMode.value = false
    }

    /**
     * Splits the videos by whether a local file exists for them. Missing files are downloaded
     * first, and the share sheet gets every path only once all of them are local.
     */
    private suspend fun shareVideosTask(videos: List<Video>, context: Context) {
        val notDownloadedVideos = videos.filter { video -> !VideoUtils.videoFileExists(context, video) }
        val downloadedVideos = videos.filter { video -> VideoUtils.videoFileExists(context, video) }.toMutableList()

        // This always equals videos.size. For example, with 3 videos of which 1 is local, the list
        // starts at 1, each finished download adds one, and sharing happens when the list reaches
        // 3.
        val goalVideoQuantity = notDownloadedVideos.size + downloadedVideos.size

        for (video in notDownloadedVideos) {
            // The callback can run many times with rising progress values. Only a value of 100 or
            // more counts the video as downloaded.
            MyApplication.storageRepository.downloadVideo(video, context) { progress ->
                if (progress >= 100F) {
                    viewModelScope.launch {
                        // Takes the path stored in the database for this id, and keeps the current
                        // path when no row is found or its path is null.
                        video.videoPath = MyApplication.db.videoDao().findById(video.id)?.videoPath ?: video.videoPath

                        downloadedVideos.add(video)
                        // Share once every missing video has been downloaded
                        if (downloadedVideos.size == goalVideoQuantity) {
                            ExportUtils.shareVideo(context,
                                downloadedVideos.map { it.videoPath }
                            )
                        }
                    }
                }
            }
        }

        // When every file is already local, no download callback will ever run, so sharing has to
        // start here. An empty input list shares nothing in either branch.
        if (downloadedVideos.isNotEmpty()  && notDownloadedVideos.isEmpty()) {
            ExportUtils.shareVideo(context,
                downloadedVideos.map { it.videoPath }
            )
        }
    }

    /**
     * Set by the first initialize call, so later calls, such as after a configuration change, do
     * not start a second loader.
     */
    private var isInitialized = false
    internal val _videos = MutableStateFlow<Map<String, List<Video>>>(emptyMap())
    val videos: StateFlow<Map<String, List<Video>>> = _videos
    private val _collections = MutableStateFlow<List<CollectionItem>>(emptyList())
    val collections: StateFlow<List<CollectionItem>> = _collections

    // Search query state for the search bar
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery

    fun setSortOption(option: VideoSortOption) {
        _sortOption.value = option
    }

    fun updateSearchQuery(query: String) {
        _searchQuery.value = query
    }

    fun clearSearch() {
        _searchQuery.value = ""
    }

    // Filtered data for UI
    internal val _filteredVideos = MutableStateFlow<Map<String, List<Video>>>(emptyMap())
    val filteredVideos: StateFlow<Map<String, List<Video>>> = _filteredVideos
    internal val _filteredCollections = MutableStateFlow<List<CollectionItem>>(emptyList())
    val filteredCollections: StateFlow<List<CollectionItem>> = _filteredCollections

    // Search suggestions
    internal val _searchSuggestions = MutableStateFlow<List<SearchSuggestion>>(emptyList())
    val searchSuggestions: StateFlow<List<SearchSuggestion>> = _searchSuggestions

    // Active filters (search suggestions converted to chips)
    private val _activeFilters = MutableStateFlow<List<SearchSuggestion>>(emptyList())
    val activeFilters: StateFlow<List<SearchSuggestion>> = _activeFilters
    val isSelectionMode: StateFlow<Boolean> = _isSelectionMode
    val selectedVideos: StateFlow<Set<Int>> = _selectedVideos
    internal val _allVideosFlat = MutableStateFlow<List<Video>>(emptyList())
    val allVideosFlat: StateFlow<List<Video>> = _allVideosFlat
    // Track download progress per video id
    internal val _downloadProgress = MutableStateFlow<Map<Int, DownloadState>>(emptyMap())
    val downloadProgress: StateFlow<Map<Int, DownloadState>> = _downloadProgress

    /**
     * Only the athlete and tag types use id. An unrecognised type loads nothing but still sets
     * isInitialized, so no later call can load anything either.
     */
    fun initialize(type: String, id: String, title: String) {
        if (!isInitialized) {
            isInitialized = true
            when (type) {
                "videos" -> loadAllVideos()
                "athlete" -> loadAthleteVideos(id)
                "tag" -> loadTagVideos(id)
                "tags" -> loadAllTags()
                "athletes" -> loadAllAthletes()
            }
        }
    }

    /**
     * The loaders read this flow when they build their sectioned lists. It is also one of the five
     * inputs to the filter combine in init.
     */
    private val _sortOption = MutableStateFlow<VideoSortOption>(VideoSorting.default)
    val sortOption: StateFlow<VideoSortOption> = _sortOption

    init {
        // Combine searching, videos, collections, active filters and sort options
        // and reapply filtering whenever any of them changes.
        viewModelScope.launch {
            // Each source is a StateFlow with an initial value, so filtering runs once right away
            // and again on every change to any of the five.
            combine(
                _searchQuery,
                _videos,
                _collections,
                _activeFilters,
                _sortOption,
                FilterStateCombiner()
            ).collect(FilterStateCollector(this@VideoListViewModel))
        }
    }

    /**
     * Filters count as duplicates when both name and type match. The query text is cleared in both
     * branches, so picking a suggestion always empties the search bar.
     */
    fun addFilter(suggestion: SearchSuggestion) {
        val current = _activeFilters.value
        if (current.any { it.name == suggestion.name && it.type == suggestion.type }) {
            // Already added
            _searchQuery.value = ""
            return
        }
        _activeFilters.value = current + suggestion
        _searchQuery.value = "" // Clear text after adding chip
    }

    /**
     * Removes every entry matching both name and type, and keeps the remaining filters in their
     * order.
     */
    fun removeFilter(suggestion: SearchSuggestion) {
        _activeFilters.value = _activeFilters.value.filter {
            !(it.name == suggestion.name && it.type == suggestion.type)
        }
    }

    /**
     * Switching selection mode off drops the selection. Switching it on keeps the current set,
     * which is empty after any earlier switch off.
     */
    fun toggleSelectionMode() {
        _isSelectionMode.value = !_isSelectionMode.value
        if (!_isSelectionMode.value) {
            _selectedVideos.value = emptySet()
        }
    }

    fun toggleVideoSelection(videoId: Int) {
        val current = _selectedVideos.value
        _selectedVideos.value = if (current.contains(videoId)) {
            current - videoId
        } else {
            current + videoId
        }
    }

    fun selectAllVideos() {
        // Selects the videos the list shows: the filter collector writes the filtered list last.
        _selectedVideos.value = _allVideosFlat.value.map { it.id }.toSet()
    }

    fun deselectAllVideos() {
        _selectedVideos.value = emptySet()
    }

    fun getSelectedVideoCount(): Int = _selectedVideos.value.size

    /**
     * Returns the selected videos in the flat list's order. An id that is not in the flat list,
     * for example one hidden by a filter, yields no video.
     */
    fun getSelectedVideos(): List<Video> {
        val selectedIds = _selectedVideos.value
        return _allVideosFlat.value.filter { selectedIds.contains(it.id) }
    }

    /**
     * Takes the selected videos before launching, so the deletion runs on the selection as it
     * stood when the call was made.
     */
    fun deleteSelectedVideos(context: Context, onError: (String) -> Unit) {
        val videosToDelete = getSelectedVideos()
        viewModelScope.launch {
            DeleteSelectedVideos(videosToDelete, context, this@VideoListViewModel, onError)()
        }
    }

    fun shareVideos(context: Context, videos: List<Video>) {
        viewModelScope.launch {
            shareVideosTask(videos, context)
        }
    }

    fun downloadVideos(context: Context, videos: List<Video>) {
        viewModelScope.launch {
            runDownloadVideos(videos, context)
        }
    }

    /**
     * Returns early when the file already exists or this id is already downloading, so repeated
     * taps cannot start a second download.
     */
    fun downloadSingleVideo(context: Context, video: Video) {
        viewModelScope.launch {
            val progress = _downloadProgress.value[video.id]
            if (VideoUtils.videoFileExists(context, video) || (progress?.isDownloading == true)) {
                return@launch
            }
            // Builds a new map instead of changing the old one. StateFlow only emits a value that
            // is not equal to the current one, so changing the map in place would not notify
            // collectors.
            _downloadProgress.value = _downloadProgress.value + (video.id to DownloadState(isDownloading = true, progress = 0f))
            val storageRepository = MyApplication.storageRepository
            storageRepository.downloadVideo(video, context, callback = { prog ->
                _downloadProgress.value = _downloadProgress.value + (video.id to DownloadState(isDownloading = true, progress = prog))
                if (prog >= 100f) {
                    // At 100 percent, the cleanup for this video is run in its own coroutine,
                    // started from inside the download callback.
                    viewModelScope.launch { DownloadProgressCleanup(this@VideoListViewModel, video)() }
                }
            })
        }
    }

    fun sendVideosToAthletes(context: Context, videos: List<Video>, athletes: List<Athlete>) {
        viewModelScope.launch {
            sendVideosToAthletesTask(videos, athletes)
        }
    }

    /**
     * Exports each video's current path, one call per video, in list order.
     */
    internal fun exportVideos(context: Context, videos: List<Video>) {
        videos.forEach { video ->
            ExportUtils.exportVideo(context, video.videoPath)
        }
    }

    /**
     * Reruns whenever either the video table or the athlete table emits.
     */
    private fun loadAllVideos() {
        viewModelScope.launch {
            val flow = combine(
                MyApplication.db.videoDao().observeAllVideos(),
                MyApplication.db.athleteDao().getData()
            ) { videos, athletes ->
                videos.filter { !it.deleted }.withAthletes(athletes)
            }.sortedIntoSections(_sortOption)

            flow.collect { sectionsMap ->
                _videos.value = sectionsMap
                // The flat list keeps the section order of the map. selectAllVideos and
                // getSelectedVideos read from it.
                _allVideosFlat.value = sectionsMap.values.flatten()
            }
        }
    }

    private fun loadAthleteVideos(athleteId: String) {
        viewModelScope.launch {
            val flow = combine(
                MyApplication.db.videoDao().observeAllVideos(),
                MyApplication.db.athleteDao().getData()
            ) { videos, athletes ->
                // The id is the athlete's cloud uuid, or its local id when it has none
                val athlete = athletes.find { (it.cloudUuid ?: it.id.toString()) == athleteId }
                // When no athlete matches the id, every video is filtered out and the list is
                // empty. A video matches either by its local athleteId or by the athlete's cloud
                // uuid in cloudAthleteIds.
                videos.filter { video ->
                    !video.deleted && athlete != null &&
                        (video.athleteId == athlete.id || video.cloudAthleteIds.contains(athlete.cloudUuid ?: ""))
                }.withAthletes(athletes)
            }.sortedIntoSections(_sortOption)

            flow.collect { sectionsMap ->
                _videos.value = sectionsMap
                _allVideosFlat.value = sectionsMap.values.flatten()
            }
        }
    }

    private fun loadTagVideos(tagName: String) {
        viewModelScope.launch {
            val flow = combine(
                MyApplication.db.videoDao().observeAllVideos(),
                MyApplication.db.athleteDao().getData()
            ) { videos, athletes ->
                videos.filter { !it.deleted && it.tags.contains(tagName) }.withAthletes(athletes)
            }.sortedIntoSections(_sortOption)

            flow.collect { sectionsMap ->
                _videos.value = sectionsMap
                _allVideosFlat.value = sectionsMap.values.flatten()
            }
        }
    }

    /** Attaches to each video the first athlete among its cloud athletes; search and chips match its name. */
    private fun List<Video>.withAthletes(athletes: List<Athlete>): List<Video> = onEach { video ->
        video.athleteObj = athletes.firstOrNull { video.cloudAthleteIds.contains(it.cloudUuid) }
    }

    /**
     * Builds one collection per athlete that has at least one non-deleted video, and sorts the
     * collections by video count, highest first.
     */
    private fun loadAllAthletes() {
        viewModelScope.launch {
            // One-time load, not observed
            val athletes = MyApplication.db.athleteDao().getAll()
            val videos = MyApplication.db.videoDao().getAll().filter { !it.deleted }
            // The collection id uses the same rule, cloud uuid or else the local id, as the lookup
            // in loadAthleteVideos, so that lookup can find the athlete from this id.
            val collections = athletes.mapNotNull { athlete ->
                val athleteVideos = videos.filter { it.athleteId == athlete.id || it.cloudAthleteIds.contains(athlete.cloudUuid ?: "") }
                    .sortedByDescending { it.id }

                // The thumbnail comes from the video with the highest id, because of the
                // descending sort. An athlete with no videos yields null and is dropped by
                // mapNotNull.
                if (athleteVideos.isNotEmpty()) {
                    CollectionItem(
                        id = athlete.cloudUuid ?: athlete.id.toString(),
                        title = athlete.name,
                        thumbnailPath = athleteVideos.firstOrNull()?.thumbnailPath ?: "",
                        count = athleteVideos.size
                    )
                } else null
            }.sortedByDescending { it.count }

            // Written once. Later database changes do not show up until a new ViewModel loads
            // again.
            _collections.value = collections
        }
    }

    private fun loadAllTags() {
        viewModelScope.launch {
            // One-time load, not observed
            val tags = MyApplication.db.tagDao().getAll()
            val videos = MyApplication.db.videoDao().getAll().filter { !it.deleted }
            // A video with several tags is counted in each of its tag collections, and a tag with
            // no videos is left out.
            val collections = tags.mapNotNull { tag ->
                val tagVideos = videos.filter { video ->
                    video.tags.contains(tag.name)
                }.sortedByDescending { it.id }

                if (tagVideos.isNotEmpty()) {
                    CollectionItem(
                        id = tag.name,
                        title = tag.name,
                        thumbnailPath = tagVideos.firstOrNull()?.thumbnailPath ?: "",
                        count = tagVideos.size
                    )
                } else null
            }.sortedByDescending { it.count }

            // Written once, the same as the athlete collections.
            _collections.value = collections
        }
    }
}
