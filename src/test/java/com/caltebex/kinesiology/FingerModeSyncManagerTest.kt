/*
 * Runs the shared FingerModeSyncManager through one sync and records every status its handler
 * delivers. The test sets the repository and a heads-up hash, swaps in its own handler, and waits
 * for Needed; it then starts a sync over three categories and waits for Complete. awaitStatus
 * idles the main looper between checks so that posted status callbacks run. The finally block
 * resets the handler and the heads-up so that later tests do not inherit them.
 */
package com.caltebex.kinesiology

import android.os.Looper
import com.caltebex.kinesiology.cloudserv.HeadsUp
import com.caltebex.kinesiology.common.UserSession
import com.caltebex.kinesiology.fingermodes.FingerModeRepository
import com.caltebex.kinesiology.fingermodes.FingerModeSyncManager
import com.caltebex.kinesiology.fingermodes.FingerModesSyncStatus
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** The sync status the Database card shows, over a whole sync against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class FingerModeSyncManagerTest {
    private val statuses = mutableListOf<FingerModesSyncStatus>()

    /**
     * Ends on the condition or after 15 seconds without failing, so a timeout shows up in the
     * assertions that follow.
     */
    private fun awaitStatus(done: (FingerModesSyncStatus?) -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done(statuses.lastOrNull()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun syncIsNeededThenWorksWithProgressUntilComplete() {
        StubServer.shared()
        val sync = FingerModeSyncManager
        sync.repository = FingerModeRepository()
        UserSession.headsUp = HeadsUp(mapOf("fingermodes.hash" to JsonPrimitive("sync-test")))
        sync.removeStatusHandler()
        sync.addStatusHandler { statuses += it }
        try {
            // A heads-up hash other than the last synced one asks for a sync.
            awaitStatus { it != null }
            assertTrue(statuses.toString(), statuses.last() is FingerModesSyncStatus.Needed)
            val from = statuses.size
            sync.start(listOf("Muscle Monitoring", "Emotional Stress", "Structural"))
            awaitStatus { it is FingerModesSyncStatus.Complete }
            // Until the last operation has finished, the card shows progress, never "Needed" again.
            val progress = statuses.drop(from).map { (it as? FingerModesSyncStatus.Working)?.progress ?: it }
            assertTrue(progress.toString(), statuses.last() is FingerModesSyncStatus.Complete &&
                progress.dropLast(1).all { it is Float && it >= 0f && it < 1f })
        } finally {
            sync.removeStatusHandler()
            UserSession.headsUp = null
        }
    }
}
