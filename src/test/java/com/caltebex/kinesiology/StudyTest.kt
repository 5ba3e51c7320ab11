/*
 * Drives the Study area of the running app through Compose test finders under Robolectric, always
 * as the seeded student logged in by email. loginToStudy and openKin101 build on each other, so
 * every test starts from the Study list or from KIN101's detail screen. The small finders (tab,
 * scrollTo, tap, tapCard) locate nodes by text or content description, and until polls while
 * letting Compose settle. viewsOf walks the Android view tree to reach WebView and PlayerView,
 * which semantics finders cannot see. startedIntent reads launches from the activity's shadow, and
 * the document test then builds the PDF viewer by hand and passes its result back with
 * receiveResult.
 */
package com.caltebex.kinesiology

import android.content.Intent
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.compose.ui.text.TextLayoutResult
import androidx.media3.ui.PlayerView
import com.caltebex.kinesiology.attachments.AttachmentPDFActivity
import com.caltebex.kinesiology.common.LocalFolder
import com.pspdfkit.annotations.Annotation
import com.pspdfkit.annotations.AnnotationType
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.file.Files
import java.util.Base64
import java.util.EnumSet

/** The seed student's study, through MainActivity: lists, enrollment, documents, certificate, online test, purchase, videos, web links. */
class StudyTest : AppTest() {
    /**
     * Title of the Career enrollment; loginToStudy waits for it as the sign that the list has
     * loaded after login.
     */
    private val kin101 = "KIN101 Foundations of Kinesiology"

    /**
     * Every step waits for the next screen's text before acting, because a click on a node that is
     * not yet composed fails.
     */
    private fun loginToStudy() {
        waitFor("Study")
        rule.onNodeWithText("Study").performClick()
        waitFor("Login with email")
        rule.onNodeWithText("Login with email").performClick()
        waitFor("Password")
        // Adding hasSetTextAction picks the editable field, so a plain text node with the same
        // words cannot match.
        rule.onNode(hasSetTextAction() and hasText("Email")).performTextInput("student@example.com")
        rule.onNode(hasSetTextAction() and hasText("Password")).performTextInput("Student#2024")
        rule.onNodeWithText("Login").performClick()
        waitFor(kin101)
    }

    /**
     * Ends on KIN101's detail screen, once its Courseware text is shown.
     */
    private fun openKin101() {
        loginToStudy()
        rule.onNodeWithText(kin101).performClick()
        waitFor("Courseware")
    }

    /** Study tabs: Career, CPD, then the icon-only Purchases and Favorites. */
    private fun tab(index: Int) = rule.onNodeWithText("CPD").onParent().onChildren()[index]

