/*
 * Lets a ViewModelProvider build an attachments grid model bound to one fixed repository type.
 */
package com.caltebex.kinesiology.attachments

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Makes an AttachmentsGridViewModel around the default repository for [type].
 */
class AttachmentsGridViewModelFactory(private val type: AttachmentRepositoryType) : ViewModelProvider.Factory {
    /**
     * create ignores modelClass and returns the grid model, so the cast to T is unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        AttachmentsGridViewModel(AttachmentRepository.defaultForType(type)) as T
}
