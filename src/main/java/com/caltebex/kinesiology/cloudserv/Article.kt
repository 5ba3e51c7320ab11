/*
 * A serializable article record whose fields all default to null, so partial payloads still
 * decode; id and version fulfil CloudServModel.
 */
package com.caltebex.kinesiology.cloudserv

@kotlinx.serialization.Serializable
data class Article(
    val body: String? = null,
    val bodyHtmlB64: String? = null,
    val bodySourceIsHTML: Boolean? = null,
    override val id: Long? = null,
    val image: com.caltebex.kinesiology.cloudserv.Image? = null,
    val summary: String? = null,
    val title: String? = null,
    override val version: Int? = null
) : CloudServModel
