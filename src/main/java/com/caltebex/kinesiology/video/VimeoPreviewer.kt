/*
 * Turns Vimeo video links into preview bitmaps. preview extracts a video ID and serves a bitmap
 * from Coil's disk cache when one is stored under the link; otherwise it queues an Operation.
 * performNext runs the queued operations one at a time on a main-thread scope. For each one,
 * fetchBitmap asks the Vimeo API for the picture base link and loads that image through the shared
 * ImageLoader, caching it under the original link. The processed-link set, the queue and the
 * current operation are shared across calls, and the loader is created on the first call that has
 * a usable video ID.
 */
package com.caltebex.kinesiology.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.util.Log

import coil.ImageLoader
import coil.disk.DiskCache
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.util.DebugLogger
import com.caltebex.kinesiology.MainActivity

import io.ktor.client.HttpClient
import io.ktor.client.call.receive
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

import kotlin.LazyThreadSafetyMode.SYNCHRONIZED

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class VimeoPreviewer {

    /**
     * Built once, from the context of the first preview call with a usable video ID; later calls
     * reuse it and its disk cache, whatever context they pass.
     */
    private var imageLoader: ImageLoader? = null

    /**
     * Links already queued for fetching. Entries are never removed, so a repeat request that
     * misses the cache gets a null bitmap at once instead of a second fetch.
     */
    private val processedVideoUrls: MutableSet<String> = mutableSetOf()
    private val pendingOperations: MutableList<Operation> = mutableListOf()
    /**
     * Non-null while a fetch runs; performNext uses it to keep fetches strictly one at a time.
     */
    private var currentOperation: Operation? = null
    private val coroutineScope: CoroutineScope by lazy {
        // Main dispatcher, so launched blocks change the queue and current operation and call
        // completion handlers on the main thread.
        CoroutineScope(Main + Job())
    }
    private val httpClient = HttpClient() {
        install(JsonFeature)
    }

    private val accessToken = "YOUR_VIMEO_ACCESS_TOKEN"

    fun preview(context: Context, urlString: String, completionHandler: (url: String, bitmap: Bitmap?) -> Unit) {
        val videoId = extractVideoID(urlString)

        if (videoId == null) {
            completionHandler(urlString, null)
        } else {
            if (imageLoader == null) {
                imageLoader = ImageLoader.Builder(context)
                        .diskCache {
                            DiskCache.Builder()
                                    .directory(context.cacheDir.resolve(MainActivity.IMAGE_CACHE_DIR))
                                    .maxSizeBytes(1024 * 1024 * 5)
                                    .build()
                        }
                        .logger(DebugLogger())
                        .respectCacheHeaders(false)
                        .build()
            }

            // Looks up the original link, the same key fetchBitmap sets with diskCacheKey, so a
            // link fetched once is later loaded from its cached file without an API call.
            imageLoader?.diskCache?.let { diskCache ->
                diskCache[urlString]?.use {
                    it.data.toFile()
                }?.let { file ->
                    Log.d(TAG, "Loading cached $file ...")
                    val request = ImageRequest.Builder(context)
                            .data(file)
                            .build()
                    coroutineScope.launch {
                        val result = imageLoader?.execute(request)
                        val bitmap = (result as? SuccessResult)?.drawable?.let {
                            (it as? BitmapDrawable)?.bitmap
                        }
                        completionHandler(urlString, bitmap)
                    }
                    return // Cache load
                }
            }

            // Reached only on a cache miss, so a link queued earlier but never cached, for example
            // after a failed fetch, is answered with null.
            if (urlString in processedVideoUrls) {
                completionHandler(urlString, null)
                return
            }

            processedVideoUrls.add(urlString) // Mark as processed

            pendingOperations.add(Operation(urlString, videoId, completionHandler))
            performNext(context)
        }
    }

    private fun performNext(context: Context) {
        // A fetch in flight calls performNext again when it ends, so returning here still lets the
        // queue drain in order.
        if (currentOperation != null) return
        pendingOperations.removeFirstOrNull()?.let {
            currentOperation = it
            coroutineScope.launch {
                val bitmap = fetchBitmap(context, it)
                // The handler runs only for a non-null bitmap; when the fetch yields null, no
                // handler call is made for this operation.
                if (bitmap != null) {
                    it.completionHandler(it.url, bitmap)
                }
                currentOperation = null
                performNext(context)
            }
        }
    }

    /*
    https://api.vimeo.com/videos/id?fields=pictures

    {
      ...
      "pictures": {
        "base_link": "https://i.vimeocdn.com/video/1080653962"
      }
      ...
    }
    * */

    private suspend fun fetchBitmap(context: Context, operation: Operation): Bitmap? {
        try {
            // The base URL can be overridden through the vimeo.api.url system property, and
            // fields=pictures limits the reply to the pictures object sketched above.
            val response = httpClient.get<HttpResponse>("${System.getProperty("vimeo.api.url", "https://api.vimeo.com")}/videos/${operation.videoId}?fields=pictures") {
                contentType(ContentType.parse("application/vnd.vimeo.*+json;version=3.4"))
                header("Authorization", "bearer $accessToken")
            }

            val jsonObject = Json.decodeFromString(JsonObject.serializer(), response.receive<String>())

            // A missing pictures object or base_link gives a null fullUrl, not an exception.
            val fullUrl = jsonObject["pictures"]?.jsonObject?.get("base_link")?.jsonPrimitive?.content

            Log.d(TAG, "Requesting $fullUrl ...")

            // The image is stored under the caller's link, not the picture URL, because that is
            // the key preview checks.
            val request = ImageRequest.Builder(context)
                    .data(fullUrl)
                    .dispatcher(Dispatchers.IO)
                    .diskCacheKey(operation.url)
                    .diskCachePolicy(CachePolicy.ENABLED)
                    .build()

            val result = imageLoader?.execute(request)
            // Any result that is not a success, or a drawable that is not a BitmapDrawable, gives
            // null.
            return (result as? SuccessResult)?.drawable?.let {
                (it as? BitmapDrawable)?.bitmap
            }
        } catch (exception: Exception) {
            // Errors from the request, JSON parsing or image loading all end here and yield null.
            Log.e(TAG, "fetchImage failed", exception)
            return null
        }
    }

    private data class Operation(val url: String,
                                 val videoId: String,
                                 val completionHandler: (url: String, bitmap: Bitmap?) -> Unit)

    companion object {
        private const val TAG = "VimeoPreviewer"

        /**
         * One shared previewer, created on first access under a lock.
         */
        val INSTANCE: VimeoPreviewer by lazy(SYNCHRONIZED) { VimeoPreviewer() }

        fun extractVideoID(urlString: String): String? {
            var videoId: String? = null

            val urlType = urlType(urlString)
            if (urlType != null) {
                try {
                    val uri = Uri.parse(urlString)

                    videoId = when (urlType) {
                        VimeoURLType.WEB -> {
                            val path = uri.path.orEmpty().split("/")
                            if (path.size > 1) path[1] else null
                        }
                        VimeoURLType.PLAYER, VimeoURLType.EXTERNAL -> {
                            val path = uri.path.orEmpty().split("/")
                            if (path.size > 2) path[2] else null
                        }
                    }

                    if (videoId != null) {
                        // Remove any file extension
                        val idx = videoId.lastIndexOf('.')
                        // Everything from the last dot on is cut, so /external/12345.m3u8 gives
                        // 12345.
                        if (idx >= 0) {
                            videoId = videoId.substring(0, idx)
                        }
                    }
                } catch (exception: Exception) {
                    videoId = null
                }
            }

            return videoId
        }

        fun urlType(urlString: String): VimeoURLType? {
            // Case-insensitive prefix tests, tried in this order; a link matching none of them
            // gives null, and extractVideoID then returns null.
            return when {
                urlString.startsWith("https://vimeo.com", true) -> VimeoURLType.WEB
                urlString.startsWith("https://player.vimeo.com/video/", true) -> VimeoURLType.PLAYER
                urlString.startsWith("https://player.vimeo.com/external/", true) -> VimeoURLType.EXTERNAL
                else -> null
            }
        }
    }
}
