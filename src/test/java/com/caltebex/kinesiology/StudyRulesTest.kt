/*
 * Unit tests of study-area rules with no UI. They cover which grid documents are kept and marked
 * annotated, and how an enrollment's unit data is split into videos, courseware, student aids and
 * assessments. They also cover how the study list handles a late reply and failures, and how an
 * online test moves between its states. Collaborators a path never uses come from none(), a proxy
 * whose every call returns null; the calls that matter are object expressions, some delegating the
 * rest to none(). The online test model keeps answers in a map-backed cache and its place in a
 * map-backed preference store, so a second model over the same two resumes the first one's test.
 */
package com.caltebex.kinesiology

import com.caltebex.kinesiology.attachments.Attachment
import com.caltebex.kinesiology.attachments.AttachmentCacheImpl
import com.caltebex.kinesiology.attachments.AttachmentRepository
import com.caltebex.kinesiology.attachments.AttachmentRepositoryType
import com.caltebex.kinesiology.attachments.AttachmentsGridViewModel
import com.caltebex.kinesiology.cloudserv.*
import com.caltebex.kinesiology.common.FileSyncService
import com.caltebex.kinesiology.common.UserFavoriteEnrollmentIdsStore
import com.caltebex.kinesiology.common.UserPrefsStore
import com.caltebex.kinesiology.study.EnrollmentRepository
import com.caltebex.kinesiology.study.EnrollmentViewModel
import com.caltebex.kinesiology.study.OnlineTestState
import com.caltebex.kinesiology.study.OnlineTestViewModel
import com.caltebex.kinesiology.study.PurchaseViewModel
import com.caltebex.kinesiology.study.PurchasesRepository
import com.caltebex.kinesiology.study.StudyViewModel
import com.caltebex.kinesiology.video.VideosViewModel
import android.os.Looper
import kotlinx.coroutines.CompletableDeferred
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files

/** An interface no path of a test calls into: every call returns null. */
internal inline fun <reified T> none(): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, _, _ -> null } as T

/** The grid's revision rule, on plain JUnit. */
class StudyGridRulesTest {
    /**
     * A textbook document whose code and revision can be set or left null.
     */
    private fun doc(id: Long, code: String?, revision: Int?) =
        Attachment.Document(UnitAttachment(id = id, code = code, revision = revision, type = "textbook"), null, null)

    @Test
    fun gridKeepsHighestRevisionPerCodeAndAnnotatedOlderOnes() {
        val root = Files.createTempDirectory("downloads").toFile()
        File(root, "UnitAnnotations-1-1.xfdf").writeText("<xfdf/>")              // annotated here
        val remote = object : FileSyncService {                                    // annotated on another device
            override suspend fun syncFile(itemName: String, file: File) {}
            override fun remoteFileExists(itemName: String) = itemName == "UnitAnnotations-4-1.xfdf"
        }
        // Apart from the file sync service and the cache over the temp folder, each collaborator
        // returns null on every call.
        val repository = AttachmentRepository(AttachmentRepositoryType.UNIT, AttachmentCacheImpl(root, "Unit", none()),
            none(), none(), none(), none(), remote)
        val model = AttachmentsGridViewModel(repository)
        val all = listOf(doc(1, "TB", 1), doc(2, "TB", 3), doc(3, "TB", 2), doc(4, "AJ", 1), doc(5, "AJ", 2),
            doc(6, "SA", 1), doc(7, null, 1), Attachment.WebLinks())
        model.load(all)
        // For each code only the highest revision stays, plus older revisions that are annotated.
        // TB has revisions 1, 3 and 2, so 3 stays, 1 stays as annotated and 2 is dropped. AJ keeps
        // 2 and its annotated 1. The single SA, the document without a code and the web links pass
        // through.
        assertEquals(listOf(all[0], all[1], all[3], all[4], all[5], all[6], all[7]), model.items.map { it.attachment })
        // The local annotation file and the remote name mark the documents with ids 1 and 4, which
        // are the first and third kept items.
        assertEquals(listOf(true, false, true, false, false, false, false), model.items.map { it.annotated })
    }
}

