/*
 * Holds the state for a single article screen. load turns on loading and collects the repository's
 * flow on viewModelScope. For each result it either shows the error or turns the article into
 * Details, then turns loading off. Details starts empty and is replaced as a whole on each
 * success.
 */
package com.caltebex.kinesiology.explore

import android.util.Base64
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewModelScope
import com.caltebex.kinesiology.cloudserv.Article
import com.caltebex.kinesiology.cloudserv.ArticleKey
import com.caltebex.kinesiology.cloudserv.ImageSize
import com.caltebex.kinesiology.common.BaseViewModel
import java.nio.charset.Charset
import kotlinx.coroutines.launch

class ArticleViewModel(
    private val repository: ArticlesRepository = ArticlesRepository()
) : BaseViewModel() {

    internal fun setDetails(details: Details) {
        _details.value = details
    }
    private val _details : MutableState<Details> = mutableStateOf(Details())
    val details: Details get() = _details.value

    fun load(
        key: ArticleKey
    ) {
        setLoading(true)
        viewModelScope.launch {
            repository.viewArticle(key)
                .collect { res ->
                    res.exceptionOrNull()?.let {
                        showError(it.localizedMessage)
                    } ?: res.getOrThrow()?.let { setDetails(detailsFromArticle(it)) }
                    // Runs after every emitted result, success or failure. A success whose article
                    // is null leaves the previous Details in place.
                    setLoading(false)
                }
        }
    }

    /**
     * The title is kept only when bodySourceIsHTML is null or false. bodyHtml prefers the Base64
     * body decoded as UTF-8; when bodyHtmlB64 is null, bodyHtml equals body.
     */
    internal fun detailsFromArticle(article: Article) : Details = Details(
        title = if (article.bodySourceIsHTML != true) article.title else null,
        bodyHtml = article.bodyHtmlB64?.let {
            String(
                Base64.decode(it, Base64.DEFAULT),
                charset = Charset.forName("UTF-8")
            )
        } ?: article.body,
        body = article.body,
        imageSrc = article.image?.urlForSize(ImageSize.LARGE)
    )

    /**
     * Every field is nullable and defaults to null, so Details() is the empty starting state.
     */
    data class Details(
        val title: String? = null,
        val bodyHtml: String? = null,
        val body: String? = null,
        val imageSrc: String? = null
    )
}
