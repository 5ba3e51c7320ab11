/*
 * Fetches finger modes for a category and holds them in Compose state for the UI. load stores the
 * category, then collects the repository's results, replacing the list on success and showing an
 * error on failure; reload repeats the last load without the cache.
 */
package com.caltebex.kinesiology.fingermodes

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewModelScope
import com.caltebex.kinesiology.cloudserv.FingerMode
import com.caltebex.kinesiology.common.BaseViewModel
import kotlinx.coroutines.launch

class FingerModesViewModel(
    private val repository: FingerModeRepository = FingerModeRepository()
) : BaseViewModel(), BaseViewModel.ReloadSupport {

    /**
     * Compose state, so composables reading items recompose when a new list is set.
     */
    private val itemsState = mutableStateOf<List<FingerMode>>(emptyList())
    val items: List<FingerMode>
        get() = itemsState.value

    /**
     * Null until load runs, so reload does nothing before then.
     */
    private var category: String? = null

    internal fun setItems(items: List<FingerMode>) {
        itemsState.value = items
    }

    fun load(category: String, loadCached: Boolean) {
        this.category = category

        viewModelScope.launch {
            // Each emitted result replaces the whole list, so later emissions overwrite earlier
            // ones.
            repository.fetchFingerModes(category, loadCached).collect { result ->
                result.fold(
                    onSuccess = { fingerModes ->
                        setItems(fingerModes)
                    },

                    onFailure = {
                        showError(it.localizedMessage)
                    }
                )
            }
        }
    }

    override fun reload() {
        category?.let { load(it, loadCached = false) }
    }
}
