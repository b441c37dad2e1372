/*
 * Keeps the local database's athlete list in a state flow and derives the visible list and the
 * search suggestions by combining it with the search text and the active filters. Dialog and toast
 * flags are exposed as read-only state flows; the UI shows them and then clears each one through
 * its hide method. Most writes go through an AthleteService that is built fresh for each call, and
 * connection requests go through AccountLinkRepository. A polling loop, which the UI has to start,
 * checks every 30 seconds whether pending athletes' link requests have been accepted; onCleared
 * stops it.
 */
package com.velnevo.video_analysis_tool.ui.athletes

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Athlete
import com.velnevo.video_analysis_tool.services.AccountLinkService
import com.velnevo.video_analysis_tool.services.AthleteService
import com.velnevo.video_analysis_tool.services.CloudAthleteService
import com.velnevo.video_analysis_tool.supabase.AccountLinkRepository
import com.velnevo.video_analysis_tool.supabase.CloudAthleteRepository
import com.velnevo.video_analysis_tool.supabase.ConnectionRequestResult
import com.velnevo.video_analysis_tool.ui.home.SearchSuggestion
import com.velnevo.video_analysis_tool.ui.home.SuggestionType
import java.util.Date
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AthletesViewModel : ViewModel() {
    /**
     * Holds the latest emission of the DAO flow collected in loadAthletes and stays empty until
     * the first emission; both athletes and checkPendingRequests read from it.
     */
    private val _allAthletes = MutableStateFlow<List<Athlete>>(emptyList())
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery
    
    /**
     * Written as a side effect inside the combine block of athletes, so it only updates while
     * athletes has a collector (plus the 5 second grace period).
     */
    private val _searchSuggestions = MutableStateFlow<List<SearchSuggestion>>(emptyList())
    val searchSuggestions: StateFlow<List<SearchSuggestion>> = _searchSuggestions

    // Active filters as SearchSuggestion
    private val _activeFilters = MutableStateFlow<List<SearchSuggestion>>(emptyList())
    val activeFilters: StateFlow<List<SearchSuggestion>> = _activeFilters
    
    // Pending connection requests
    private val _pendingRequests = MutableStateFlow<List<Athlete>>(emptyList())
    val pendingRequests: StateFlow<List<Athlete>> = _pendingRequests
    
    private val _showConnectDialog = MutableStateFlow(false)
    val showConnectDialog: StateFlow<Boolean> = _showConnectDialog
    
    private val _connectionDialogState = MutableStateFlow(ConnectionDialogState())
    val connectionDialogState: StateFlow<ConnectionDialogState> = _connectionDialogState
    
    private val _showRequestSentDialog = MutableStateFlow(false)
    val showRequestSentDialog: StateFlow<Boolean> = _showRequestSentDialog
    
    private val _requestSentRecipientName = MutableStateFlow("")
    val requestSentRecipientName: StateFlow<String> = _requestSentRecipientName
    
    // Success toast state
    private val _showSuccessToast = MutableStateFlow(false)
    val showSuccessToast: StateFlow<Boolean> = _showSuccessToast
    
    // Expose the success toast message for proper display
    private val _successToastMessage = MutableStateFlow("")
    val successToastMessage: StateFlow<String> = _successToastMessage

    // Error toast state
    private val _showErrorToast = MutableStateFlow(false)
    val showErrorToast: StateFlow<Boolean> = _showErrorToast

    private val _errorToastMessage = MutableStateFlow("")
    val errorToastMessage: StateFlow<String> = _errorToastMessage

    // Filtered and searched athlete list, based on activeFilters (by type) and searchQuery text
    val athletes: StateFlow<List<Athlete>> = combine(_allAthletes, _searchQuery, _activeFilters) { allAthletes, query, filters ->
        var filtered = allAthletes

        // Apply each filter by type
        val athleteFilters = filters.filter { it.type == SuggestionType.ATHLETE }.map { it.name }
        val sportFilters = filters.filter { it.type == SuggestionType.SPORT }.map { it.name }
        val teamFilters = filters.filter { it.type == SuggestionType.TEAM }.map { it.name }

        // An empty filter list for a type means that type does not restrict the list.
        if (athleteFilters.isNotEmpty()) {
            filtered = filtered.filter { athlete -> athlete.name in athleteFilters }
        }
        if (sportFilters.isNotEmpty()) {
            filtered = filtered.filter { athlete -> athlete.sport in sportFilters }
        }
        if (teamFilters.isNotEmpty()) {
            filtered = filtered.filter { athlete -> athlete.team in teamFilters }
        }

        // Suggestions based on the filtered list, excluding the exact active filters
        val activeSet = filters.map { it.name to it.type }.toSet()
        val athleteNames = filtered.map { it.name }.distinct()
        val sports = filtered.map { it.sport }.filter { it.isNotBlank() }.distinct()
        val teams = filtered.map { it.team }.filter { it.isNotBlank() }.distinct()
        // Counts come from the filter-narrowed list before the text query is applied. For example,
        // if three athletes remain and two row, the suggestion is ("Rowing", SPORT, 2), and it
        // does not drop as the user types.
        val allSuggestions = buildList {
            athleteNames.forEach { name -> add(SearchSuggestion(name, SuggestionType.ATHLETE, filtered.count { it.name == name })) }
            sports.forEach { sport -> add(SearchSuggestion(sport, SuggestionType.SPORT, filtered.count { it.sport == sport })) }
            teams.forEach { team -> add(SearchSuggestion(team, SuggestionType.TEAM, filtered.count { it.team == team })) }
        }.filter { (it.name to it.type) !in activeSet }
        // A blank query gives no suggestions, and suggestions match on a case-insensitive
        // substring of their name only.
        _searchSuggestions.value = if (query.isBlank()) emptyList() else allSuggestions.filter {
            it.name.contains(query, ignoreCase = true)
        }

        // Then apply the current text query
        if (query.isNotBlank()) {
            filtered = filtered.filter {
                it.name.contains(query, ignoreCase = true) ||
                it.sport.contains(query, ignoreCase = true) ||
                it.team.contains(query, ignoreCase = true)
            }
        }
        // sortedBy uses String comparison, which is case-sensitive, so names starting in lowercase
        // sort after all uppercase ones.
        filtered.sortedBy { it.name }
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = emptyList()
    )
    
    init {
        loadAthletes()
    }
    
    private fun loadAthletes() {
        // This collect does not return while the DAO flow keeps emitting. It runs until
        // viewModelScope is cancelled.
        viewModelScope.launch {
            MyApplication.db.athleteDao().getData()
                .collect { list ->
                    _allAthletes.value = list
                }
        }
    }
    
    fun updateSearchQuery(query: String) {
        _searchQuery.value = query
    }

    // Add/remove filter as a SearchSuggestion (dedupe by name+type)
    fun addFilter(suggestion: SearchSuggestion) {
        val current = _activeFilters.value
        if (current.none { it.name == suggestion.name && it.type == suggestion.type }) {
            _activeFilters.value = current + suggestion
        }
        _searchQuery.value = "" // Reset text query on filter add
    }

    /**
     * Matches by name and type rather than by instance; removing a filter that is not active
     * changes nothing.
     */
    fun removeFilter(suggestion: SearchSuggestion) {
        _activeFilters.value = _activeFilters.value.filterNot { it.name == suggestion.name && it.type == suggestion.type }
    }
    
    /**
     * The dialog state is reset on both show and hide, so a reopened dialog does not show the
     * previous attempt's message.
     */
    fun showConnectDialog() {
        _showConnectDialog.value = true
        _connectionDialogState.value = ConnectionDialogState()
    }
    
    fun hideConnectDialog() {
        _showConnectDialog.value = false
        _connectionDialogState.value = ConnectionDialogState()
    }
    
    fun showRequestSentDialog(recipientName: String) {
        _requestSentRecipientName.value = recipientName
        _showRequestSentDialog.value = true
    }
    
    fun hideRequestSentDialog() {
        _showRequestSentDialog.value = false
        _requestSentRecipientName.value = ""
    }
    
    fun hideSuccessToast() {
        _showSuccessToast.value = false
        _successToastMessage.value = ""
    }

    private fun showError(message: String) {
        _errorToastMessage.value = message
        _showErrorToast.value = true
    }

    fun hideErrorToast() {
        _showErrorToast.value = false
        _errorToastMessage.value = ""
    }
    
    /**
     * Sets a loading state, then maps the result. Only Success closes the connect dialog and opens
     * the request-sent dialog. AlreadyConnected and Error leave the dialog open with a message,
     * and any thrown exception shows a generic message.
     */
    fun sendConnectionRequest(connectionCode: String) {
        viewModelScope.launch {
            try {
                // Show loading state
                _connectionDialogState.value = ConnectionDialogState(
                    true,
                    null,
                    false,
                    false
                )
                
                // Send the request through AccountLinkRepository
                val accountLinkRepository = AccountLinkRepository()
                // A new repository is created for every request.
                val result = accountLinkRepository.requestConnectionWithCode(connectionCode)
                
                when (result) {
                    is ConnectionRequestResult.Success -> {
                        // Set success state
                        _connectionDialogState.value = ConnectionDialogState(
                            false,
                            "Connection request sent to ${result.receiverName}",
                            false,
                            true
                        )
                        
                        // Auto-close the connection dialog and show success
                        _showConnectDialog.value = false
                        // The connect dialog is hidden before the request-sent dialog is raised,
                        // so the two are not shown together.
                        showRequestSentDialog(result.receiverName)
                    }
                    
                    is ConnectionRequestResult.AlreadyConnected -> {
                        _connectionDialogState.value = ConnectionDialogState(
                            false,
                            "You are already connected with ${result.receiverName}",
                            true,
                            false
                        )
                    }
                    
                    is ConnectionRequestResult.Error -> {
                        _connectionDialogState.value = ConnectionDialogState(
                            false,
                            result.message,
                            true,
                            false
                        )
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Show error state
                _connectionDialogState.value = ConnectionDialogState(
                    false,
                    "Failed to send connection request. Please try again.",
                    true,
                    false
                )
            }
        }
    }
    
    /**
     * Runs in MyApplication.appScope rather than viewModelScope, so the create keeps going if this
     * view model is cleared first; the toast flags are still set on this instance.
     */
    fun createAthleteWithoutVideoSharing(name: String, sport: String, team: String = "") {
        val scope = MyApplication.appScope
        scope.launch {
            try {
                val athlete = Athlete(0, name, sport, team, "", "", null, "", Date())
                val athleteService = AthleteService(CloudAthleteService(CloudAthleteRepository()), AccountLinkRepository())
                athleteService.createAthlete(athlete)
                _successToastMessage.value = "Athlete $name has been added."
                _showSuccessToast.value = true
            } catch (e: Exception) {
                e.printStackTrace()
                showError("Could not add $name. Please try again.")
            }
        }
    }

    /**
     * Must be called from a coroutine, and returns whatever the DAO returns for the id, without
     * handling.
     */
    suspend fun getAthleteById(athleteId: Int): Athlete {
        return MyApplication.db.athleteDao().getById(athleteId)
    }
    
    /**
     * Loads the stored row and overwrites only name, sport and team on it, so every other field is
     * passed to updateAthlete unchanged.
     */
    fun updateAthleteDetails(athleteId: Int, name: String, sport: String, team: String) {
        viewModelScope.launch {
            try {
                val athlete = MyApplication.db.athleteDao().getById(athleteId)
                athlete.name = name
                athlete.sport = sport
                athlete.team = team

                // Create athlete service
                val athleteService = AthleteService(CloudAthleteService(CloudAthleteRepository()), AccountLinkRepository())
                athleteService.updateAthlete(athlete)
                _successToastMessage.value = "Athlete $name has been updated."
                _showSuccessToast.value = true
            } catch (e: Exception) {
                e.printStackTrace()
                showError("Could not update $name. Please try again.")
            }
        }
    }
    
    /**
     * Nothing is caught here and no toast is set, unlike the other write methods. Team and the
     * other text fields start empty.
     */
    fun addAthlete(name: String, sport: String) {
        viewModelScope.launch {
            // This writes straight to the local DAO, without going through AthleteService.
            MyApplication.db.athleteDao().insert(Athlete(0, name, sport, "", "", "", null, "", Date()))
        }
    }
    
    /**
     * Looks up the link request by the athlete's link code. If none is found it returns silently,
     * with no toast or error. Otherwise the requester's id becomes the athlete's userId before the
     * update is saved.
     */
    fun acceptConnectionRequest(athlete: Athlete) {
        viewModelScope.launch {
            try {
                val accountLinkService = AccountLinkService(AccountLinkRepository())

                // Look up the link request for the athlete's link code
                val linkedRequest = accountLinkService.getLinkRequest(athlete.linkCode)

                // A null result ends the coroutine before userId is changed, so the athlete stays
                // as it was.
                if (linkedRequest == null) {
                    // If the link request is not found, we cannot accept it
                    return@launch
                }

                // Update the athlete to reflect that the connection has been accepted
                athlete.userId = linkedRequest.requesterId

                val athleteService = AthleteService(CloudAthleteService(CloudAthleteRepository()), AccountLinkRepository())

                athleteService.updateAthlete(athlete)

                _successToastMessage.value = "Connection with ${athlete.name} has been accepted."
                _showSuccessToast.value = true
            } catch (e: Exception) {
                e.printStackTrace()
                showError("Could not accept the request from ${athlete.name}.")
            }
        }
    }
    
    /**
     * Deletes the pending athlete entry through the same service call as removeAthlete; only the
     * messages differ.
     */
    fun declineConnectionRequest(athlete: Athlete) {
        viewModelScope.launch {
            try {
                // Remove the pending athlete entry
                val athleteService = AthleteService(CloudAthleteService(CloudAthleteRepository()), AccountLinkRepository())
                athleteService.deleteAthlete(athlete)
                _successToastMessage.value = "Connection request from ${athlete.name} has been declined."
                _showSuccessToast.value = true
            } catch (e: Exception) {
                e.printStackTrace()
                showError("Could not decline the request from ${athlete.name}.")
            }
        }
    }
    
    fun removeAthlete(athlete: Athlete) {
        viewModelScope.launch {
            try {
                val athleteService = AthleteService(CloudAthleteService(CloudAthleteRepository()), AccountLinkRepository())
                athleteService.deleteAthlete(athlete)
                _successToastMessage.value = "Athlete ${athlete.name} has been deleted."
                _showSuccessToast.value = true
            } catch (e: Exception) {
                e.printStackTrace()
                showError("Could not delete ${athlete.name}. Please try again.")
            }
        }
    }
    
    /**
     * Holds the single polling loop. Starting polling cancels any earlier job, so at most one loop
     * runs.
     */
    private var pollingJob: Job? = null
    
    fun startPendingRequestPolling() {
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch {
            // Check for pending requests immediately when polling starts
            checkPendingRequests()
            
            // The loop only ends through cancellation; delay is where the cancel takes effect.
            while (true) {
                // Each check is followed by a 30 second pause, so checks run about every 30
                // seconds plus the time the checks themselves take.
                delay(30000) // 30 seconds
                checkPendingRequests()
            }
        }
    }
    
    fun stopPendingRequestPolling() {
        pollingJob?.cancel()
        pollingJob = null
    }
    
    /**
     * An athlete counts as pending when it has a non-blank link code and an empty userId. The test
     * uses the current snapshot of _allAthletes, so a check right after init can see an empty list
     * and find nothing.
     */
    private suspend fun checkPendingRequests() {
        try {
            val pendingAthletes = _allAthletes.value.filter {
                it.linkCode.isNotBlank() && it.userId.isEmpty()
            }
            
            // Published before the per-athlete network checks, so an athlete accepted during this
            // round stays in pendingRequests until a later check recomputes it.
            _pendingRequests.value = pendingAthletes
            
            // Check the link request of each pending athlete
            for (athlete in pendingAthletes) {
                // Each athlete has its own try, so one failing lookup does not stop the others
                // from being checked.
                try {
                    val accountLinkService = AccountLinkService(AccountLinkRepository())

                    // Check if the athlete has a pending link request
                    val linkRequest = accountLinkService.getLinkRequest(athlete.linkCode)
                    
                    // Acceptance here means a non-null, non-empty linkedId, and that value becomes
                    // the userId. acceptConnectionRequest uses requesterId instead.
                    if (linkRequest?.linkedId != null && linkRequest.linkedId!!.isNotEmpty()) {
                        // The connection request has been accepted

                        // update userId with the linked id
                        athlete.userId = linkRequest.linkedId!!

                        // update the cloud repository
                        val athleteService = AthleteService(CloudAthleteService(CloudAthleteRepository()), AccountLinkRepository())
                        athleteService.updateAthlete(athlete)

                        // Show success message
                        _successToastMessage.value = "${athlete.name} has accepted your connection request!"
                        _showSuccessToast.value = true
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    override fun onCleared() {
        super.onCleared()
        // Cancels the polling loop and clears its reference when the view model is destroyed.
        stopPendingRequestPolling()
    }
}
