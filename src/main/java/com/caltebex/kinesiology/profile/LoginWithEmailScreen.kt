/*
 * Shows an email and password login form and registers it as a navigation destination whose route
 * carries the URL-encoded route to open after login. The fields read and write the view model's
 * email and password, and a successful login navigates to that completion route. Side buttons open
 * password reset or account creation, and account creation is given the same completion route.
 */
package com.caltebex.kinesiology.profile

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.caltebex.kinesiology.app.TopBarManager
import com.caltebex.kinesiology.common.BaseContent
import com.caltebex.kinesiology.common.DetailsCard
import com.caltebex.kinesiology.common.FormCard
import java.net.URLDecoder
import java.net.URLEncoder

@Composable
fun LoginWithEmailScreen(navController: NavController,
                         completionRoute: String,
                         model : LoginWithEmailViewModel = viewModel()) {

    BaseContent(model) {
        LazyColumn (state = model.listState) {
            item {
                FormCard {
                    // A null email or password shows as an empty field.
                    FormEmailField("Email",model.email?:"") {
                        model.email = it}
                    FormPasswordField("Password",model.password?:"") {
                        model.password = it}
                    FormButton("Login", enabled = model.canLogin){
                        model.login {
                            navController.navigate(completionRoute){
                                // popUpTo(0) clears the back stack, so Back does not return to
                                // this login screen.
                                popUpTo(0)
                            }
                        }
                    }
                }
            }
            item {
                DetailsCard() {
                    DetailButton("Forgot Password?") {
                        navController.navigateToForgotPasswordScreen()
                    }
                    DetailButton("Create Account?") {
                        navController.navigateToUserComposeScreen(completionRoute)
                    }
                }
            }
        }
    }
}
fun NavController.navigateToLoginWithEmailScreen(completionRoute: String){
    // Encoding keeps slashes inside one path segment: "home/settings" becomes "home%2Fsettings"
    // and still matches {completionRoute}.
    navigate("loginWithEmail/${URLEncoder.encode(completionRoute, "utf-8")}")
}
fun NavGraphBuilder.addLoginWithEmailScreenToGraph(navController: NavController){
    composable("loginWithEmail/{completionRoute}") {
        // A missing argument becomes "", which decodes to an empty completion route.
        val completionRoute = it.arguments?.get("completionRoute")?.toString()?:""
        LoginWithEmailScreen(
            navController = navController,
            completionRoute = URLDecoder.decode(completionRoute, "utf-8"))
        TopBarManager.setTitle("Login With Email")
    }
}
