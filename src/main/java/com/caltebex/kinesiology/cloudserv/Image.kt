/*
 * Serializable image record whose urlForSize builds a sized URL, returning null unless path, id
 * and type are all set.
 */
package com.caltebex.kinesiology.cloudserv

import kotlinx.serialization.Serializable

@Serializable
data class Image(
        override val id: Long? = null,
        val imagePath: String? = null,
        val type: String? = null,
        override val version: Int? = null) : CloudServModel {
    fun urlForSize(size: ImageSize): String? {
        if (imagePath == null || id == null || type == null) return null
        // For example, path "p", LARGE, id 7 and type "jpg" give "p/04/7.jpg".
        val url = "$imagePath/0${size.value}/$id.$type"
        version?.let { return "$url?version=$version" }
        return url
    }
}
