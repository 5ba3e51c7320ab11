/*
 * Suspend key-value store with a paired load and save for purchases and for product attachments.
 */
package com.caltebex.kinesiology.cloudserv

interface PurchasesCache {
    /**
     * The nullable result lets a miss differ from an empty list.
     */
    suspend fun loadPurchases(key: String): List<Purchase>?
    suspend fun savePurchases(key: String, value: List<Purchase>)

    suspend fun loadProductAttachments(key: String): List<ProductAttachment>?
    suspend fun saveProductAttachments(key: String, value: List<ProductAttachment>)
}
