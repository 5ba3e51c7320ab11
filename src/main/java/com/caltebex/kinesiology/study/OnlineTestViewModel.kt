/*
 * Runs an online test for one enrollment. load reads any cached answers and picks between
 * resuming, starting fresh or showing an already-passed screen. beginTest fetches the questions
 * from the service, the user then moves between questions and picks choices, and submit ends the
 * test and shows results. The answer list in testAnswers is written to the cache after each begin
 * and each choice, and the current question index goes to the preferences store, so a later load
 * and resumeTest return to the same place. load must run first, since it sets the enrollmentId
 * every later call uses.
 */
package com.caltebex.kinesiology.study

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.caltebex.kinesiology.cloudserv.EnrollmentTestStatus
import com.caltebex.kinesiology.cloudserv.ListResultPage
import com.caltebex.kinesiology.cloudserv.TestAnswer
import com.caltebex.kinesiology.cloudserv.TestCache
import com.caltebex.kinesiology.cloudserv.TestCacheImpl
import com.caltebex.kinesiology.cloudserv.TestChoice
import com.caltebex.kinesiology.cloudserv.TestResults
import com.caltebex.kinesiology.cloudserv.TestService
import com.caltebex.kinesiology.cloudserv.TestServiceImpl
import com.caltebex.kinesiology.common.BaseViewModel
import com.caltebex.kinesiology.common.LocalFolder
import com.caltebex.kinesiology.common.UserPrefsStore
import com.caltebex.kinesiology.common.UserSession
import kotlinx.coroutines.launch

