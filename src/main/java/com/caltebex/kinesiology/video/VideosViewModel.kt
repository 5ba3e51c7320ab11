/*
 * Builds the video items shown from shared attachments and supplies their previews lazily.
 * bitmapForItem returns a bitmap cached by URL, or starts a preview request and returns null. When
 * a preview arrives it is cached and the matching item is rebuilt with a new timestamp, so items
 * changes and the UI asks again.
 */
package com.caltebex.kinesiology.video

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.caltebex.kinesiology.attachments.Attachment
import com.caltebex.kinesiology.common.BaseViewModel
import kotlinx.coroutines.launch

class VideosViewModel : BaseViewModel() {
    companion object {
        /**
         * Must be set before load runs; load reads it once per call.
         */
        var sharedAttachments: List<Attachment.Video> = emptyList()
    }

    var items by mutableStateOf(emptyList<Item>()); private set
    private val bitmapsByKey: MutableMap<String, Bitmap> = mutableMapOf()

    fun load() {
        viewModelScope.launch {
            items = sharedAttachments.map { Item(it.name, it.url.toString(), System.currentTimeMillis()) }
        }
    }

    fun bitmapForItem(context: Context, item: Item): Bitmap? {
        val bitmap = bitmapsByKey[item.url]
        if (bitmap != null) return bitmap

        // A null bitmap caches nothing, so a later call for that item requests the preview again.
        VimeoPreviewer.INSTANCE.preview(context, item.url) { _, b ->
            if (b != null) {
                bitmapsByKey[item.url] = b
                invalidateItem(item)
            }
        }

        return null
    }

    // Replaces the matching item with a fresh timestamp so the UI recomposes with the cached bitmap.
    private fun invalidateItem(item: Item) {
        items = items.map { if (it.url == item.url) Item(it.title, it.url, System.currentTimeMillis()) else it }
    }

    data class Item(val title: String, val url: String, val timestamp: Long)
}
