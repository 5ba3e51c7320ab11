/*
 * Builds a two-step password reset flow in Compose. The first screen asks for an email; the second
 * asks for the email, the reset code and the new password twice. Both screens read and write the
 * fields of a ForgotPasswordViewModel and call its load when they first compose.
 * addForgotPasswordScreensToGraph registers both routes, and the submit route reuses the model of
 * the back stack entry beneath it, so the email typed in step one carries over.
 */
package com.caltebex.kinesiology.profile

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable

import com.caltebex.kinesiology.app.TopBarManager
import com.caltebex.kinesiology.common.BaseContent
import com.caltebex.kinesiology.common.DetailsCard
import com.caltebex.kinesiology.common.FormCard

@Composable
fun ForgotPasswordScreen(
    navController: NavController,
    model: ForgotPasswordViewModel = viewModel(),
) {
    BaseContent(model) {
        LazyColumn(state = model.listState) {
            item {
                FormCard {
                    FormOther { ForgotPasswordDescription() }
                    // A null email shows as an empty field. Each edit is written straight to the
                    // model, and the button's enabled state is read from canRequestCode.
                    FormEmailField(
                        label = "Email",
                        email = model.email ?: "",
                        onChange = { model.email = it },
                    )
                    FormButton(
                        text = "Request Code",
                        enabled = model.canRequestCode,
                    ) {
                        // Navigation is passed to requestCode as a callback, so the move to the
                        // submit screen happens only when the model invokes it.
                        model.requestCode {
                            navController.navigate(routeToForgotPasswordSubmitCodeScreen())
                        }
                    }
                }
            }

            item { ForgotPasswordFooter() }
        }
    }

    // Keyed on Unit, load runs once when this screen enters composition, not on every
    // recomposition. It runs again only if the screen leaves composition and comes back.
    LaunchedEffect(Unit) {
        model.load()
    }
}

@Composable
private fun ForgotPasswordSubmitCodeScreen(
    controller: NavController,
    model: ForgotPasswordViewModel = viewModel(),
) {
    BaseContent(model) {
        LazyColumn(state = model.listState) {
            item {
                FormCard {
                    FormOther { ResetPasswordDescription() }
                    FormEmailField(
                        label = "Email",
                        email = model.email ?: "",
                        onChange = { model.email = it },
                    )
                    FormTextField(
                        label = "Reset Code",
                        text = model.resetToken ?: "",
                        onChange = { model.resetToken = it },
                    )
                    FormPasswordField(
                        label = "New Password",
                        password = model.newPassword ?: "",
                        onChange = { model.newPassword = it },
                    )
                    FormPasswordField(
                        label = "Confirm Password",
                        password = model.confirmedPassword ?: "",
                        onChange = { model.confirmedPassword = it },
                    )
                    FormButton(
                        text = "Submit",
                        enabled = model.canResetPassword,
                    ) {
                        // The move to the profile screen happens only if resetPassword invokes
                        // this callback. What popUpOnTop = true does is decided inside
                        // navigateToProfileScreen.
                        model.resetPassword {
                            controller.navigateToProfileScreen(popUpOnTop = true)
                        }
                    }
                }
            }
        }
    }

    LaunchedEffect(Unit) {
        model.load()
    }
}

@Composable
private fun ForgotPasswordDescription() {
    Text("Enter the email of your account and we will send you a code to reset your password.")
}

@Composable
private fun ResetPasswordDescription() {
    Text("Enter the code we sent to your email and choose a new password.")
}

@Composable
private fun ForgotPasswordFooter() {
    DetailsCard {
        DetailText("If the email does not arrive, check your spam folder or request the code again.")
    }
}

internal fun NavController.navigateToForgotPasswordScreen() {
    navigate("forgot-password")
}

/**
 * Registration and navigation both use this one route string, so they cannot drift apart.
 */
private fun routeToForgotPasswordSubmitCodeScreen() = "forgot-password-submit-code"

internal fun NavGraphBuilder.addForgotPasswordScreensToGraph(navController: NavController) {
    // The model is scoped to this back stack entry, so it lives as long as the request screen
    // stays on the stack.
    composable(route = "forgot-password") { backStackEntry ->
        val model = viewModel<ForgotPasswordViewModel>(backStackEntry)
        ForgotPasswordScreen(
            navController = navController,
            model = model,
        )
        // This call sits in the composable body, so the title is set again on each composition of
        // this destination.
        TopBarManager.setTitle("Forgot Password")
    }

    // This route needs an entry beneath it on the back stack. With none, previousBackStackEntry is
    // null and the !! throws.
    composable(route = routeToForgotPasswordSubmitCodeScreen()) {
        // Shares the view model of the screen that requested the code. The entry is taken once, so
        // recomposing while navigating on, when another entry is below, keeps the same model.
        val model = viewModel<ForgotPasswordViewModel>(remember(it) { navController.previousBackStackEntry!! })
        ForgotPasswordSubmitCodeScreen(
            controller = navController,
            model = model,
        )
        // As with the request screen, the title is reapplied on each composition of this
        // destination.
        TopBarManager.setTitle("Submit Code")
    }
}
