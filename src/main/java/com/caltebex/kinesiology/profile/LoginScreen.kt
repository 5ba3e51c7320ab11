/*
 * Shows a login screen with email, Facebook and Google sign-in, and registers it as a navigation
 * destination whose route carries a URL-encoded completion route. Facebook and Google report an
 * ExternalLoginResult to handleExternalLoginResult. That function either goes to the completion
 * route with the back stack cleared or opens the user compose screen with the returned profile.
 * Google sign-in takes two steps: startLoggingInWithGoogle builds an intent, the activity-result
 * launcher runs it, and the result goes back to finishLoggingInWithGoogle.
 */
package com.caltebex.kinesiology.profile

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.height
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.caltebex.kinesiology.app.TopBarManager
import com.caltebex.kinesiology.common.BaseContent
import com.caltebex.kinesiology.common.DetailsCard
import java.net.URLDecoder
import java.net.URLEncoder

@Composable
fun LoginScreen(
    navController: NavController,
    completionRoute: String,
    model: LoginViewModel = viewModel()
) {

    // The launcher is registered during composition so it exists before any click can launch it;
    // its callback passes the returned ActivityResult to the model to finish Google sign-in.
    val startForResult = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        model.finishLoggingInWithGoogle(it) { result ->
            handleExternalLoginResult(navController, completionRoute, result)
        }
    }

    val context = LocalContext.current
    // Google sign-in is started from an Activity, so the composition's context is cast to one.
    val activity = context as Activity



    BaseContent(model, true) {
        DetailsCard {
            DetailSpacer()

            DetailOther {
                Button(
                    onClick = { navController.navigateToLoginWithEmailScreen(completionRoute) },
                    modifier = Modifier.height(44.dp),
                    colors = ButtonDefaults.buttonColors(
                        backgroundColor = MaterialTheme.colors.primary
                    ),
                    content = { Text("Login with email") }
                )
            }



            DetailSpacer()
            DetailOther {
                Button(
                    onClick = {
                        model.loginWithFacebook(context) { result ->
                            handleExternalLoginResult(navController, completionRoute, result)
                        }
                    },
                    modifier = Modifier.height(44.dp),
                    colors = ButtonDefaults.buttonColors(
                        backgroundColor = Color.Blue,
                        contentColor = Color.White,
                    ),
                    content = { Text("Continue with facebook") }
                )
            }

            DetailOther {
                SignInWithGoogleButton(onClick = {
                    val prepareSignInIntent = model.startLoggingInWithGoogle(activity)
                    if (prepareSignInIntent != null) {
                        startForResult.launch(prepareSignInIntent)
                    }
                })
            }
            DetailSpacer()
        }

    }
}

private fun handleExternalLoginResult(navController: NavController, completionRoute: String, result: LoginViewModel.ExternalLoginResult) {
    // Any result other than these two cases causes no navigation and leaves the user on this
    // screen.
    if (result is LoginViewModel.ExternalLoginResult.LoggedIn) {
        // popUpTo(0) pops the whole back stack, so Back does not return to the login screens after
        // signing in.
        navController.navigate(completionRoute) { popUpTo(0) }
    } else if (result is LoginViewModel.ExternalLoginResult.NeedsRegistration) {
        navController.navigateToUserComposeScreen(completionRoute, result.profile)
    }
}

/**
 * The completion route may itself contain slashes, so it is encoded to fit one path segment; for
 * example "home/1" becomes "login/home%2F1".
 */
fun loginScreenRoute(completionRoute: String) = "login/" + URLEncoder.encode(completionRoute, "utf-8")

fun NavController.navigateToLoginScreen(completionRoute: String) {
    navigate(loginScreenRoute(completionRoute))
}

fun NavGraphBuilder.addLoginScreenToGraph(navController: NavController) {
    composable(
        "login/{completionRoute}"
    ) {

        // A missing argument becomes an empty string rather than null, giving an empty completion
        // route after decoding.
        val route = (it.arguments?.get("completionRoute") ?: "").toString()
        // Reverses the encoding applied in loginScreenRoute, restoring "home/1" from "home%2F1".
        val decodedRoute = URLDecoder.decode(route, "utf-8")
        LoginScreen(navController, completionRoute = decodedRoute)
        // The title is set each time this destination's content composes.
        TopBarManager.setTitle("Login")
    }
}

@Composable
private fun SignInWithGoogleButton(onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.height(44.dp),
        colors = ButtonDefaults.buttonColors(
            backgroundColor = Color.White,
            contentColor = Color.Black,
        ),
        content = { Text("Sign in with Google") }
    )
}
