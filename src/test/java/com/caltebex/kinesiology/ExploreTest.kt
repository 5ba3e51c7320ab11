/*
 * Drives the app with the Compose test rule and Robolectric shadows to check the explore list,
 * article pages, category lists, the about screen, the enquiry form and which bottom tabs ask for
 * login. Article bodies are shown in WebViews rather than Compose, so webViews collects them from
 * the window and waitForPage polls their shadows for the expected HTML. Links inside a page are
 * followed by passing the request built by linkTap straight to the page's WebViewClient.
 */
package com.caltebex.kinesiology

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import com.caltebex.kinesiology.common.UserSession
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Bottom bar, explore, article, articles, about, enquiry. */
class ExploreTest : AppTest() {
    /**
     * Waits for the explore list first, then scrolls so that items below the fold exist as nodes;
     * onNode expects exactly one scrollable node on screen.
     */
    private fun open(item: String) {
        waitFor("Welcome to Kinesiology")
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(item))
        rule.onNodeWithText(item).performClick()
    }

    /**
     * Depth-first: a WebView is returned without looking inside it (WebView is itself a
     * ViewGroup), a ViewGroup yields the WebViews of all its children in child order, and any
     * other view gives an empty list.
     */
    private fun webViews(v: View): List<WebView> =
        if (v is WebView) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { webViews(g.getChildAt(it)) } }.orEmpty()

    /** The WebView whose loaded data holds [html]. */
    private fun waitForPage(html: String): WebView {
        // Set inside the wait's condition; waitUntil throws after 15 seconds without a match, so
        // the !! below holds whenever it returns.
        var page: WebView? = null
        rule.waitUntil(15_000) {
            rule.waitForIdle()
            // Views that have loaded no data give null, so the safe calls skip them; the first
            // WebView in depth-first order whose data contains the fragment wins.
            page = webViews(rule.activity.window.decorView).firstOrNull { shadowOf(it).lastLoadData?.data?.contains(html) == true }
            page != null
        }
        return page!!
    }

    /**
     * Describes a main-frame GET with a user gesture and no redirect, as a tapped link would, so
     * the client decides on it as on a real tap.
     */
    private fun linkTap(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun bottomBarTabsNeedLoginAndLogUsage() {
        waitFor("Welcome to Kinesiology")
        // Waits until the startup heads-up has reached the session before any tab is tapped.
        rule.waitUntil(15_000) { rule.waitForIdle(); UserSession.headsUp?.articlesHash != null }
        // Database opens while logged out, whereas Study shows the login screen instead.
        rule.onNodeWithText("Database").performClick()
        waitFor("Muscle Monitoring")
        rule.onNodeWithText("Study").performClick()
        waitFor("Login with email")
        logIn()
        // Only an increase over this reading is checked, so usage already logged by other tests
        // does not matter.
        val before = server.appUsageMs(1)
        // Usage is counted in whole seconds of the wall clock
        Thread.sleep(1_100)
        // The user leaves the app
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        // Idling the main looper in each check lets the work started by leaving the app run.
        rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); server.appUsageMs(1) > before }
    }

    @Test
    fun exploreShowsSectionsFromConfig() {
        waitFor("Welcome to Kinesiology")
        // performScrollToNode fails when no node has the text, so scrolling to each title also
        // checks that the section exists.
        listOf("Welcome", "Muscle testing basics", "Latest articles", "Learn more", "Studying", "Contact", "Send us a message")
            .forEach { rule.onNode(hasScrollAction()).performScrollToNode(hasText(it)) }
        // An about item always shows the version, not its summary
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Version 1.4.2"))
    }

    @Test
    fun articleShowsHtmlAndFollowsAppLinks() {
        open("Welcome to Kinesiology")
        val page = waitForPage("<h1>Welcome</h1>")
        assert(shadowOf(page).lastLoadData.data.contains("/images/04/101.png"))
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, linkTap("app://article/muscle-testing"))
        waitForPage("<h1>Muscle testing basics</h1>")
    }

    @Test
    fun articlesListsCategoryAndOpensArticle() {
        open("Techniques")
        waitFor("Introduction to balancing")
        rule.onNodeWithText("Study guide").assertDoesNotExist()
        rule.onNodeWithText("Introduction to balancing").performClick()
        waitForPage("<h1>Balancing</h1>")
    }

    @Test
    fun aboutShowsVersionAndOpensTermsAndPrivacy() {
        open("About")
        // The about screen shows a longer version string than the explore item does.
        waitFor("Version 1.4.2.2025051616")
        rule.onNodeWithText("Version 1.4.2.2025051616").assertIsDisplayed()
        listOf("Terms & Conditions" to R.string.terms_and_conditions_url, "Privacy Policy" to R.string.privacy_policy_url).forEach { (button, url) ->
            rule.onNodeWithText(button).performClick()
            // nextStartedActivity removes the recorded intent, so each pass of the loop sees the
            // one started by its own click.
            val intent = shadowOf(rule.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(rule.activity.getString(url), intent.dataString)
        }
    }

    @Test
    fun enquirySubmitsAndGoesBack() {
        open("Feedback")
        waitFor("Submit")
        // Submit stays off until both the message and the email are filled.
        rule.onNodeWithText("Submit").assertIsNotEnabled()
        rule.onNodeWithText("Message").performTextInput("Enquiry from the explore test")
        rule.onNodeWithText("Email").performTextInput("visitor@example.com")
        rule.onNodeWithText("Submit").assertIsEnabled().performClick()
        waitFor("Your enquiry has been submitted")
        // The server keeps enquiries from every test, so the one sent here is found by its
        // message; last throws when none matches.
        val sent = server.enquiries().last { it["message"] == JsonPrimitive("Enquiry from the explore test") }
        assertEquals(JsonPrimitive("visitor@example.com"), sent["email"])
        rule.onNodeWithText("Ok").performClick()
        waitFor("Feedback")
    }
}
