package com.caltebex.kinesiology

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun startShowsExploreSectionsWithBars() {
        waitFor("Welcome to Kinesiology")
        rule.onNodeWithText("Welcome").assertIsDisplayed()
        rule.onNodeWithText("Training").assertIsDisplayed()
    }
}