/** The enrollment and online test view models with fake services (Robolectric for their main dispatcher). */
@RunWith(RobolectricTestRunner::class)
class StudyModelRulesTest {
    /** Runs the snapshot-apply work the state writes queued, before Robolectric drops the queue for the next test. */
    @After fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun enrollmentMapsAttachmentsSevenVideosThenMore() {
        fun video(n: Int) = UnitExternalLink("Video $n", "https://vimeo.com/10$n")
        // Eight videos listed from 8 down to 1, plus one web link and one mailto link.
        var links = (8 downTo 1).map(::video) + UnitExternalLink("Site", "https://college.example") +
            UnitExternalLink("Mail", "mailto:office@college.example")
        // This is a lambda, so each load reads the current links; reassigning them below changes
        // the unit returned by the second load.
        val enrollment = { Enrollment(id = 9, status = "nyc", collegeMark = 40, testStatus = "failredo", canDownloadCertificate = false,
            unitEmbedded = Unit(id = 3, hasCollegeMark = true, hasOnlineTest = true, externalLinks = links,
                articlesTiny = listOf(UnitTinyArticle("Guide", 4), UnitTinyArticle(null, 5)))) }
        val service = object : EnrollmentsService {
            override suspend fun listEnrollments(categories: List<EnrollmentCategory>, page: ListResultPage) = TODO()
            override suspend fun viewEnrollment(id: Long) = Result.success<Enrollment?>(enrollment())
            override suspend fun requestUnitAttachmentDownloadLink(attachmentId: Long) = TODO()
            override suspend fun requestCertificateDownloadLink(enrollmentId: Long) = TODO()
            // One attachment per type, the last with an upper-case type.
            override suspend fun listUnitAttachments(unitId: Long, page: ListResultPage) = Result.success(ListResult(listOf(
                UnitAttachment(id = 1, type = "studyaid", name = "Chart"), UnitAttachment(id = 2, type = "activitesjnl"),
                UnitAttachment(id = 3, type = "certmaster"), UnitAttachment(id = 4, type = "TEXTBOOK"))))
        }
        val favorites = object : UserFavoriteEnrollmentIdsStore {
            override val favoriteEnrollmentIds = emptySet<Long>()
            override fun storeFavoriteEnrollmentIds(ids: Set<Long>) {}
        }
        val model = EnrollmentViewModel(EnrollmentRepository(service, none(), none()), favorites)
        model.load(9, false)

        // The videos are expected in order 1 to 8, even though the links list them from 8 down.
        val videos = (1..8).map { Attachment.Video(android.net.Uri.parse("https://vimeo.com/10$it"), "Video $it") }
        // Eight videos exceed seven, so the first seven are kept and MoreVideos is added.
        assertEquals(videos.take(7) + Attachment.MoreVideos(), model.truncatedVideos)
        // The shared list still holds all eight.
        assertEquals(videos, VideosViewModel.sharedAttachments)
        // Only the journal and textbook types become courseware, the upper-case TEXTBOOK included;
        // certmaster is not among them.
        assertEquals(listOf("Journal", "Textbook"), model.courseware.map { (it as Attachment.Document).altTitle })
        // Student aids begin with the studyaid document, id 1; the two items after it are not
        // documents.
        assertEquals(listOf(1L, null, null), model.studentAids.map { (it as? Attachment.Document)?.model?.id })
        // Of the two tiny articles only the one with a title appears, and the two non-video links
        // give one WebLinks entry.
        assertEquals(listOf(Attachment.Article(ArticleKey.Id(4), "Guide"), Attachment.WebLinks()), model.studentAids.drop(1))
        // The status strings "nyc" and "failredo" map to their enum values, alongside the college
        // mark 40 and the enrollment id 9.
        assertEquals(listOf(Attachment.CollegeMark(EnrollmentStatus.NYC, 40), Attachment.OnlineTest(9, EnrollmentTestStatus.FAIL_REDO)),
            model.assessments)

        // With exactly seven videos and no other links, neither MoreVideos nor WebLinks is
        // expected.
        links = (1..7).map(::video)
        model.load(9, false)
        assertEquals(videos.take(7), model.truncatedVideos)
        assertEquals(listOf(Attachment.Article(ArticleKey.Id(4), "Guide")), model.studentAids.drop(1))
    }

