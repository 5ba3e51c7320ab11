/*
 * Loads one finger mode and its attachments from the repository into Compose state for a screen.
 * load starts two independent coroutines in viewModelScope: one fills details, and the other fills
 * attachments and then changes updateTrigger. Failures from either are passed to showError. reload
 * repeats load for the last loaded id and skips the cache.
 */
package com.caltebex.kinesiology.fingermodes

import android.util.Base64
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.caltebex.kinesiology.attachments.Attachment
import com.caltebex.kinesiology.cloudserv.FingerModeAttachment
import com.caltebex.kinesiology.cloudserv.ImageSize
import com.caltebex.kinesiology.common.BaseViewModel
import java.nio.charset.Charset
import kotlinx.coroutines.launch

class FingerModeViewModel(
    private val repository: FingerModeRepository = FingerModeRepository()
) : BaseViewModel(), BaseViewModel.ReloadSupport {
    data class Details(
        val fingerModeId: Long? = null,
        val title: String = "",
        val descriptionHtml: String? = "",
        val imageUrl: String? = null,
        val version: Int? = null
    )

    /**
     * Starts as an empty Details with a null id, so reload does nothing until a finger mode has
     * loaded.
     */
    var details: Details by mutableStateOf(Details())
        internal set
    var attachments: List<Attachment> by mutableStateOf(emptyList())
    var updateTrigger: MutableIntState = mutableIntStateOf(0)

    /**
     * The two collections run concurrently, so details and attachments can arrive in either order,
     * and each emitted result replaces the previous value.
     */
    fun load(id: Long, loadCached: Boolean) {
        viewModelScope.launch {
            repository.fetchFingerMode(id, loadCached)
                .collect { result ->
                    result.onSuccess {
                        details = Details(
                            fingerModeId = it.id,
                            title = it.title ?: "",
                            descriptionHtml = it.descriptionHtmlB64?.let {
                                Base64.decode(it, Base64.DEFAULT).toString(
                                    Charset.forName("UTF-8")
                                )
                            } ?: it.description,
                            imageUrl = it.image?.urlForSize(ImageSize.LARGE),
                            version = it.version,
                        )
                    }.onFailure { showError(it.localizedMessage) }
                }
        }

        viewModelScope.launch {
            repository.fetchFingerModeAttachments(id, loadCached).collect { result ->
                result.onSuccess {
                    attachments = it.map { attachment ->
                        Attachment.Document(
                            model = attachment,
                            restrictionMessage = restrictionMessage(attachment),
                            altTitle = null
                        )
                    }
                }.onFailure {
                    showError(it.localizedMessage)
                }
            }

            // Runs once, after the attachment flow completes, not after each emission. The
            // millisecond clock truncated to Int gives a changing value that observers can react
            // to.
            updateTrigger.intValue = System.currentTimeMillis().toInt()
        }
    }

    internal fun restrictionMessage(fingerModeAttachment: FingerModeAttachment): String? {
        // Only an explicit false restricts access; true or null yields no message.
        if (fingerModeAttachment.isAccessible != false) {
            return null
        }

        // A missing unit code shows as "?".
        return "Once you are enrolled in ${fingerModeAttachment.prerequisiteUnitCode ?: "?"} you can gain full access to the technique here."
    }

    override fun reload() {
        val fingerModeId = details.fingerModeId

        if (fingerModeId != null) {
            // Do not use the local cache when reloading
            load(fingerModeId, loadCached = false)
        }
    }
}
