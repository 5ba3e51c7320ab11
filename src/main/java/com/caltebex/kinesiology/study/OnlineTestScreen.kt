/*
 * Shows the online test for one enrollment as a Compose screen and registers its navigation route.
 * OnlineTestScreen asks the view model to load once, then draws one list item whose card depends
 * on the view model's current state: start, resume, already passed, answering, submitted results,
 * or a review of each answer. Buttons are wired through small lambda factories that only forward
 * to view model methods. onlineTestScreenRoute writes the same path and query shape that
 * addOnlineTestScreenToGraph parses back, so the two must change together.
 */
package com.caltebex.kinesiology.study

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextDecoration
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable

import com.caltebex.kinesiology.app.theme.BrandIcons
import com.caltebex.kinesiology.app.theme.defaultPaddingDp
import com.caltebex.kinesiology.cloudserv.EnrollmentTestStatus
import com.caltebex.kinesiology.cloudserv.TestAnswer
import com.caltebex.kinesiology.cloudserv.TestAnswerStatus
import com.caltebex.kinesiology.cloudserv.TestChoice
import com.caltebex.kinesiology.cloudserv.TestResults
import com.caltebex.kinesiology.common.BaseContent
import com.caltebex.kinesiology.common.DetailsCard

/**
 * Entry composable; a null enrollmentId still draws the base content but never triggers a load.
 */
@Composable
fun OnlineTestScreen(
    enrollmentId: Long?,
    testStatus: EnrollmentTestStatus?,
    viewModel: OnlineTestViewModel = viewModel()
) {
    BaseContent(viewModel) {
        // The scroll state is read from the view model instead of being remembered here, so the
        // scroll position lasts as long as that view model does.
        LazyColumn(state = viewModel.listState) {
            onlineTestItems(model = viewModel)
        }
    }
    // Keyed on Unit, this runs once when the screen enters composition and is not restarted if
    // enrollmentId or testStatus later change.
    LaunchedEffect(Unit) {
        if (enrollmentId != null) {
            viewModel.load(enrollmentId, testStatus)
        }
    }
}

/**
 * Draws the current question with its options, the Previous and Next row, and a submit prompt when
 * the view model allows it.
 */
@Composable
private fun AnsweringCard(
    viewModel: OnlineTestViewModel,
    question: OnlineTestState.Answering.Question
) {
    DetailsCard {
        // The question index is zero-based, so index 0 of a 10-question test reads "Question 1 of
        // 10".
        DetailText(
            text = "Question ${question.index + 1} of ${viewModel.numberOfQuestions}",
            style = MaterialTheme.typography.h2
        )
        DetailText(text = question.body, horizontalArrangement = Arrangement.Start)
        // Each option is a tappable row, and its icon shows whether it is the selected choice.
        for (answer in question.answers) {
            DetailAction(
                when (answer.isSelected) {
                    true -> BrandIcons.CIRCLE_CHECKED
                    false -> BrandIcons.CIRCLE
                },
                answer.text,
                Arrangement.Start,
                TextDecoration.None,
                answerClickAction(model = viewModel, answer = answer)
            )
        }
        DetailOther(content = answeringCardExtra(model = viewModel))
        if (viewModel.canSubmit) {
            DetailText(text = "Ready to submit your answers?")
            DetailButton(text = "Submit", onClick = submitClick(model = viewModel))
        }
    }
}

/**
 * Offers the answer review only when the view model reports that result answers can be viewed.
 */
@Composable
private fun AlreadyPassedCard(viewModel: OnlineTestViewModel) {
    DetailsCard {
        DetailText(text = "You have passed this test")
        if (viewModel.canViewResultAnswers) {
            DetailButton(
                text = "View your answers",
                onClick = alreadyPassedViewAnswersClick(model = viewModel)
            )
        }
    }
}

/**
 * The begin-test card is always shown, and a second card for reviewing the previous attempt
 * appears only when result answers can be viewed.
 */
