/*
 * Exposes finger-mode categories as Compose state for a screen, turning repository options into
 * items with small image URLs, and mirrors sync status pushed by the syncing object. load
 * registers the status handler and then starts collecting categories; onCleared removes the
 * handler, and startSyncing hands over the category names loaded so far.
 */
package com.caltebex.kinesiology.fingermodes

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.caltebex.kinesiology.cloudserv.ImageSize
import com.caltebex.kinesiology.common.BaseViewModel
import kotlinx.coroutines.launch

class FingerModeCategoriesViewModel(
    private val repository: FingerModeRepository = FingerModeRepository(),
    private val syncing: FingerModeSyncing = FingerModeSyncManager
) : BaseViewModel(), BaseViewModel.ReloadSupport {

    data class Item(
        val category: String,
        val imageUrl: String?
    )

    var syncStatus: FingerModesSyncStatus? by mutableStateOf(null)
        private set

    var items: List<Item> by mutableStateOf(emptyList())
        private set

    /**
     * Each call registers a status handler and starts another collection in viewModelScope.
     */
    fun load(loadCached: Boolean) {
        syncing.addStatusHandler { status ->
            syncStatus = status
        }
        refreshItems(loadCached)
    }

    override fun onCleared() {
        syncing.removeStatusHandler()
        super.onCleared()
    }

    private fun refreshItems(loadCached: Boolean) {
        viewModelScope.launch {
            repository.fetchFingerModeCategoryOptions(loadCached).collect { options ->
                options.onSuccess {
                    // Each emitted success replaces items as a whole; options without a name are
                    // dropped, so three options with one null name give two items.
                    items = it
                        .mapNotNull { fingerModeOption ->
                            fingerModeOption.name?.let { category ->
                                Item(
                                    category = category,
                                    imageUrl = fingerModeOption.image?.urlForSize(ImageSize.SMALL)
                                )
                            }
                        }
                }.onFailure {
                    // On failure items keep their previous value.
                    showError(it.localizedMessage)
                }
            }
        }
    }

    fun startSyncing() {
        // Before the first successful emission this passes an empty list.
        syncing.start(items.map { it.category })
    }

    override fun reload() {
        // Always fetches with loadCached set to false.
        refreshItems(false)
    }
}
