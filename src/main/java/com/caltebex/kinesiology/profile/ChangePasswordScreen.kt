/*
 * Builds the change-password form and registers it under the "change-password" navigation route.
 * The three password fields read and write ChangePasswordViewModel. Submit is enabled from the
 * model's canSubmit and hands submit a callback that pops the back stack. A second card links to
 * the forgot-password screen.
 */
package com.caltebex.kinesiology.profile

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.caltebex.kinesiology.app.TopBarManager
import com.caltebex.kinesiology.common.BaseContent
import com.caltebex.kinesiology.common.DetailsCard
import com.caltebex.kinesiology.common.FormCard

@Composable
fun ChangePasswordScreen(navController: NavController, model: ChangePasswordViewModel = viewModel()) {
    BaseContent(model) {
        LazyColumn(state = model.listState) {
            item {
                FormCard {
                    FormOther {
                        Text("All fields are required")
                    }
                    // A null model value shows as an empty field, and each edit is written
                    // straight back to the model, so the model holds the only copy of the text.
                    FormPasswordField(
                        "Old Password",
                        model.oldPassword ?: "",
                        { model.oldPassword = it }
                    )
                    FormPasswordField(
                        "New Password",
                        model.newPassword ?: "",
                        { model.newPassword = it }
                    )
                    FormPasswordField(
                        "Confirm Password",
                        model.confirmedPassword ?: "",
                        { model.confirmedPassword = it }
                    )
                    FormButton(
                        "Submit",
                        enabled = model.canSubmit,
                        onClick = { model.submit { navController.popBackStack() } }
                    )
                }
            }
            item {
                DetailsCard {
                    DetailButton("Forgot your Password?") {
                        navController.navigateToForgotPasswordScreen()
                    }
                }
            }
        }
    }
}

fun NavController.navigateToChangePasswordScreen() {
    // This route must match the one registered in addChangePasswordScreenToGraph; navigating to an
    // unregistered route throws.
    navigate("change-password")
}

fun NavGraphBuilder.addChangePasswordScreenToGraph(navController: NavController) {
    composable("change-password") {
        ChangePasswordScreen(navController)
        // Set the intended title of the screen
        TopBarManager.setTitle("Change Password")
    }
}
