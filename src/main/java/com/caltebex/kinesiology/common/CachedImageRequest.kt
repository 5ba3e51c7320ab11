/*
 * Builds a Coil image request that loads a URL on the IO dispatcher, with memory and disk caching
 * both enabled.
 */
package com.caltebex.kinesiology.common

import android.content.Context
import android.graphics.drawable.Drawable
import coil.request.CachePolicy
import coil.request.ImageRequest
import kotlinx.coroutines.Dispatchers

fun cachedImageRequest(
    context: Context,
    url: String,
    placeholder: Drawable? = null,
): ImageRequest {
    return ImageRequest.Builder(context)
        .data(url)
        .dispatcher(Dispatchers.IO)
        .memoryCacheKey(url)
        .diskCacheKey(url)
        .placeholder(placeholder)
        .error(placeholder)
        .fallback(placeholder)
        .diskCachePolicy(CachePolicy.ENABLED)
        .memoryCachePolicy(CachePolicy.ENABLED)
        .build()
}
