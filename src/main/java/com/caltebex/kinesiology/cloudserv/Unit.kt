/*
 * Carries one unit record in serializable form; every property is nullable and defaults to null,
 * so input that omits any field still decodes, and id and version satisfy CloudServModel.
 */
package com.caltebex.kinesiology.cloudserv

import kotlinx.serialization.Serializable

/**
 * The kotlinx serialization plugin generates this class's serializer from the constructor
 * properties.
 */
@Serializable
data class Unit(
    val articlesTiny: List<UnitTinyArticle>? = null,
    override val id: Long? = null,
    val code: String? = null,
    val description: String? = null,
    val descriptionHtmlB64: String? = null,
    val externalLinks: List<UnitExternalLink>? = null,
    val hasCollegeMark: Boolean? = null,
    val hasOnlineTest: Boolean? = null,
    val image: Image? = null,
    val title: String? = null,
    val unitArticleId: Long? = null,
    override val version: Int? = null
) : CloudServModel
