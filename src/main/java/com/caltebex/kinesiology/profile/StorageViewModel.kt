/*
 * Tracks the on-disk sizes of the offline, database and downloads folders as Compose state. load
 * recomputes all three in viewModelScope while the loading flag is on; deleteFolder empties one
 * folder, then refreshes only that folder's size.
 */
package com.caltebex.kinesiology.profile

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.caltebex.kinesiology.common.BaseViewModel
import com.caltebex.kinesiology.common.LocalFolder
import kotlinx.coroutines.launch

class StorageViewModel: BaseViewModel() {
    /**
     * Compose-observed and written only by calculateSizes; stays 0 until a calculation finishes.
     */
    var offlineSizeInBytes by mutableLongStateOf(0)
        private set
    var databaseSizeInBytes by mutableLongStateOf(0)
        private set
    var downloadsSizeInBytes by mutableLongStateOf(0)
        private set

    fun deleteFolder(context: Context, folder: LocalFolder) {
        viewModelScope.launch {
            // Deletion finishes before recalculation, so the refreshed size reflects the emptied
            // folder.
            folder.deleteContents()
            calculateSizes(context, listOf(folder))
        }
    }

    suspend fun calculateSizes(context: Context, folders: List<LocalFolder>) {
        folders.forEach { folder ->
            when (folder) {
                LocalFolder.OFFLINE -> offlineSizeInBytes = folder.calculateSize()
                LocalFolder.DATABASE -> databaseSizeInBytes = folder.calculateSize()
                LocalFolder.DOWNLOADS -> downloadsSizeInBytes = folder.calculateSize()
            }
        }
    }

    fun load(context: Context) {
        // Set before launching and cleared only after all three sizes are computed.
        setLoading(true)
        viewModelScope.launch {
            calculateSizes(context, listOf(LocalFolder.OFFLINE, LocalFolder.DATABASE, LocalFolder.DOWNLOADS))
            setLoading(false)
        }
    }
}
