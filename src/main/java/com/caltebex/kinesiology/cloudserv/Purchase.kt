/*
 * Holds one purchase and a snapshot of its product's details as a serializable CloudServModel.
 */
package com.caltebex.kinesiology.cloudserv

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so kotlinx.serialization treats each key as optional and decodes
 * missing ones as null.
 */
@Serializable
data class Purchase(
    override val id: Long? = null,
    val iosTransactionId: String? = null,
    val productAllowGuestPurchase: Boolean? = null,
    val productId: Long? = null,
    val productImage: Image? = null,
    val productName: String? = null,
    val productSummary: String? = null,
    val productType: String? = null,
    override val version: Int? = null,
) : CloudServModel
