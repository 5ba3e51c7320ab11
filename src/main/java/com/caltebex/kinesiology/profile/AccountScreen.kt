/*
 * Shows an account settings screen in Compose: a scrolling list with one card holding two
 * expandable explanations, one about removing details from the device and one about deleting the
 * account. Expanding the deletion section reveals a button that asks the view model to show a
 * confirmation dialog, and only the dialog's confirm action calls deleteAccount. The model's data
 * is loaded once when the screen enters composition. Two helpers register the screen and navigate
 * to it under the shared "account" route.
 */
package com.caltebex.kinesiology.profile

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.caltebex.kinesiology.common.BaseContent
import com.caltebex.kinesiology.common.DetailsCard

@Composable
fun AccountScreen(model: AccountViewModel = viewModel()) {
    // Held with remember, so it survives recomposition but is lost when the composable leaves
    // composition.
    var showDeleteAccount by remember { mutableStateOf(false) }
    BaseContent(model, true) {
        // The scroll state lives in the view model, so the list position lasts as long as the
        // model does rather than this composable.
        LazyColumn(state = model.listState) {
            item {
                DetailsCard {
                    DetailExpandable("Remove Details From Device") {
                        Text(
                            """
                        Devices administrated and maintained by you can remove all personal details from the Acme application by tapping the confirmation button below.
                        Removing the details from the device will not delete any existing data from our systems.
                        Continue any time to have full access to the data you already store with the Acme, even by logging in from a new device.
                    """.trimIndent()
                        )
                    }
                    // The callback stores the Boolean it receives in showDeleteAccount, which
                    // decides whether the confirmation button below is shown.
                    DetailExpandable("Delete your Acme Account", { showDeleteAccount = it }) {
                        Text(
                            """
                        If you wish to completely delete your Acme account from our systems, tap the confirmation button below.
                        We will process your request within 5 business days, and may reach out to contact you at ${model.email} to confirm any additional requirements are relevant to your record of learning and confirm with you when the request is completed.
                        """.trimIndent()
                        )
                    }
                    if (showDeleteAccount) {
                        // Tapping deletes nothing directly; deleteAccount is passed by reference
                        // and runs only if the dialog is confirmed.
                        DetailButton("Confirm Acme Account Deletion", true, {
                            model.showConfirm(
                                "Confirm Acme account deletion?", "Delete Account", "Cancel",
                                onConfirmed = model::deleteAccount
                            )
                        })
                    }
                }
            }
        }
    }
    // Keyed on Unit, so load runs once on entering composition and not again on recomposition.
    LaunchedEffect(Unit) {
        model.load()
    }
}

/**
 * The route string must match the one registered in addAccountScreenToGraph.
 */
fun NavController.navigateToAccountScreen() = navigate("account")

fun NavGraphBuilder.addAccountScreenToGraph() = composable("account") { AccountScreen() }
