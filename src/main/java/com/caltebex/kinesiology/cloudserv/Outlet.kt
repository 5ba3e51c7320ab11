/*
 * Describes one outlet, with its location, contact details and an image, as a serializable model
 * that also supplies the id and version that CloudServModel requires.
 */
package com.caltebex.kinesiology.cloudserv

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so kotlinx serialization treats each field as optional and
 * leaves any field that is missing from the decoded input as null.
 */
@Serializable
data class Outlet(
    val about: String? = null,
    val contact: String? = null,
    val country: String? = null,
    val countryCode: String? = null,
    val displayAddress: String? = null,
    val distance: Double? = null,
    val email: String? = null,
    override val id: Long? = null,
    val image: Image? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val name: String? = null,
    val phone: String? = null,
    val website: String? = null,
    override val version: Int? = null,
) : CloudServModel
