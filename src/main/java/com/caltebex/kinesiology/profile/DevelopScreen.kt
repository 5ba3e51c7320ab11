/*
 * Shows a developer screen with one card whose button asks for confirmation before calling the
 * view model's triggerCrash, and registers that screen under the "develop" route. The navigate
 * helper and the graph builder must use the same route string, or navigation to this screen fails.
 */
package com.caltebex.kinesiology.profile

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.caltebex.kinesiology.common.BaseContent
import com.caltebex.kinesiology.common.DetailsCard

@Composable
fun DevelopScreen(model: DevelopViewModel = viewModel()) {
    BaseContent(viewModel = model) {
        LazyColumn(
            state = model.listState
        ) {
            item {
                DetailsCard {
                    DetailText(text = "This is for testing crash logging")

                    DetailButton(text = "Trigger Crash") {
                        // The crash is only requested through this confirmation callback, never
                        // directly from the button press.
                        model.showConfirm("Sure?","Crash", "Cancel") {
                            model.triggerCrash()
                        }
                    }
                }
            }
        }
    }
}

fun NavController.navigateToDevelopScreen() {
    this.navigate(route = "develop")
}

fun NavGraphBuilder.addDevelopScreenToGraph() {
    composable(route = "develop") {
        DevelopScreen()
    }
}
