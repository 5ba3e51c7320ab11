/*
 * Keeps the training screen's country list as Compose state, filled from all outlets grouped by
 * country.
 */
package com.caltebex.kinesiology.training

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.caltebex.kinesiology.cloudserv.Outlet
import com.caltebex.kinesiology.common.BaseViewModel
import kotlinx.coroutines.launch

class TrainingViewModel(
    private val repository: TrainingRepository = TrainingRepository(),
) : BaseViewModel() {
    var countries by mutableStateOf<List<Country>>(emptyList())
        private set

    /**
     * Passing an empty category list fetches under the outlets- key; each success replaces
     * countries, and each failure shows its localized message.
     */
    fun load(loadCached: Boolean) {
        setLoading(true)
        viewModelScope.launch {
            repository
                .fetchOutlets(emptyList(), loadCached)
                .collect { result ->
                    result.fold(
                        onSuccess = { outlets -> countries = mapCountries(outlets) },
                        onFailure = { error -> showError(error.localizedMessage) },
                    )
                    // Runs after every emitted result, success or failure, so the first emission
                    // ends loading.
                    setLoading(false)
                }
        }
    }

    /**
     * Outlets with a null country go under Other. Outlets sort by name within each group, and
     * groups sort by name, so countries Chile and null give Chile before Other.
     */
    private fun mapCountries(outlets: List<Outlet>): List<Country> {
        return outlets
            .groupBy { it.country ?: "Other" }
            .map { (country, groupOutlets) ->
                Country(country, groupOutlets.sortedBy { it.name })
            }
            .sortedBy { it.name }
    }

    data class Country(val name: String, val outlets: List<Outlet>)
}
