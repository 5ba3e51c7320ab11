/*
 * Turns the repository's node list into UI sections held in Compose state, and reload always
 * bypasses the cache. Each load sets the loading flag, then collects in the view model scope and
 * clears the flag on either outcome: success replaces the sections and failure goes to showError.
 */
package com.caltebex.kinesiology.explore

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewModelScope
import com.caltebex.kinesiology.common.BaseViewModel
import kotlinx.coroutines.launch

class ExploreViewModel(
    private val repository: ExploreRepository = ExploreRepository()
) : BaseViewModel(), BaseViewModel.ReloadSupport {

    /**
     * Replaced as a whole on each successful load and left unchanged on failure.
     */
    val sections: MutableState<List<ExploreItem.Section>> = mutableStateOf(emptyList())

    override fun reload() {
        // Forces a network fetch, and a successful result still refreshes the cache through the
        // repository.
        load(loadCached = false)
    }

    fun load(loadCached: Boolean) {
        isLoading = true
        viewModelScope.launch {
            // The repository flow emits exactly one result, so this collect ends after one pass.
            // Each node becomes one section, and image paths are resolved through the repository:
            // "img/a.png" becomes rootUrl + "/img/a.png".
            repository.listNodes(loadCached).collect { result ->
                result.fold(
                    onSuccess = { nodes ->
                        sections.value = nodes.map { node ->
                            ExploreItem.sectionFromExploreConfigNode(node) { path ->
                                repository.absoluteImagePath(path)
                            }
                        }
                        isLoading = false
                    },
                    onFailure = { error ->
                        showError(error.localizedMessage)
                        isLoading = false
                    }
                )
            }
        }
    }
}
