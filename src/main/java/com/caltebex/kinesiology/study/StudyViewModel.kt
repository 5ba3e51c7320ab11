/*
 * Holds the study screen's chosen category and its item list as Compose state, and fills that list
 * through load. load records the category, cancels any running fetch and launches a coroutine in
 * viewModelScope that collects a repository flow. Each emitted result either replaces the items or
 * shows its error, then clears the loading flag. Career and professional enrollments are fetched
 * by category, favorites by an empty category list filtered against the favorite ids store, and
 * purchases are kept only when their product type is a download.
 */
package com.caltebex.kinesiology.study

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewModelScope
import com.caltebex.kinesiology.cloudserv.EnrollmentCategory
import com.caltebex.kinesiology.cloudserv.ProductType
import com.caltebex.kinesiology.common.BaseViewModel
import com.caltebex.kinesiology.common.UserFavoriteEnrollmentIdsStore
import com.caltebex.kinesiology.common.UserSession
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class StudyViewModel(
    private val enrollmentRepository: EnrollmentRepository = EnrollmentRepository(),

    val favoriteEnrollmentIdsStore: UserFavoriteEnrollmentIdsStore = UserSession,

    private val purchasesRepository: PurchasesRepository = PurchasesRepository()
) : BaseViewModel(), BaseViewModel.ReloadSupport {

    enum class Category {
        CAREER,
        PROFESSIONAL,
        PURCHASE,
        FAVORITES;

        companion object {
            /**
             * Compares against each enum name ignoring case, so "favorites" gives FAVORITES; a
             * string matching no name gives null.
             */
            fun fromString(s: String) = values().firstOrNull { it.toString().equals(s, true) }
        }
    }

    sealed class Item {
        data class Enrollment(val id: Long, val title: String, val unit: com.caltebex.kinesiology.cloudserv.Unit) : Item()

        data class Purchase(val model: com.caltebex.kinesiology.cloudserv.Purchase) : Item()
    }

    private val categoryState = mutableStateOf(Category.CAREER)
    val category: Category get() = categoryState.value

    private val itemsState = mutableStateOf<List<Item>>(emptyList())
    val items: List<Item> get() = itemsState.value

    // The running fetch; a new load cancels it, so an earlier category's list cannot arrive later.
    private var loadJob: Job? = null

    private fun setCategory(category: Category) {
        categoryState.value = category
    }

    internal fun setItems(list: List<Item>) {
        itemsState.value = list
    }

    fun load(category: Category, loadCached: Boolean) {
        // The category is set before any fetch starts, so category and reload already report the
        // new choice while the old list is still shown.
        setCategory(category)
        loadJob?.cancel()
        when (category) {
            Category.CAREER ->
                loadEnrollments(EnrollmentCategory.CAREER, loadCached, false)

            Category.PROFESSIONAL ->
                loadEnrollments(EnrollmentCategory.PROFESSIONAL, loadCached, false)

            Category.PURCHASE ->
                loadPurchases(loadCached)

            Category.FAVORITES ->
                loadEnrollments(
                    null, loadCached, true
                )
        }
    }

    private fun loadEnrollments(
        category: EnrollmentCategory?,
        loadCached: Boolean,
        filterFavorites: Boolean
    ) {
        setLoading(true)
        // FAVORITES passes null here, so the repository gets an empty list and the favorites
        // filter below narrows what it returns.
        val categories = category?.let { listOf(it) } ?: emptyList()
        loadJob = viewModelScope.launch {
            enrollmentRepository.fetchEnrollments(categories, loadCached).collect { result ->
                val e = result.exceptionOrNull()
                // A failed result leaves the current items in place and only shows its message;
                // the loading flag is cleared after every emission, success or failure.
                if (e == null) {
                    val enrollments = result.getOrThrow().filter {
                        !filterFavorites || it.id in favoriteEnrollmentIdsStore.favoriteEnrollmentIds
                    }
                    setItems(enrollments.mapNotNull { enrollment ->
                        val id = enrollment.id ?: return@mapNotNull null
                        val unit = enrollment.unitEmbedded ?: return@mapNotNull null
                        Item.Enrollment(id, EnrollmentViewModel.titleWithCode(enrollment), unit)
                    })
                } else
                    showError(e.localizedMessage)
                setLoading(false)
            }
        }
    }

    private fun loadPurchases(loadCached: Boolean) {
        setLoading(true)
        loadJob = viewModelScope.launch {
            purchasesRepository.fetchPurchases(loadCached).collect { result ->
                val e = result.exceptionOrNull()
                if (e == null) {
                    val purchases = result.getOrThrow().filter {
                        // A null product type skips fromString and compares null with DOWNLOAD, so
                        // that purchase is filtered out.
                        it.productType?.let { type -> ProductType.fromString(type) } == ProductType.DOWNLOAD
                    }
                    setItems(purchases.map {
                        Item.Purchase(it)
                    })
                } else
                    showError(e.localizedMessage)
                setLoading(false)
            }
        }
    }

    override fun reload() {
        // Repeats the current category with loadCached set to false.
        load(category, false)
    }
}
