package com.caltebex.kinesiology

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import com.caltebex.kinesiology.common.UserSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun startShowsExploreSectionsWithBars() {
        waitFor("Welcome to Kinesiology")
        rule.onNodeWithText("Welcome").assertIsDisplayed()
        // "Home" twice: the top bar's title and the first tab
        rule.onAllNodesWithText("Home").assertCountEquals(2)
        listOf("Study", "Database", "Training", "Profile").forEach { rule.onNodeWithText(it).assertIsDisplayed() }
    }

    @Test
    fun startRestoresStoredSession() {
        waitFor("Welcome to Kinesiology")
        logIn()
        // As after a process restart: the session is gone from memory, only the stored one is left
        listOf("currentUserId", "currentAccessKey").forEach {
            UserSession::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        rule.activityRule.scenario.recreate()
        assertEquals(1L, UserSession.userId)
        assertTrue(UserSession.isLoggedIn)
    }
}