@Composable
private fun NewCard(viewModel: OnlineTestViewModel) {
    DetailsCard {
        DetailText(
            text = "Tap the button below when your are ready to begin the test.\nYou may only sit a test once every 24 hours."
        )
        DetailButton(text = "Begin Test", onClick = beginTestClick(model = viewModel))
    }
    if (viewModel.canViewResultAnswers) {
        DetailsCard {
            DetailText(text = "Or to view the answers to your previous test tap below")
            DetailButton(
                text = "View your answers",
                onClick = newCardViewAnswersClick(model = viewModel)
            )
        }
    }
}

@Composable
private fun ResumeCard(viewModel: OnlineTestViewModel) {
    DetailsCard {
        DetailText(text = "You already have a test in progress")
        DetailButton(text = "Resume", onClick = resumeClick(model = viewModel))
    }
}

/**
 * A null results object still confirms submission but shows a "not available" line instead of the
 * figures.
 */
@Composable
private fun ResultsCard(viewModel: OnlineTestViewModel, results: TestResults?) {
    DetailsCard {
        DetailText(text = "Test Submitted")
        when (results) {
            null -> DetailText(text = "Results are not available")
            else -> {
                DetailText(text = "Results")
                DetailOther(content = resultsDetailContent(results))
            }
        }

    }
    if (viewModel.canViewResultAnswers) {
        DetailsCard {
            DetailText(text = "Or to view the answers to your previous test tap below")
            DetailButton(
                text = "View your answers",
                onClick = resultsViewAnswersClick(model = viewModel)
            )
        }
    }
}

/**
 * One card per answered question, each tinted by its status.
 */
@Composable
private fun ResultsAnswersCard(answers: List<TestAnswer>) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        for (answer in answers) {
            DetailsCard {
                // A null status is passed to fromString as an empty string. The icon choice below
                // also handles a null return with a plain circle.
                val status = TestAnswerStatus.fromString(answer.status ?: "")
                // Every status other than CORRECT is red, including unanswered and unrecognised
                // ones.
                val color = when (status) {
                    TestAnswerStatus.CORRECT -> Color.Green
                    else -> Color.Red
                }
                val icon = when (status) {
                    TestAnswerStatus.CORRECT -> BrandIcons.CIRCLE_CHECKED
                    TestAnswerStatus.INCORRECT -> BrandIcons.CROSS
                    TestAnswerStatus.UNANSWERED -> BrandIcons.CIRCLE
                    null -> BrandIcons.CIRCLE
                }
                DetailOther(content = answerHeader(icon, color = color, answer = answer))
                // Each pair holds a choice and its display text, and each pair is drawn as its own
                // row.
                for (pair in answer.questions()) {
                    DetailOther(content = answerChoiceRow(pair, answer, color))
                }
            }
        }
    }
}

// One list item holding the card, or cards, of the current state.
private fun LazyListScope.onlineTestItems(model: OnlineTestViewModel) {
    item {
        when (val state = model.state) {
            is OnlineTestState.New -> NewCard(model)
            is OnlineTestState.Resume -> ResumeCard(model)
            is OnlineTestState.AlreadyPassed -> AlreadyPassedCard(model)
            is OnlineTestState.Answering -> AnsweringCard(model, state.question)
            is OnlineTestState.Results -> ResultsCard(model, state.results)
            is OnlineTestState.ResultAnswers -> ResultsAnswersCard(state.answers)
        }
    }
}

/**
 * Records the tapped option's choice in the view model.
 */
private fun answerClickAction(model: OnlineTestViewModel, answer: OnlineTestState.Answering.Question.Answer): () -> Unit =
    { model.setAnswerChoice(answer.choice) }

// Previous and Next are disabled at either end, and Next also until the question is answered.
private fun answeringCardExtra(model: OnlineTestViewModel): @Composable () -> Unit = {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Button(onClick = { model.moveToPreviousQuestion() }, enabled = model.canMoveToPreviousQuestion) {
            Text("Previous")
        }
        Button(onClick = { model.moveToNextQuestion() }, enabled = model.canMoveToNextQuestion) {
            Text("Next")
        }
    }
}

private fun submitClick(model: OnlineTestViewModel): () -> Unit = { model.submit() }