    /**
     * onNode needs exactly one lazy list (a node with a scroll-to-index action) on screen; it
     * scrolls that list until an item with this text or description is composed.
     */
    private fun scrollTo(text: String) {
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text) or hasContentDescription(text))
        waitFor(text)
    }

    /**
     * performScrollTo only works on a node that is already composed, so items far down a lazy list
     * need scrollTo first, as the Certificate and Online Test steps do.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun tapCard(title: String) = rule.onNodeWithContentDescription(title).performScrollTo().performClick()

    /**
     * The GetTextLayoutResult action fills the list it is given, and single() fails unless exactly
     * one layout came back.
     */
    private fun lineCount(text: String) = mutableListOf<TextLayoutResult>().also {
        rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { get -> get(it) }
    }.single().lineCount

    /**
     * waitUntil throws after 15 seconds; idling before each check lets background loads and
     * recomposition land.
     */
    private fun until(condition: () -> Boolean) = rule.waitUntil(15_000) { rule.waitForIdle(); condition() }

    /** A card's picture came as a bitmap (Coil painter), not the placeholder icon. */
    private fun thumbnailShown(title: String) = rule.onAllNodes(hasContentDescription(title), true).fetchSemanticsNodes()
        .any { node -> node.layoutInfo.getModifierInfo().any { "AsyncImagePainter" in it.modifier.toString() } }

    /**
     * Depth-first, with the view before its children; a leaf gives just itself.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private inline fun <reified T : View> viewsOf() = views(rule.activity.window.decorView).filterIsInstance<T>()

    /**
     * peek leaves the intent queued, so the wait does not consume it; nextStartedActivity then
     * removes it, so a second call waits for a new launch.
     */
    private fun startedIntent(): Intent {
        until { shadowOf(rule.activity).peekNextStartedActivity() != null }
        return shadowOf(rule.activity).nextStartedActivity
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text measures
    fun studyListsEnrollmentsByCategoryAndDownloadPurchases() {
        loginToStudy()
        // Each tab label has to fit on a single line, and the message names the label that fails;
        // this needs the native text measuring set above.
        listOf("Career", "CPD").forEach { assertEquals(it, 1, lineCount(it)) }
        rule.onNodeWithText("KIN201 Anatomy for Practitioners").assertExists()
        rule.onNodeWithText("CPD").performClick()
        waitFor("CPD501 Ethics in Practice")
        // After switching to CPD, KIN101 is gone, so the list is filtered by category rather than
        // extended.
        rule.onNodeWithText(kin101).assertDoesNotExist()
        // Purchases: the chart's description shows, but the self-paced course and the CPD
        // enrollment do not.
        tab(2).performClick()
        waitFor("Finger Mode Wall Chart")
        rule.onNodeWithText("Printable chart of every finger mode.").assertExists()
        rule.onNodeWithText("Self-paced KIN101").assertDoesNotExist()
        rule.onNodeWithText("CPD501 Ethics in Practice").assertDoesNotExist()
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun enrollmentShowsUnitSectionsAndFavoriteGoesToFavorites() {
        openKin101()
        rule.onNodeWithText("Textbook").assertIsDisplayed() // the title and Courseware's first card share the first screen
        // Robolectric records what was passed to loadData; this data is Base64, so it is decoded
        // before searching for the markup.
        val description = viewsOf<WebView>().mapNotNull { shadowOf(it).lastLoadData?.data }
            .map { String(Base64.getDecoder().decode(it)) }
        assertTrue(description.toString(), description.any { "<b>muscle testing</b>" in it })
        listOf("Textbook", "Journal", "Study Aids", "Muscle chart", "Balance flowchart", "Muscle testing basics", "Web Links")
            .forEach { rule.onAllNodesWithText(it).onFirst().assertExists() }
        scrollTo("More")
        (1..7).forEach { rule.onNodeWithText("Video $it:", substring = true).assertExists() }
        rule.onNodeWithText("Video 8:", substring = true).assertDoesNotExist()
        scrollTo("Certificate")
        listOf("College Mark", "Competent", "Online Test").forEach { rule.onNodeWithText(it).assertExists() }

        rule.onNodeWithContentDescription("Favorite").performClick()
        // The description flips to Un-favorite once the toggle takes effect; waiting for it keeps
        // the back press from coming first.
        until { rule.onAllNodesWithContentDescription("Un-favorite").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Go back").performClick()
        waitFor("CPD")
        tab(3).performClick()
        // Favorites holds only KIN101; waiting for KIN201 to disappear allows for the list to
        // update after the tab switch.
        until { rule.onAllNodesWithText("KIN201 Anatomy for Practitioners").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText(kin101).assertExists()
    }

    @Test
    fun documentDownloadsOpensInViewerAndSyncsAnnotationsToBucket() {
        val bucket = Files.createTempDirectory("bucket").toFile()
        // The test reads uploaded files straight from this temporary folder; finally clears the
        // property so later tests do not get it.
        System.setProperty("firebase.storage.dir", bucket.path)
        try {
            openKin101()
            tapCard("Textbook")
            val intent = startedIntent()
            assertEquals(AttachmentPDFActivity::class.java.name, intent.component?.className)
            val pdf = File(intent.data!!.path!!)
            // The downloaded PDF is placed in the app's downloads folder.
            assertEquals(LocalFolder.DOWNLOADS.file, pdf.parentFile)
            assertTrue(pdf.readText().contains("(KIN101 Textbook)") && pdf.readText().contains("revision 3"))
            // The annotations file path travels as an extra beside the PDF's URI.
            val xfdf = File(intent.getStringExtra(AttachmentPDFActivity.ATTACHMENT_FILE_PATH_KEY)!!)
            until { thumbnailShown("Textbook") }

            // Robolectric only records started activities, so the viewer is built by hand from the
            // same intent.
            val viewer = Robolectric.buildActivity(AttachmentPDFActivity::class.java, intent).setup().get()
            until { viewer.document != null }
            viewer.document!!.annotationProvider.addAnnotationToPage(Annotation(AnnotationType.NOTE, 0, RectF(72f, 720f, 96f, 696f), "Check origin"))
            viewer.onBackPressed()
            // Delivers the viewer's result to the main activity as Android would on return;
            // without it the main activity never sees the viewer close.
            shadowOf(rule.activity).receiveResult(intent, shadowOf(viewer).resultCode, shadowOf(viewer).resultIntent)

            // The uploaded copy sits under user1, named like the local annotations file, and the
            // two must match byte for byte.
            val remote = File(bucket, "user1/${xfdf.name}")
            until { remote.exists() }
            assertTrue(xfdf.readText().contains("Check origin"))
            assertEquals(xfdf.readText(), remote.readText())
            assertTrue(File(bucket, "user1/timestamps.json").readText().contains(xfdf.name))
            // The Annotated badge is found in the unmerged tree because it sits inside the card's
            // merged node.
            until { rule.onAllNodesWithContentDescription("Annotated", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

            // Deleting every annotation writes an empty file, here and in the bucket, so none come back on the next open.
            val all = EnumSet.allOf(AnnotationType::class.java)
            tapCard("Textbook")
            val reopened = startedIntent()
            val again = Robolectric.buildActivity(AttachmentPDFActivity::class.java, reopened).setup().get()
            // Waits until the saved note is loaded, so the removal below acts on it and not on an
            // empty provider.
            until { again.document?.annotationProvider?.getAllAnnotationsOfType(all)?.isNotEmpty() == true }
            again.document!!.annotationProvider.run { getAllAnnotationsOfType(all).forEach(::removeAnnotationFromPage) }
            again.onBackPressed()
            shadowOf(rule.activity).receiveResult(reopened, shadowOf(again).resultCode, shadowOf(again).resultIntent)
            until { !remote.readText().contains("Check origin") }
            assertFalse(xfdf.readText().contains("Check origin"))

            // A damaged annotations file opens the document with none; no error escapes to crash the app.
            val crashes = mutableListOf<Throwable>()
            // Uncaught errors on the test thread are collected instead of ending the test, so a
            // failure on load shows up in crashes.
            Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
            // Truncated XML stands for a damaged file.
            xfdf.writeText("<xfdf")
            val damaged = Robolectric.buildActivity(AttachmentPDFActivity::class.java, intent).setup().get()
            until { damaged.document != null }
            // Runs the main looper's pending tasks so that errors raised after the document loads
            // happen before the handler is removed.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.currentThread().uncaughtExceptionHandler = null
            assertEquals(emptyList<Throwable>(), crashes)
            assertTrue(damaged.document!!.annotationProvider.getAllAnnotationsOfType(all).isEmpty())
        } finally {
            System.clearProperty("firebase.storage.dir")
        }
    }

    @Test
    fun certificateDownloadsAndOpensInViewer() {
        openKin101()
        scrollTo("Certificate")
        tapCard("Certificate")
        val intent = startedIntent()
        assertEquals(AttachmentPDFActivity::class.java.name, intent.component?.className)
        val pdf = File(intent.data!!.path!!).readText()
        assertTrue(pdf, pdf.contains("(Certificate of Competency)") && pdf.contains("(Sam Student)"))
        // A certificate carries no annotations file.
        assertNull(intent.getStringExtra(AttachmentPDFActivity.ATTACHMENT_FILE_PATH_KEY))
        until { thumbnailShown("Certificate") }
    }

    @Test
    fun onlineTestBeginsResumesAndIsMarkedByTheServer() {
        openKin101()
        scrollTo("Online Test")
        tapCard("Online Test")
        waitFor("Begin Test")
        tap("Begin Test")
        waitFor("Question 1 of 4")
        // Next stays disabled until the question has an answer.
        rule.onNodeWithText("Next").assertIsNotEnabled()
        tap("Any indicator muscle")   // right
        tap("Next")
        waitFor("Question 2 of 4")
        tap("Priority")               // wrong
        // Moving back and then forward twice reaches question 3 without losing the answers given.
        tap("Previous")
        waitFor("Question 1 of 4")
        tap("Next")
        tap("Next")
        waitFor("Question 3 of 4")

        // Leave and come back: the test in progress resumes at the same question.
        rule.onNodeWithContentDescription("Go back").performClick()
        scrollTo("Online Test")
        tapCard("Online Test")
        waitFor("Resume")
        tap("Resume")
        waitFor("Question 3 of 4")
        tap("A new goal")              // wrong
        tap("Next")
        waitFor("Question 4 of 4")
        // Submit is absent until the last question has an answer.
        rule.onNodeWithText("Submit").assertDoesNotExist()
        tap("Frontal eminences")      // right
        tap("Submit")

        waitFor("Test Submitted")
        // Two right out of four gives a 50% mark, which does not pass; all four were answered, so
        // none are unanswered.
        listOf("Correct: 2", "Incorrect: 2", "Unanswered: 0", "Mark: 50%", "Pass: No").forEach { rule.onNodeWithText(it).assertExists() }
        tap("View your answers")
        waitFor("Thumb to little finger pad is which mode?")
        rule.onNodeWithText("A. Priority").assertExists()
        rule.onAllNodesWithContentDescription("I").assertCountEquals(2)
    }

    @Test
    fun purchaseShowsProductSummaryAndMaterials() {
        loginToStudy()
        tab(2).performClick()
        waitFor("Finger Mode Wall Chart")
        tap("Finger Mode Wall Chart")
        waitFor("Materials")
        // The product summary is loaded into a WebView as plain text, not Base64 as in the
        // enrollment description.
        assertTrue(viewsOf<WebView>().any { shadowOf(it).lastLoadData?.data == "Printable chart of every finger mode." })
        // The title appears on two nodes of the product screen.
        assertEquals(2, rule.onAllNodesWithText("Finger Mode Wall Chart").fetchSemanticsNodes().size)
        tapCard("Wall chart notes")
        assertTrue(File(startedIntent().data!!.path!!).readText().contains("(Wall chart notes)"))
    }

    @Test
    fun videosListWithThumbnailsOpensWebScreenOrPlayer() {
        openKin101()
        scrollTo("More")
        tapCard("More")
        waitFor("Video 1: Indicator muscle")
        scrollTo("Video 9: Review")
        until { thumbnailShown("Video 9: Review") }
        tap("Video 9: Review")
        // A streamed video opens in a web screen at its Vimeo player URL.
        until { viewsOf<WebView>().any { shadowOf(it).lastLoadedUrl == "https://player.vimeo.com/video/100000009" } }
        rule.onNodeWithContentDescription("Go back").performClick()
        scrollTo("Video download: Full balance")
        tap("Video download: Full balance")
        until { viewsOf<PlayerView>().isNotEmpty() }
        val player = viewsOf<PlayerView>().single().player!!
        // A download video plays natively; the media item's URI is the direct mp4 link.
        assertEquals("https://player.vimeo.com/external/100000011.mp4", player.currentMediaItem?.localConfiguration?.uri.toString())
    }

    @Test
    fun webLinksListAndTapOpensBrowser() {
        openKin101()
        tapCard("Web Links")
        waitFor("Reading list")
        rule.onNodeWithText("https://college.example/kin101/reading").assertExists()
        tap("College website")
        val intent = startedIntent()
        // Tapping a link hands its URL to any browser through ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://college.example/kin101", intent.dataString)
    }
}
