/*
 * Models a sync state as needed, working with a progress value, or complete.
 */
package com.caltebex.kinesiology.fingermodes

sealed class FingerModesSyncStatus {
    class Needed : FingerModesSyncStatus()
    data class Working(val progress: Float) : FingerModesSyncStatus()
    class Complete : FingerModesSyncStatus()
}
