/*
 * Builds an enquiry form and registers it as a navigation destination. Each field writes straight
 * into the view model, and Submit stays disabled until canSubmit passes. A successful submit shows
 * an alert, and leaving that alert pops the screen.
 */
package com.caltebex.kinesiology.explore

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.caltebex.kinesiology.app.TopBarManager
import com.caltebex.kinesiology.common.BaseContent
import com.caltebex.kinesiology.common.FormCard

@Composable
internal fun EnquiryScreen(
        navController: NavController,
        outletId: Long?,
        model: EnquiryViewModel = viewModel()
) {

    BaseContent(model) {

        FormCard {
            FormTextField(
                    label = "Message",
                    text = model.message,
                    maxLines = 10,
                    onChange = { model.message = it }
            )

            // Name, email and phone may be null in the model, so an empty string is shown until
            // the user types.
            FormTextField(
                    label = "Name",
                    text = model.name ?: "",
                    onChange = { model.name = it }
            )

            FormEmailField(
                    label = "Email",
                    email = model.email ?: "",
                    onChange = { model.email = it }
            )

            FormTextField(
                    label = "Phone",
                    text = model.phone ?: "",
                    onChange = { model.phone = it }
            )

            FormButton(
                    text = "Submit",
                    enabled = model.canSubmit(),
                    onClick = {
                        model.submit {
                            // Popping waits for the alert's callback, so the user sees the
                            // confirmation first.
                            model.showAlert("Your enquiry has been submitted") {
                                navController.popBackStack()
                            }
                        }
                    }
            )
        }
    }

    // Keyed on Unit, so load runs once per entry and does not rerun if outletId changes.
    LaunchedEffect(Unit) { model.load(outletId) }
}

/**
 * A value of 42 gives "enquiry/42", and null gives "enquiry/null".
 */
fun enquiryScreenRoute(outletId: Long?) = "enquiry/$outletId"

fun NavController.navigateToEnquiryScreen(outletId: Long?) {
    navigate(enquiryScreenRoute(outletId))
}

fun NavGraphBuilder.addEnquiryScreenToGraph(navController: NavController) {
    composable(route = "enquiry/{outletId}") {
        // Any non-numeric argument, "null" included, becomes null instead of throwing.
        val outletId = it.arguments?.get("outletId")?.toString()?.toLongOrNull()
        EnquiryScreen(navController, outletId)

        TopBarManager.setTitle("Enquiry")
    }
}
