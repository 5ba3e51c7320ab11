/*
 * Shows one profile form that serves both registration and profile updates, plus the navigation
 * helpers that open it. The caller URL-encodes an optional completion route into the path, using a
 * single space for none, and stores any external login profile in its own saved state. The graph
 * entry decodes the route, reads the profile back from the previous entry and passes both to the
 * screen. The screen binds each field to the view model, loads it once, and after a successful
 * submit either opens the completion route or pops back.
 */
package com.caltebex.kinesiology.profile

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable

import com.caltebex.kinesiology.app.TopBarManager
import com.caltebex.kinesiology.common.BaseContent
import com.caltebex.kinesiology.common.FormCard

import java.net.URLDecoder
import java.net.URLEncoder

@Composable
fun UserComposeScreen(
    navController: NavController,
    completionRoute: String?,
    externalLoginProfile: ExternalLoginProfile?,
    viewModel: UserComposeViewModel = viewModel()
) {
    // Any mode other than UPDATING is titled "Register".
    TopBarManager.setTitle(
        when (viewModel.mode) {
            UserComposeViewModel.Mode.UPDATING -> "Update Profile"
            else ->  "Register"
        }
    )

    BaseContent(viewModel, true) {
        LazyColumn(
            state = viewModel.listState
        ) {
            item {
                FormCard {
                    FormSpacer()

                    FormTextField(
                        label = "First Name",
                        text = viewModel.firstName ?: "",
                        onChange = { viewModel.firstName = it}
                    )

                    FormTextField(
                        label = "Last Name",
                        text = viewModel.lastName ?: "",
                        onChange = { viewModel.lastName = it}
                    )

                    FormTextField(
                        label = "About Me",
                        text = viewModel.about ?: "",
                        onChange = { viewModel.about = it},
                        maxLines = 3
                    )

                    FormTextField(
                        label = "Email",
                        text = viewModel.email ?: "",
                        onChange = { viewModel.email = it}
                    )

                    // Password and confirmation fields appear only in REGISTERING_WITH_EMAIL mode.
                    if (viewModel.mode == UserComposeViewModel.Mode.REGISTERING_WITH_EMAIL) {
                        FormSpacer()

                        FormPasswordField(
                            label = "Password",
                            password = viewModel.password ?: "",
                            onChange = { viewModel.password = it}
                        )

                        FormPasswordField(
                            label = "Confirm Password",
                            password = viewModel.confirmedPassword ?: "",
                            onChange = { viewModel.confirmedPassword = it}
                        )
                    }

                    FormSpacer()

                    FormButton(
                        text = "Save",
                        enabled = viewModel.canSubmit(),
                        onClick = {
                            viewModel.submit {
                                // A blank route counts as absent, so the " " placeholder falls
                                // through to popBackStack.
                                val targetRoute = (completionRoute?.ifBlank { null })
                                if (targetRoute != null) {
                                    navController.navigate(targetRoute) {
                                        // Popping up to id 0 clears the earlier back stack, so
                                        // Back from the target does not return to this form.
                                        popUpTo(0)
                                    }
                                } else {
                                    navController.popBackStack()
                                }
                            }
                        }
                    )
                }
            }
        }
    }

    // The Unit key runs load once when the screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) {
        viewModel.load(externalLoginProfile)
    }
}

fun NavController.navigateToUserComposeScreen(
    completionRoute: String?,
    externalLoginProfile: ExternalLoginProfile? = null
) {
    if (externalLoginProfile != null) {
        // Stored on the current entry before navigating, because the new destination reads it from
        // its previous back stack entry.
        currentBackStackEntry?.savedStateHandle?.set("externalLoginProfile", externalLoginProfile)
    }

    val encoded = if (completionRoute != null) {
        // Encoding keeps a route's slashes inside one path argument; "home/feed" becomes
        // "home%2Ffeed".
        URLEncoder.encode(completionRoute, "utf-8")
    } else { null }
    // A single space fills the required path argument when no completion route is given.
    navigate("user-compose/${encoded ?: " "}")
}

fun NavGraphBuilder.addUserComposeScreenToGraph(navController: NavController) {
    composable(
        route = "user-compose/{completionRoute}"
    ) { backStackEntry ->
        val rawRoute = backStackEntry.arguments?.getString("completionRoute") ?: " "
        val decoded = URLDecoder.decode(rawRoute, "utf-8")
        // Decoding " " gives a one-character string, which becomes null here; any other
        // one-character route is dropped the same way.
        val completionRoute = if (decoded.length > 1) {
            decoded
        } else { null }
        // The previous entry is the one that called navigateToUserComposeScreen and stored the
        // profile.
        val profile = navController.previousBackStackEntry
            ?.savedStateHandle?.get<ExternalLoginProfile?>("externalLoginProfile")

        UserComposeScreen(
            navController = navController,
            completionRoute = completionRoute,
            externalLoginProfile = profile
        )
    }
}
