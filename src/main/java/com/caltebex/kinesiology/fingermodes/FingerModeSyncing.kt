/*
 * Contract for starting a sync of given categories and for adding or removing a status handler.
 */
package com.caltebex.kinesiology.fingermodes

interface FingerModeSyncing {
    fun start(categories: List<String>)

    fun addStatusHandler(statusHandler: (status: FingerModesSyncStatus) -> Unit)
    fun removeStatusHandler()
}
