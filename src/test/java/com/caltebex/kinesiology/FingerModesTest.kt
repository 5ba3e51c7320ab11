/*
 * Checks the Database tab in the running app: browsing from a category to a mode to a locked
 * attachment, a category name containing '+', and the offline sync that writes every mode into the
 * database folder. Mode text is shown in a WebView, so the test walks the window's views and polls
 * the WebViews' shadows for the text. The sync result is read back with FingerModesCacheImpl over
 * the same folder rather than through the UI.
 */
package com.caltebex.kinesiology

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.caltebex.kinesiology.app.TopBarManager
import com.caltebex.kinesiology.cloudserv.FingerModesCacheImpl
import com.caltebex.kinesiology.common.LocalFolder
import com.caltebex.kinesiology.common.UserSession
import com.caltebex.kinesiology.fingermodes.FingerModeRepository
import com.caltebex.kinesiology.fingermodes.FingerModeSyncManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FingerModesTest : AppTest() {
    private fun openDatabase() {
        waitFor("Database")
        rule.onNodeWithText("Database").performClick()
    }

    /**
     * The same depth-first walk as in the explore tests: a WebView is returned whole, a ViewGroup
     * gives its children's WebViews, and any other view gives none.
     */
    private fun webViews(v: View): List<WebView> =
        if (v is WebView) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { webViews(g.getChildAt(it)) } }.orEmpty()

    @Test
    fun databaseShowsCategoryModesAndModeWithRestrictedAttachment() {
        openDatabase()
        waitFor("Muscle Monitoring")
        rule.onNodeWithText("Muscle Monitoring").performClick()
        waitFor("Priority Mode")
        rule.onNodeWithText("Clear Circuit").performClick()
        waitFor("Clear Circuit in depth")
        rule.waitUntil(15_000) {
            rule.waitForIdle()
            webViews(rule.activity.window.decorView).any { shadowOf(it).lastLoadData?.data.orEmpty().contains("confirms the circuit is clear") }
        }
        // Logged out, the KIN101 document is not accessible: a tap gives its message.
        rule.onNodeWithContentDescription("Clear Circuit in depth").performClick()
        waitFor("Once you are enrolled in KIN101 you can gain full access to the technique here.")
    }

    @Test
    fun categoryWithPlusSignKeepsItsNameAndModes() {
        openDatabase()
        waitFor("Meridians + Chakras")
        rule.onNodeWithText("Meridians + Chakras").performClick()
        waitFor("Meridian Flow")
        // The top bar title must hold the category name with its '+' exactly as given.
        assertEquals("Meridians + Chakras", TopBarManager.title.value)
    }

    @Test
    fun offlineDatabaseSyncsEveryModeIntoTheDatabaseFolder() {
        // The sync manager is a process-wide object: give it this test's app folder, as a new process would.
        FingerModeSyncManager.repository = FingerModeRepository()
        // The card compares the last synced hash with the heads-up's, so it needs the heads-up.
        rule.waitUntil(15_000) { rule.waitForIdle(); UserSession.headsUp != null }
        openDatabase()
        waitFor("Structural")
        waitFor("The offline database needs updating")
        rule.onNodeWithText("Start").performClick()
        rule.waitUntil(15_000) {
            rule.waitForIdle()
            // The sync counts as finished once no text containing "The offline database" is left
            // on screen.
            rule.onAllNodesWithText("The offline database", substring = true).fetchSemanticsNodes().isEmpty()
        }
        val cache = FingerModesCacheImpl(LocalFolder.DATABASE.file)
        runBlocking {
            // Each id from 1 to 4 is looked up under the "fingermode-" key prefix; a missing mode
            // gives null in the list and fails the comparison.
            assertEquals(listOf("Clear Circuit", "Priority Mode", "Emotional Stress Release", "Structural Mode"),
                (1L..4).map { cache.loadFingerMode("fingermode-$it")?.title })
            // The two attachments of the first mode must be cached as well.
            assertEquals(2, cache.loadFingerModeAttachments("fingermode-attachments-1")?.size)
        }
    }
}
