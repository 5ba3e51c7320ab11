/*
 * Models each state of an online test flow as a closed set of cases, so callers can branch over
 * all of them exhaustively; only Answering, Results and ResultAnswers carry data.
 */
package com.caltebex.kinesiology.study

import com.caltebex.kinesiology.cloudserv.TestAnswer
import com.caltebex.kinesiology.cloudserv.TestChoice
import com.caltebex.kinesiology.cloudserv.TestResults

sealed class OnlineTestState {
    class Resume : OnlineTestState()
    class New : OnlineTestState()
    class AlreadyPassed : OnlineTestState()
    class Answering(val question: Question) : OnlineTestState() {

        class Question(
            val index: Int,
            val body: String,
            val answers: List<Answer>
        ) {
            data class Answer(
                val choice: TestChoice,
                val text: String,
                val isSelected: Boolean
            )
        }
    }
    /**
     * The results may be null, so consumers must handle that case.
     */
    data class Results(val results: TestResults?) : OnlineTestState()
    data class ResultAnswers(val answers: List<TestAnswer>) : OnlineTestState()
}
