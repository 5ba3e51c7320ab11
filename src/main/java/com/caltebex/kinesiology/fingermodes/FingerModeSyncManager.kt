/*
 * Downloads finger modes category by category and tracks whether the local copy matches the
 * session's finger-modes hash. start queues one List operation per category, and
 * performNextOperation runs the head of the queue. A finished List appends a View operation for
 * each uncached manifest, and a finished View fetches one mode and its attachments. Each operation
 * removes itself before calling back, so they run one at a time. When the queue drains, the
 * starting hash is recorded and persisted, and updateStatus reports Working, Needed or Complete to
 * the single registered handler.
 */
package com.caltebex.kinesiology.fingermodes

import android.util.Log
import com.caltebex.kinesiology.common.LocalFolder
import com.caltebex.kinesiology.common.ObjectCacheImpl
import com.caltebex.kinesiology.common.UserSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlin.math.max

object FingerModeSyncManager : FingerModeSyncing {

    private const val TAG = "FingerModeSyncManager"

    internal var repository: FingerModeRepository = FingerModeRepository()
    private var statusHandler: ((FingerModesSyncStatus) -> Unit)? = null
    /**
     * An empty string means no sync has been recorded, so it differs from any non-empty session
     * hash.
     */
    internal var lastSyncedHash: String = ""
    private var syncingHash: String = ""

    /**
     * Launched coroutines run on the main dispatcher, so queue changes made inside them happen on
     * the main thread.
     */
    private val coroutineScope: CoroutineScope by lazy {
        CoroutineScope(Dispatchers.Main + Job())
    }

    internal val pendingOperations = mutableListOf<Operation>()
    internal var totalOperationsNeeded = 0

    override fun addStatusHandler(statusHandler: (FingerModesSyncStatus) -> Unit) {
        // Only the first handler is kept; later calls are ignored until removeStatusHandler clears
        // it.
        if (this.statusHandler == null ) {
            this.statusHandler = statusHandler

            coroutineScope.launch {
                // Restores the persisted hash before the first status report, so a sync done in an
                // earlier session can report Complete.
                lastSyncedHash = hashCache.loadObject<String>(LAST_SYNCED_HASH_CACHE_KEY) ?: ""
                updateStatus()
            }
        }
    }

    override fun removeStatusHandler() {
        this.statusHandler = null
        coroutineScope.coroutineContext.cancelChildren()
    }

    // region State & Polling

    override fun start(categories: List<String>) {
        pendingOperations.clear()
        // Captured at the start so that completion records the hash this sync began with; if the
        // session hash changes meanwhile, updateStatus reports Needed afterwards.
        syncingHash = UserSession.headsUp?.fingerModesHash ?: ""
        Log.d(TAG, "Starting sync for hash: ${syncingHash}...")
        categories.forEach { category ->
            pendingOperations.add(Operation.List(category))
        }
        // Starts as the category count and grows as List results add View operations, so the
        // reported fraction can drop during a sync.
        totalOperationsNeeded = pendingOperations.size
        performNextOperation()
        updateStatus()
    }

    private fun performNextOperation() {
        // Operations run one at a time: each stays queued until its completion calls back here, and
        // an empty queue means the sync has finished.
        val operation = pendingOperations.firstOrNull()

        operation?.let {
            when(operation) {
                is Operation.List -> performListOperation(operation)

                is Operation.View -> performViewOperation(operation)
            }
        } ?: run {
            // no operation means we are done.
            lastSyncedHash = syncingHash
            Log.d(TAG, "Starting complete for hash: ${lastSyncedHash}")

            coroutineScope.launch() {
                hashCache.saveObject(LAST_SYNCED_HASH_CACHE_KEY, lastSyncedHash)
            }
        }

        updateStatus()
    }


    private fun performListOperation(operation: Operation.List) {
        coroutineScope.launch {
             repository.fetchFingerModes(operation.category, false).collect { result ->
                 result.onFailure {
                     Log.e(TAG, it.message ?: "?")
                     pendingOperations.remove(operation)
                     performNextOperation()
                 }
                 
                 result.onSuccess { manifests ->
                    manifests.forEach { manifest ->
                        val isCached = if (manifest.id != null && manifest.version != null) {
                            repository.hasCachedFingerMode(manifest.id, manifest.version)
                        } else false

                        if (manifest.id != null && !isCached) {
                                
                            // Appended behind the remaining List operations, so every category is
                            // listed before any view runs.
                            pendingOperations.add(Operation.View(manifest.id))
                            totalOperationsNeeded += 1
                        }
                    }

                    // Removed only after the views are added, so the queue does not look empty and
                    // end the sync early.
                    pendingOperations.remove(operation)
                    performNextOperation()
                 }
            }
        }
    }

    private fun performViewOperation(operation: Operation.View) {
        coroutineScope.launch {
            repository.fetchFingerMode(operation.id, false).collect { result ->
                result.onFailure { Log.e(TAG, it.message ?: "?") }

                repository.fetchFingerModeAttachments(operation.id, false).collect { attachmentsResult ->
                    attachmentsResult.onFailure { Log.e(TAG, it.message ?: "?") }
                
                    // Removed whether or not either fetch failed; failures are only logged, and
                    // the sync still reaches completion.
                    pendingOperations.remove(operation)
                    performNextOperation()
                }
            }
        }
    }
    // endregion

    // region Operations
    internal sealed class Operation {
        data class List(val category: String) : Operation()
        data class View(val id: Long) : Operation()
    }

    internal fun updateStatus() {
        val currentHash = UserSession.headsUp?.fingerModesHash ?: ""
        val status = if (pendingOperations.isEmpty()) {

            if (lastSyncedHash != currentHash) {
                FingerModesSyncStatus.Needed()
            } else FingerModesSyncStatus.Complete()
        } else {
            // The max guards against division by zero. For example, 3 pending out of 4 gives 1 -
            // 3/4 = 0.25.
            val percentage = 1f - pendingOperations.size * 1f / max(totalOperationsNeeded, 1)
            FingerModesSyncStatus.Working(percentage)
        }
        statusHandler?.invoke(status)
    }

    private const val LAST_SYNCED_HASH_CACHE_KEY = "FingerModeSyncManager-lastSyncedHash"


    private val hashCache: ObjectCacheImpl by lazy {
        ObjectCacheImpl(LocalFolder.DATABASE.file)
    }
    // endregion
}