    @Test
    fun studyListFollowsTheLastTabAndFailuresEndLoading() {
        // The career fetch ends only when this deferred is completed, which the test does after
        // switching tabs.
        val careerReply = CompletableDeferred<Result<ListResult<Enrollment>>>()
        // Only the career category gets a reply; every other category and every enrollment view
        // fail at once.
        val enrollments = object : EnrollmentsService by none<EnrollmentsService>() {
            override suspend fun listEnrollments(categories: List<EnrollmentCategory>, page: ListResultPage) =
                if (EnrollmentCategory.CAREER in categories) careerReply.await() else Result.failure(Exception("Offline"))
            override suspend fun viewEnrollment(id: Long) = Result.failure<Enrollment?>(Exception("Unit closed"))
        }
        val chart = Purchase(id = 1, productName = "Chart", productType = "DOWNLOAD")
        val purchases = object : PurchasesService by none<PurchasesService>() {
            override suspend fun listPurchases(page: ListResultPage) = Result.success(ListResult(listOf(chart)))
        }
        val model = StudyViewModel(EnrollmentRepository(enrollments, none(), none()), none(), PurchasesRepository(purchases, none()))

        // Career's fetch ends after the Purchases tab is chosen: Purchases keeps its own list.
        model.load(StudyViewModel.Category.CAREER, false)
        model.load(StudyViewModel.Category.PURCHASE, false)
        careerReply.complete(Result.success(ListResult(listOf(Enrollment(id = 5, unitEmbedded = Unit(id = 3))))))
        // Runs the main-looper work queued by the completed reply before the check.
        shadowOf(Looper.getMainLooper()).idle()
        // The late career result does not replace the list, because Purchases was loaded last.
        assertEquals(listOf(StudyViewModel.Item.Purchase(chart)), model.items)

        // A failed fetch, or a purchase not in the cache, shows the error and ends loading.
        model.load(StudyViewModel.Category.PROFESSIONAL, false)
        assertEquals("Offline" to false, model.alertMessage to model.isLoading)
        val enrollment = EnrollmentViewModel(EnrollmentRepository(enrollments, none(), none()), none()).apply { load(9, false) }
        assertEquals("Unit closed" to false, enrollment.alertMessage to enrollment.isLoading)
        val purchase = PurchaseViewModel(PurchasesRepository(purchases, none())).apply { load(7, true) }
        assertEquals("Purchase data not available" to false, purchase.alertMessage to purchase.isLoading)
    }

    /**
     * Answers beginTest with whatever begin holds at the time, so the test can switch from refusal
     * to success between calls. It records the answers endTest receives, and endTest reports
     * success with no results.
     */
    private class FakeTests(var begin: ValidationResult<ListResult<TestAnswer>>) : TestService {
        var sent: List<TestAnswer>? = null
        override suspend fun beginTest(enrollmentId: Long) = Result.success(begin)
        override suspend fun endTest(enrollmentId: Long, answers: List<TestAnswer>) =
            Result.success(ValidationResultWithMeta<ValidationResultMessage, TestResults>(success = true)).also { sent = answers }
        override suspend fun listTestResultsAnswers(enrollmentId: Long, page: ListResultPage) = TODO()
        override suspend fun listAnswers(enrollmentId: Long, page: ListResultPage) = TODO()
    }