class OnlineTestViewModel(
    private val cache: TestCache = TestCacheImpl(LocalFolder.DOWNLOADS.file),
    private val service: TestService = TestServiceImpl(UserSession),
    private val detailsStore: UserPrefsStore = UserSession,
) : BaseViewModel() {

    var state: OnlineTestState by mutableStateOf(OnlineTestState.New())
        private set
    var canViewResultAnswers by mutableStateOf(false)
        private set

    /**
     * Stays 0 until load sets it; every cache key, preference key and service call uses it.
     */
    private var enrollmentId: Long = 0
    private var testAnswers: List<TestAnswer>? = null

    val numberOfQuestions get() = testAnswers?.size ?: 0

    fun load(enrollmentId: Long, testStatus: EnrollmentTestStatus?) {
        setLoading(true)
        this.enrollmentId = enrollmentId

        viewModelScope.launch {
            testAnswers = cache.loadTestAnswers(answersCacheKey(enrollmentId))

            // Only these three statuses allow viewing result answers on load; a successful submit
            // also turns it on.
            canViewResultAnswers = testStatus in setOf(
                EnrollmentTestStatus.PASS,
                EnrollmentTestStatus.FAIL_REDO,
                EnrollmentTestStatus.FAIL_PENDING,
            )

            state = when {
                // A cached list with at least one entry means an unfinished test, so the screen
                // offers to resume. A null or empty list falls through to the status check.
                !testAnswers?.ifEmpty { null }.isNullOrEmpty() -> OnlineTestState.Resume()
                // Any status other than PASS, including null, leads to a new test.
                testStatus != EnrollmentTestStatus.PASS -> OnlineTestState.New()
                else -> OnlineTestState.AlreadyPassed()
            }

            setLoading(false)
        }
    }

    fun beginTest() {
        setLoading(true)

        // The id is copied before launching, so the coroutine uses the value from the time of the
        // call.
        val enrollmentId = this.enrollmentId
        viewModelScope.launch {
            service.beginTest(enrollmentId)
                .onSuccess { result ->
                    val items = result.obj?.items
                    // A call that completes can still be rejected: a success flag that is not
                    // true, or a missing item list, shows the first server error.
                    if (
                        result.success != true ||
                        items == null
                    ) {
                        showError(result.errors?.firstOrNull()?.message)
                    } else {
                        testAnswers = items
                        // The test starts at question 0 and the answers are cached at once. An
                        // empty item list makes questionForIndex(0) null, which shows the error.
                        questionForIndex(0)?.let { question ->
                            state = OnlineTestState.Answering(question)
                            saveTestAnswers()
                        } ?: showError("Could not load a question to begin test")
                    }
                }.onFailure {
                    showError(it.localizedMessage)
                }

            setLoading(false)
        }
    }

    /**
     * True only on the last question once it has a choice, e.g. with 10 answers at index 9, 9 + 1
     * == 10.
     */
    val canSubmit: Boolean
        get() {
            val questionIndex = (state as? OnlineTestState.Answering)?.question?.index
            val currentQuestionAnswered =
                questionIndex?.let { testAnswers?.getOrNull(it)?.choice } != null
            return if (questionIndex == null) {
                false
            } else {
                (questionIndex + 1 == (testAnswers?.size ?: 0)) && currentQuestionAnswered
            }
        }

    /**
     * With 10 answers at index 3, 4 < 10 holds, so moving on is allowed once question 3 has a
     * choice.
     */
    val canMoveToNextQuestion: Boolean
        get() {
            val questionIndex = (state as? OnlineTestState.Answering)?.question?.index
            val currentQuestionAnswered =
                questionIndex?.let { testAnswers?.getOrNull(it)?.choice } != null
            return if (questionIndex == null) {
                false
            } else {
                (questionIndex + 1 < (testAnswers?.size ?: 0)) && currentQuestionAnswered
            }
        }

    /**
     * False on the first question and whenever no question is shown.
     */
    val canMoveToPreviousQuestion: Boolean
        get() = (state as? OnlineTestState.Answering)?.question?.index
            ?.let { it > 0 } ?: false

    fun resumeTest() {
        // The stored index defaults to 0. If it is out of range for the current list, the first
        // question is used. With no questions at all, an error is shown.
        val questionIndex =
            detailsStore.preference(detailsCurrentIndexKey(enrollmentId))?.toInt() ?: 0
        questionForIndex(questionIndex)?.let { question ->
            state = OnlineTestState.Answering(question)
        } ?: questionForIndex(0)?.let { question ->
            state = OnlineTestState.Answering(question)
        } ?: showError("Could not load a question to resume test")
    }

    /**
     * Does not check canMoveToNextQuestion; past the last index questionForIndex returns null and
     * the state stays as it is.
     */
    fun moveToNextQuestion() {
        (state as? OnlineTestState.Answering)?.question?.let { question ->
            moveToQuestionIndex(question.index + 1)
        }
    }

    fun moveToPreviousQuestion() {
        (state as? OnlineTestState.Answering)?.question?.let { question ->
            moveToQuestionIndex(question.index - 1)
        }
    }

    fun moveToResultAnswers() {
        val enrollmentId = this.enrollmentId
        setLoading(true)

        viewModelScope.launch {
            // Requests every answer page at once; a null item list becomes an empty list.
            service.listAnswers(enrollmentId, ListResultPage.All())
                .onSuccess {
                    state = OnlineTestState.ResultAnswers(it.items ?: listOf())
                }
                .onFailure {
                    showError(it.localizedMessage)
                }
            setLoading(false)
        }
    }

    private fun moveToQuestionIndex(index: Int) {
        val enrollmentId = this.enrollmentId
        questionForIndex(index)?.let {
            state = OnlineTestState.Answering(it)
            // The index is stored only when a question exists for it, so a saved index pointed at
            // a real question when it was written.
            detailsStore.storePreference(detailsCurrentIndexKey(enrollmentId), "$index")
        }
    }

    /**
     * Builds the display form of one cached answer. Options that are null or empty are skipped, so
     * a question with only A, B and D filled shows three answers. isSelected compares the stored
     * choice string with each choice value.
     */
    private fun questionForIndex(index: Int): OnlineTestState.Answering.Question? {
        return testAnswers?.getOrNull(index)?.let { answer ->
            val questionBody = answer.questionBody ?: "<TEXT MISSING>"

            val answers: MutableList<OnlineTestState.Answering.Question.Answer> = mutableListOf()
            for (choice in TestChoice.entries) {
                val answerBody = when (choice) {
                    TestChoice.A -> answer.questionOptionA
                    TestChoice.B -> answer.questionOptionB
                    TestChoice.C -> answer.questionOptionC
                    TestChoice.D -> answer.questionOptionD
                    TestChoice.E -> answer.questionOptionE
                    TestChoice.F -> answer.questionOptionF
                }
                if (!answerBody.isNullOrEmpty()) {
                    // The choice is rebuilt from its string value; if fromString yields null, that
                    // option is left out.
                    TestChoice.fromString(choice.value)?.let {
                        answers.add(
                            OnlineTestState.Answering.Question.Answer(
                                choice = it,
                                text = answerBody,
                                isSelected = answer.choice == it.value
                            )
                        )
                    }
                }
            }

            OnlineTestState.Answering.Question(
                index = index,
                body = questionBody,
                answers = answers
            )
        }
    }

    private fun saveTestAnswers() {
        val enrollmentId = this.enrollmentId
        // Nothing is saved while no answers are loaded.
        val testAnswers = this.testAnswers ?: return
        viewModelScope.launch {
            cache.saveTestAnswers(answersCacheKey(enrollmentId), testAnswers)
        }
    }

    fun setAnswerChoice(choice: TestChoice) {
        val question = (state as? OnlineTestState.Answering)?.question
        if (question != null) {
            val index = question.index
            // Only the entry at the shown index gets the new choice; the others pass through
            // unchanged.
            testAnswers = testAnswers?.mapIndexed { i, testAnswer ->
                if (i == index) {
                    testAnswer.choice = choice.value
                }
                testAnswer
            }

            // The question is rebuilt so each answer's isSelected flag reflects the new choice. The
            // changed state then redraws the screen.
            questionForIndex(index)?.let { question ->
                state = OnlineTestState.Answering(question)
                saveTestAnswers()
            }
        } else {
            // Picking a choice while no question is shown is reported rather than ignored.
            showError("Incorrect State")
        }
    }

    fun submit() {
        setLoading(true)

        val enrollmentId = this.enrollmentId
        val testAnswers = testAnswers ?: return
        viewModelScope.launch {
            service.endTest(enrollmentId, testAnswers)
                .onSuccess { result ->
                    if (result.success != true) {
                        showError(result.errors?.firstOrNull()?.message)
                    } else {
                        state = OnlineTestState.Results(result.meta)
                        // An empty list replaces the cached answers, so the next load finds
                        // nothing to resume and falls through to the status check.
                        cache.saveTestAnswers(answersCacheKey(enrollmentId), listOf())
                        canViewResultAnswers = true
                    }
                }.onFailure {
                    showError(it.localizedMessage)
                }

            setLoading(false)
        }
    }

    companion object {
        /**
         * Keys are scoped per enrollment, e.g. enrollment 42 gives "OnlineTestAnswers-42", so
         * separate tests never share cached answers or positions.
         */
        fun answersCacheKey(enrollmentId: Long) = "OnlineTestAnswers-${enrollmentId}"
        fun detailsCurrentIndexKey(enrollmentId: Long) = "OnlineTestCurrentIndex-${enrollmentId}"
    }
}