private fun beginTestClick(model: OnlineTestViewModel): () -> Unit = { model.beginTest() }

private fun resumeClick(model: OnlineTestViewModel): () -> Unit = { model.resumeTest() }

/**
 * The already-passed, new and results cards each have their own factory, but all three make the
 * same view model call.
 */
private fun alreadyPassedViewAnswersClick(model: OnlineTestViewModel): () -> Unit = { model.moveToResultAnswers() }

private fun newCardViewAnswersClick(model: OnlineTestViewModel): () -> Unit = { model.moveToResultAnswers() }

private fun resultsViewAnswersClick(model: OnlineTestViewModel): () -> Unit = { model.moveToResultAnswers() }

// A missing value reads "?".
private fun resultsDetailContent(results: TestResults): @Composable () -> Unit = {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Correct: ${results.correct ?: "?"}")
        Text("Incorrect: ${results.incorrect ?: "?"}")
        Text("Unanswered: ${results.unanswered ?: "?"}")
        Text("Mark: ${results.mark ?: "?"}")
        Text("Pass: ${results.pass ?: "?"}")
    }
}

/**
 * The raw status string serves as the icon's content description and may be null. A missing
 * question body shows a placeholder instead of an empty heading.
 */
private fun answerHeader(icon: ImageVector, color: Color, answer: TestAnswer): @Composable () -> Unit = {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Image(icon, answer.status, modifier = Modifier.padding(end = defaultPaddingDp), colorFilter = ColorFilter.tint(color))
        Text(answer.questionBody ?: "<TEXT MISSING>", style = MaterialTheme.typography.h3)
    }
}

// The user's own choice is ticked and takes the answer's colour; the other options stay plain.
private fun answerChoiceRow(pair: Pair<TestChoice, String>, answer: TestAnswer, color: Color): @Composable () -> Unit = {
    val chosen = answer.choice == pair.first.value
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Image(
            if (chosen) BrandIcons.CIRCLE_CHECKED else BrandIcons.CIRCLE,
            pair.first.value,
            modifier = Modifier.padding(end = defaultPaddingDp),
            colorFilter = ColorFilter.tint(if (chosen) color else Color.Gray)
        )
        // The row reads as the choice value, a dot and the option text, so choice value "A" with
        // text "Knee" gives "A. Knee".
        Text("${pair.first.value}. ${pair.second}", color = if (chosen) color else Color.Unspecified)
    }
}

/**
 * For example, enrollmentId 42 with a status gives "online-test/42?testStatus=" followed by that
 * status's value. A null status gives just "online-test/42", which leaves the optional query
 * argument unset. The value is appended without URL encoding.
 */
fun onlineTestScreenRoute(enrollmentId: Long, testStatus: EnrollmentTestStatus?): String {
    var route = "online-test/$enrollmentId"
    if (testStatus != null) {
        route += "?testStatus=${testStatus.value}"
    }
    return route
}

fun NavController.navigateToOnlineTestScreen(
    enrollmentId: Long,
    testStatus: EnrollmentTestStatus?
) {
    // Pushes the screen by building its route string, so callers never write the pattern
    // themselves.
    navigate(onlineTestScreenRoute(enrollmentId = enrollmentId, testStatus = testStatus))
}

/**
 * The testStatus query part is optional in the pattern. An enrollmentId that is not a valid Long
 * becomes null, so no load happens. A testStatus string that matches no EnrollmentTestStatus value
 * becomes null and is passed on as if it were absent.
 */
fun NavGraphBuilder.addOnlineTestScreenToGraph() {
    composable(
        route = "online-test/{enrollmentId}?testStatus={testStatus}",
        content = {
            // Route arguments are not typed, so both arrive as strings
            OnlineTestScreen(
                enrollmentId = it.arguments?.getString("enrollmentId")?.toLongOrNull(),
                testStatus = it.arguments?.getString("testStatus")?.let { value ->
                    EnrollmentTestStatus.values().firstOrNull { status -> status.value == value }
                }
            )
        }
    )
}
