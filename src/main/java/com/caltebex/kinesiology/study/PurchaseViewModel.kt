/*
 * Loads one purchase and exposes its product details and attachments as Compose state. Each
 * emission of the cached purchase flow becomes a fresh Details. When the purchase has a product
 * id, the product's attachment flow is then collected inside that emission, and loading ends after
 * each attachment result. Without a product id, loading ends at once.
 */
package com.caltebex.kinesiology.study

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.caltebex.kinesiology.attachments.Attachment
import com.caltebex.kinesiology.cloudserv.ProductType
import com.caltebex.kinesiology.common.BaseViewModel
import kotlinx.coroutines.launch

class PurchaseViewModel(
    private val repository: PurchasesRepository = PurchasesRepository(),
) : BaseViewModel() {
    data class Details(
        val productId: Long? = null,
        val productName: String = "",
        val productSummaryHtml: String? = null,
        val isSelfEnrollment: Boolean = false,
    )
    var details by mutableStateOf(Details())
        private set
    var productAttachments by mutableStateOf(emptyList<Attachment>())
        private set

    fun load(id: Long, loadCached: Boolean) {
        setLoading(true)
        viewModelScope.launch {
            repository.fetchCachedPurchase(id).collect { result ->
                result.exceptionOrNull()?.let { e ->
                    showError(e.localizedMessage)
                    setLoading(false)
                    // Skips only this failed emission; the outer collect keeps taking later ones.
                    return@collect
                }
                val purchase = result.getOrThrow()
                details = Details(
                    productId = purchase.productId,
                    productName = purchase.productName ?: "",
                    productSummaryHtml = htmlForProductSummary(purchase.productSummary),
                    isSelfEnrollment = purchase.productType?.let { ProductType.fromString(it) } == ProductType.SELF_ENROLLMENT,
                )
                val productId = purchase.productId
                if (productId != null) {
                    // This nested collect holds up later purchase emissions until the attachment
                    // flow completes.
                    repository.fetchProductAttachments(productId, loadCached).collect { result ->
                        result.exceptionOrNull()?.let { e ->
                            showError(e.localizedMessage)
                        } ?: run {
                            // On error this is skipped, so the previous list stays.
                            productAttachments = result.getOrThrow().map {
                                Attachment.Document(it, null, null)
                            }
                        }
                        // Runs after both success and error results.
                        setLoading(false)
                    }
                } else {
                    setLoading(false)
                }
            }
        }
    }
    private fun htmlForProductSummary(summary: String?): String? {
        // For example "a\nb" becomes "a<br>b", and null stays null.
        return summary?.replace("\n", "<br>")
    }
}