    @Test
    fun onlineTestStatesFollowStatusCacheAndServerAnswers() {
        val cached = mutableMapOf<String, List<TestAnswer>>()
        val cache = object : TestCache {
            // Copies are stored so that later changes to the model's answers do not alter what was
            // cached until the next save.
            override suspend fun saveTestAnswers(key: String, answers: List<TestAnswer>) { cached[key] = answers.map { it.copy() } }
            override suspend fun loadTestAnswers(key: String) = cached[key]
        }
        val prefs = object : UserPrefsStore {
            // Preferences live in this map for the whole test and are shared by every model built
            // below.
            val map = mutableMapOf<String, String?>()
            override fun preference(key: String) = map[key]
            override fun storePreference(key: String, value: String?) { map[key] = value }
        }
        // Q1 has options a and b; Q2 has a, an empty C and d.
        val answers = listOf(TestAnswer(id = 1, questionId = 11, questionBody = "Q1", questionOptionA = "a", questionOptionB = "b"),
            TestAnswer(id = 2, questionId = 12, questionBody = "Q2", questionOptionA = "a", questionOptionC = "", questionOptionD = "d"))
        // Begins are refused until the reply is switched below.
        val service = FakeTests(ValidationResult(errors = listOf(ValidationError("id", "Test closed")), success = false))
        fun model() = OnlineTestViewModel(cache, service, prefs)

        // A passed test with nothing cached offers its answers only; a refused begin keeps New and shows the server's reason.
        assertTrue(model().apply { load(5, EnrollmentTestStatus.PASS) }.run { state is OnlineTestState.AlreadyPassed && canViewResultAnswers })
        val first = model().apply { load(5, EnrollmentTestStatus.READY) }
        assertFalse(first.canViewResultAnswers)
        first.beginTest()
        assertTrue(first.state is OnlineTestState.New)
        assertEquals("Test closed", first.alertMessage)

        service.begin = ValidationResult(obj = ListResult(answers), success = true)
        first.beginTest()
        val q1 = (first.state as OnlineTestState.Answering).question
        // Options left null are not offered.
        assertEquals(listOf("a", "b"), q1.answers.map { it.text })
        // With no choice made yet, neither moving on nor submitting is allowed.
        assertFalse(first.canMoveToNextQuestion || first.canSubmit)
        first.setAnswerChoice(TestChoice.B)
        // A choice on the first of two questions allows moving on but not submitting.
        assertTrue(first.canMoveToNextQuestion && !first.canSubmit)
        first.moveToNextQuestion()
        // The empty option C is dropped too, leaving A and D.
        assertEquals(listOf(TestChoice.A, TestChoice.D), (first.state as OnlineTestState.Answering).question.answers.map { it.choice })
        first.setAnswerChoice(TestChoice.D)
        // On the last question with a choice made, submit and back are allowed and there is no
        // next.
        assertTrue(first.canSubmit && first.canMoveToPreviousQuestion && !first.canMoveToNextQuestion)

        // A new screen resumes the cached answers at the stored question; a stored index past the end falls back to the first.
        val resumed = model().apply { load(5, EnrollmentTestStatus.READY) }
        assertTrue(resumed.state is OnlineTestState.Resume)
        resumed.resumeTest()
        // The choice made before is selected again.
        assertEquals(listOf(false, true), (resumed.state as OnlineTestState.Answering).question.answers.map { it.isSelected })
        // With two questions only indexes 0 and 1 exist, so 7 is out of range.
        prefs.storePreference(OnlineTestViewModel.detailsCurrentIndexKey(5), "7")
        resumed.resumeTest()
        assertEquals(0, (resumed.state as OnlineTestState.Answering).question.index)

        // Submitting sends the choices; results may come without marks; after it a new screen begins afresh.
        resumed.submit()
        // The choices are sent as their letters, B and D.
        assertEquals(listOf("B", "D"), service.sent?.map { it.choice })
        // endTest returned no meta, so the results carry null.
        assertEquals(OnlineTestState.Results(null), resumed.state)
        assertTrue(resumed.canViewResultAnswers)
        // A FAIL_REDO status starts in New and still allows viewing the last results.
        assertTrue(model().apply { load(5, EnrollmentTestStatus.FAIL_REDO) }.run { state is OnlineTestState.New && canViewResultAnswers })
    }
}
