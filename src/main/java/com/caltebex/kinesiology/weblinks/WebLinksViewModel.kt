/*
 * Exposes a list of title-and-URL items as Compose state, built from links in a companion-object
 * list that callers must fill before calling load.
 */
package com.caltebex.kinesiology.weblinks

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.caltebex.kinesiology.attachments.Attachment
import com.caltebex.kinesiology.common.BaseViewModel
import kotlinx.coroutines.launch

class WebLinksViewModel : BaseViewModel() {

    data class Item(
        val title: String,
        val url: Uri,
    )

    /**
     * The private setter leaves load as the only writer, and each replacement of the list triggers
     * recomposition for readers.
     */
    var items: List<Item> by mutableStateOf(emptyList())
        private set

    fun load() {
        viewModelScope.launch {
            items = sharedAttachments.map { Item(it.name, it.url) }
        }
    }

    companion object {
        /** Links that [load] turns into [items]. */
        var sharedAttachments: List<Attachment.Link> = emptyList()
    }
}
