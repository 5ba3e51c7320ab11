/*
 * Loads articles for a category from the repository into Compose state, collecting each emitted
 * result, while reload repeats the last category's load with the cache bypassed.
 */
package com.caltebex.kinesiology.explore

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.caltebex.kinesiology.cloudserv.Article
import com.caltebex.kinesiology.common.BaseViewModel
import kotlinx.coroutines.launch

class ArticlesViewModel(private val repository: ArticlesRepository = ArticlesRepository()) : BaseViewModel(),
    BaseViewModel.ReloadSupport {
    var articles: List<Article> by mutableStateOf(listOf())
        private set
    /**
     * Set by load so reload can repeat it; loading with a null category leaves this null, and
     * reload then does nothing.
     */
    private var lastLoadedCategory: String? = null

    fun load(category: String?, loadCached: Boolean) {
        setLoading(true)

        lastLoadedCategory = category

        viewModelScope.launch {
            repository.listArticles(category, loadCached).collect { result ->
                val failure = result.exceptionOrNull()
                if (failure == null) {
                    articles = result.getOrThrow()
                } else {
                    showError(failure.localizedMessage)
                }
                // Runs after every emitted result, success or failure, so loading is cleared at
                // the first emission.
                setLoading(false)
            }
        }
    }


    override fun reload() {
        lastLoadedCategory?.let {
            load(it, false)
        }
    }
}
