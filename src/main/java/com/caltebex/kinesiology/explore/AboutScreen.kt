package com.caltebex.kinesiology.explore

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.caltebex.kinesiology.R
import com.caltebex.kinesiology.app.theme.KinesiologyTheme
import com.caltebex.kinesiology.common.BaseContent
import com.caltebex.kinesiology.common.DetailsCard

@Composable
fun AboutScreen(model: AboutViewModel = viewModel()) {
    val context = LocalContext.current

    // Read from the model at each composition, so the first frame shows whatever the model holds
    // before load has run.
    val details = model.details
    BaseContent(model) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            DetailsCard {
                DetailOther {
                    Icon(
                        painterResource(id = R.drawable.ic_launcher_foreground),
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                DetailText(details.versionDescriptor)

                // Each link button appears only when its Uri is non-null; the Uri is handed to an
                // ACTION_VIEW intent for another app to open.
                details.termsAndConditionsUri?.let {
                    DetailButton("Terms & Conditions") {
                        ContextCompat.startActivity(
                            context,
                            Intent(Intent.ACTION_VIEW, it),
                            null
                        )
                    }
                }

                details.privacyPolicyUri?.let {
                    DetailButton("Privacy Policy") {
                        ContextCompat.startActivity(
                            context,
                            Intent(Intent.ACTION_VIEW, it),
                            null
                        )
                    }
                }

                DetailText("Copyright 1982-2022 Example Institute and Dr Alex & Mrs Sam Smith")
            }
        }
    }

    // The constant Unit key makes the effect run once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        model.load(context)
    }
}

/**
 * Both navigation and graph registration call this, so the two always agree on the route.
 */
fun aboutScreenRoute() = "about"

fun NavController.navigateToAboutScreen() {
    navigate(aboutScreenRoute())
}

fun NavGraphBuilder.addAboutScreenToGraph() {
    composable(aboutScreenRoute()) {
        AboutScreen()
    }
}

@Preview
@Composable
fun DefaultPreview() {
    KinesiologyTheme {
        // Uses the default viewModel() argument, so the preview builds its own AboutViewModel.
        AboutScreen()
    }
}
