/*
 * Walks the Training tab while logged out: outlets grouped under country headers, then one
 * outlet's contact rows, each of which launches a dialer, mail or Street View intent. It also
 * covers the dialog shown when no app can dial, and an enquiry that asks for a login first and
 * reaches the test server. top reads on-screen positions to check order, and clickAndTakeIntent
 * takes each launch from the application's shadow.
 */
package com.caltebex.kinesiology

import android.content.Intent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TrainingTest : AppTest() {
    /**
     * Y position in the root, so a smaller value means higher on screen.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    private fun clickAndTakeIntent(text: String): Intent {
        rule.onNodeWithText(text).performScrollTo().performClick()
        rule.waitForIdle()
        // Returns null if the click launched nothing.
        return shadowOf(rule.activity.application).nextStartedActivity
    }

    @Test
    fun trainingGroupsOutletsAndOutletLeadsToDialerMailMapAndEnquiry() {
        waitFor("Training")
        rule.onNodeWithText("Training").performClick()
        waitFor("Sydney College")
        // Country header first, then its outlets by name.
        assertTrue(top("Australia") < top("Melbourne Studio") && top("Melbourne Studio") < top("Sydney College"))
        // Scrolls down to a later outlet to reach the United Kingdom header, then back up to
        // Sydney.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("London Practice"))
        waitFor("United Kingdom")
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Sydney College"))
        rule.onNodeWithText("Sydney College").performClick()

        waitFor("+61 2 9000 0000")
        clickAndTakeIntent("+61 2 9000 0000").let {
            assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:+61 2 9000 0000", it.dataString)
        }
        clickAndTakeIntent("sydney@college.example").let {
            assertEquals(Intent.ACTION_SENDTO, it.action); assertEquals("mailto:sydney@college.example", it.dataString)
        }
        clickAndTakeIntent("1 George St, Sydney NSW 2000").let {
            // Street View at the outlet's coordinates, tied to the Maps package.
            assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("google.streetview:cbll=-33.8688,151.2093", it.dataString)
            assertEquals("com.google.android.apps.maps", it.`package`)
        }
        // With no dialer on the phone, the tap says so in a dialog that the user can close.
        shadowOf(rule.activity.application).checkActivities(true)
        rule.onNodeWithText("+61 2 9000 0000").performScrollTo().performClick()
        waitFor("Application not found")
        rule.onNodeWithText("Ok").performClick()
        rule.onNodeWithText("Application not found").assertDoesNotExist()
        shadowOf(rule.activity.application).checkActivities(false)

        // Logged out: Register Your Interest asks for a login first, then opens the outlet's enquiry.
        rule.onNodeWithText("Register Your Interest").performClick()
        waitFor("Login with email")
        rule.onNodeWithText("Login with email").performClick()
        waitFor("Password")
        rule.onNodeWithText("Email").performTextInput("student@example.com")
        rule.onNodeWithText("Password").performTextInput("Student#2024")
        rule.onNodeWithText("Login").performClick()
        waitFor("Message")
        rule.onNodeWithText("Message").performTextInput("When does the next course start?")
        rule.onNodeWithText("Submit").performClick()
        waitFor("Your enquiry has been submitted")
        // The enquiry fields are JSON values, so the outlet number prints bare and the message
        // keeps its quotes.
        val enquiry = server.enquiries().last()
        assertEquals("1", enquiry["outletId"].toString())
        assertEquals("\"When does the next course start?\"", enquiry["message"].toString())
    }
}
