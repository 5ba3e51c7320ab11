/*
 * Declares suspending remote calls that list purchases, list a product's attachments and fetch one
 * attachment's download link, each returning a Result.
 */
package com.caltebex.kinesiology.cloudserv

interface PurchasesService {
    suspend fun listPurchases(page : ListResultPage = ListResultPage.All()) : Result<ListResult<Purchase>>

    suspend fun listProductAttachments(productId : Long) : Result<ListResult<ProductAttachment>>

    suspend fun requestProductAttachmentDownloadLink(attachmentId : Long) : Result<AttachmentDownloadLink>
}
