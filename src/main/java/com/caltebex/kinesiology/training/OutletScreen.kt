/*
 * Shows an outlet's details screen in Jetpack Compose and registers its navigation route. The
 * composable reads model.details inside a LazyColumn wrapped by BaseContent, and a LaunchedEffect
 * asks the view model to load the outlet. The phone, email and map actions build intents and start
 * them through the view model's startActivityWithErrorHandling. The route "outlet/{id}" is built
 * by navigateToOutletScreen and turned back into a Long by addOutletScreenToGraph.
 */
package com.caltebex.kinesiology.training

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.caltebex.kinesiology.app.TopBarManager
import com.caltebex.kinesiology.app.theme.BrandIcons
import com.caltebex.kinesiology.common.BaseContent
import com.caltebex.kinesiology.common.DetailsCard
import com.caltebex.kinesiology.common.UserSession
import com.caltebex.kinesiology.common.WebContent
import com.caltebex.kinesiology.common.WebContentContentEncoding
import com.caltebex.kinesiology.common.wrapHtmlAroundImage
import com.caltebex.kinesiology.explore.enquiryScreenRoute
import com.caltebex.kinesiology.explore.navigateToEnquiryScreen
import com.caltebex.kinesiology.profile.navigateToLoginScreen

@Composable
fun OutletScreen(
    navController: NavController,
    id: Long?,
    model: OutletViewModel = viewModel()
) {
    BaseContent(model) {
        LazyColumn(state = model.listState) {
            val details = model.details
            // This runs inside the LazyColumn content builder, so the title is set again each time
            // that builder runs.
            TopBarManager.setTitle(details.name)
            item {
                // The item is always added, but it stays empty when about is null.
                details.about?.let { about ->
                    WebContent(
                        wrapHtmlAroundImage(about, details.imageSrc, 120),
                        WebContentContentEncoding.UTF8,
                        navController
                    )
                }
            }
            item {
                Text("Contact", style = MaterialTheme.typography.h2)
                DetailsCard {
                    details.phone?.let { phone ->
                        DetailAction(BrandIcons.PHONE, phone) {
                            val intent = Intent(Intent.ACTION_DIAL).apply {
                                data = Uri.parse("tel:$phone")
                            }
                            // Dial and email go through the view model's launcher rather than a
                            // direct startActivity call.
                            model.startActivityWithErrorHandling(navController.context, intent)
                        }
                    }
                    details.email?.let { email ->
                        DetailAction(BrandIcons.EMAIL, email) {
                            val intent = Intent(Intent.ACTION_SENDTO).apply {
                                data = Uri.parse("mailto:$email")
                            }
                            model.startActivityWithErrorHandling(navController.context, intent)
                        }
                    }
                    DetailButton("Register Your Interest") {
                        // A guest is sent to the login screen with the enquiry route for this
                        // outlet passed along.
                        if (UserSession.isLoggedIn)
                            navController.navigateToEnquiryScreen(details.outletId)
                        else
                            navController.navigateToLoginScreen(enquiryScreenRoute(details.outletId))
                    }
                }
            }
            // Unlike the about item, the whole address item is left out when address is null.
            details.address?.let { address ->
                item {
                    Text("Address", style = MaterialTheme.typography.h2)
                    DetailsCard {
                        DetailAction(BrandIcons.MAP, address) {
                            // intentForMap can return null, and then tapping the address does
                            // nothing.
                            model.intentForMap()?.let { intent ->
                                model.startActivityWithErrorHandling(navController.context, intent)
                            }
                        }
                    }
                }
            }
        }
    }
    // Keyed on Unit, so the load runs once when the screen enters composition and does not run
    // again if id changes.
    LaunchedEffect(Unit) {
        model.load(id, true)
    }
}

fun NavController.navigateToOutletScreen(id: Long) {
    // For id 42 this navigates to "outlet/42", which matches the pattern registered below.
    navigate("outlet/$id")
}

fun NavGraphBuilder.addOutletScreenToGraph(navController: NavController) {
    composable("outlet/{id}") {
        // "outlet/42" gives 42, while a non-numeric segment such as "outlet/abc" gives null, which
        // is passed on to load.
        val id = it.arguments?.get("id")?.toString()?.toLongOrNull()
        OutletScreen(navController, id)
    }
}
