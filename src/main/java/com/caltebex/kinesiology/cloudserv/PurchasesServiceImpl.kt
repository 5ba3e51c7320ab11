/*
 * Fetches the purchase list, a product's attachments and an attachment download link over one
 * shared Ktor client. Each call builds its URL with CloudServ.actionPath from a module constant,
 * an action name and an optional parameter map. Ktor decodes the response into the declared type,
 * and the call returns it, or any exception, as a Result. The methods keep no state besides the
 * client and need no call order.
 */
package com.caltebex.kinesiology.cloudserv

import io.ktor.client.HttpClient
import io.ktor.client.features.ClientRequestException
import io.ktor.client.features.ServerResponseException
import io.ktor.client.request.request
import io.ktor.client.request.url

class PurchasesServiceImpl(
    keyProvider: CloudServAuthProvider
) : PurchasesService {

    companion object {
        const val ACCOUNT_MODULE = "account.cm"
        const val PRODUCT_MODULE = "product.cm"
    }
    
    /**
     * keyProvider is not stored; it is only handed to the factory here, and every request below
     * reuses this one client.
     */
    private val httpClient: HttpClient = KtorClientFactory.build(keyProvider)

    // The page argument is not sent; the server returns the full list.
    override suspend fun listPurchases(page: ListResultPage): Result<ListResult<Purchase>> {
        try {
            val response = httpClient.request<ListResult<Purchase>> {
                url(CloudServ.actionPath(ACCOUNT_MODULE, "listinappsalesios", null))
            }

            return Result.success(response)
        } catch (ex: ClientRequestException) {
            return Result.failure(ex)
        } catch (ex: ServerResponseException) {
            return Result.failure(ex)
        } catch (ex: Exception) {
            return Result.failure(ex)
        }
    }

    override suspend fun listProductAttachments(productId: Long): Result<ListResult<ProductAttachment>> {
        try {
            val response = httpClient.request<ListResult<ProductAttachment>> {
                // The id goes under the key "id" as a decimal string, so 42L is sent as "42".
                url(CloudServ.actionPath(PRODUCT_MODULE, "listattachments", mapOf("id" to productId.toString())))
            }

            return Result.success(response)
        } catch (ex: ClientRequestException) {
            return Result.failure(ex)
        } catch (ex: ServerResponseException) {
            return Result.failure(ex)
        } catch (ex: Exception) {
            return Result.failure(ex)
        }
    }

    override suspend fun requestProductAttachmentDownloadLink(attachmentId: Long): Result<AttachmentDownloadLink> {
        try {
            val response = httpClient.request<AttachmentDownloadLink> {
                // This uses the same module and parameter key as listattachments, but the id here
                // is an attachment id, not a product id.
                url(CloudServ.actionPath(PRODUCT_MODULE, "requestdownload", mapOf("id" to attachmentId.toString())))
            }

            return Result.success(response)
        } catch (ex: ClientRequestException) {
            return Result.failure(ex)
        } catch (ex: ServerResponseException) {
            return Result.failure(ex)
        } catch (ex: Exception) {
            return Result.failure(ex)
        }
    }
    
}
