/*
 * Shows a profile screen as a scrolling list of two cards: one with the user's loaded details, and
 * one with navigation actions and a logout button. ProfileScreen wraps its list in BaseContent
 * with the view model, reads model.details and starts a cached load once when it first enters
 * composition. The route helpers give the screen the "profile" route and register it in a
 * navigation graph, where composing the destination also sets the top bar title. Logout first asks
 * for confirmation, then calls model.logOut and navigates to the explore route.
 */
package com.caltebex.kinesiology.profile

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import coil.compose.AsyncImage
import com.caltebex.kinesiology.app.TopBarManager
import com.caltebex.kinesiology.app.navigatePopUpOnTop
import com.caltebex.kinesiology.app.theme.BrandIcons
import com.caltebex.kinesiology.app.theme.defaultPaddingDp
import com.caltebex.kinesiology.common.BaseContent
import com.caltebex.kinesiology.common.DetailsCard
import com.caltebex.kinesiology.explore.exploreScreenRoute

/**
 * The default model comes from viewModel(), so inside a navigation destination it is scoped to
 * that back stack entry and outlives recompositions.
 */
@Composable
fun ProfileScreen(navController: NavController, model: ProfileViewModel = viewModel()) {
    BaseContent(viewModel = model) {
        // Read inside the BaseContent lambda, so the cards show whatever details the model holds
        // when this content composes.
        val details = model.details
        // Built as a LazyListScope lambda and handed to LazyColumn below; it holds exactly two
        // items, each a DetailsCard.
        val listItems: LazyListScope.() -> Unit = {
            item {
                // Only the image row sits inside the imageUrl let; name, email and about show
                // without an image.
                DetailsCard(build = {
                    details.imageUrl?.let { url ->
                        DetailOther {
                            // Cropping fills the 120 dp circle, so a non-square image is trimmed
                            // rather than letterboxed.
                            AsyncImage(
                                model = url,
                                contentDescription = "Image",
                                modifier = Modifier
                                    .size(120.dp)
                                    .clip(CircleShape),
                                contentScale = ContentScale.Crop,
                            )
                        }
                    }

                        DetailText(
                            text = details.displayName ?: "",
                            style = MaterialTheme.typography.h2,
                            padding = PaddingValues(horizontal = defaultPaddingDp),
                        )

                        details.email?.let { email ->
                            DetailText(
                                text = email,
                                padding = PaddingValues(horizontal = defaultPaddingDp),
                            )
                        }

                        details.about?.let { about ->
                            DetailText(
                                text = about,
                                padding = PaddingValues(horizontal = defaultPaddingDp),
                            )
                        }

                        DetailSpacer()
                })
            }

            item {
                // Each action only navigates through navController; the screen itself keeps no
                // state for them.
                DetailsCard(build = {
                    DetailAction(
                        icon = BrandIcons.PROFILE,
                        text = "Update Profile",
                        onClick = { navController.navigateToUserComposeScreen(null) },
                    )

                    DetailAction(
                        icon = BrandIcons.STORAGE,
                        text = "Manage Storage",
                        onClick = { navController.navigateToStorageScreen() },
                    )

                    DetailAction(
                        icon = BrandIcons.ACCOUNT,
                        text = "Manage Account",
                        onClick = { navController.navigateToAccountScreen() },
                    )

                    DetailAction(
                        icon = BrandIcons.PASSWORD,
                        text = "Change Password",
                        onClick = { navController.navigateToChangePasswordScreen() },
                    )

                    if (DevelopViewModel.isUserSessionDeveloper()) {
                        // Appears only while isUserSessionDeveloper() returns true, and that check
                        // runs again each time this card composes.
                        DetailAction(
                            icon = BrandIcons.DEVELOPER,
                            text = "Develop",
                            onClick = { navController.navigateToDevelopScreen() },
                        )
                    }

                    DetailSpacer()

                    DetailButton(text = "Logout", true, onClick = {
                        model.showConfirm(
                            message = "Are you sure you wish to logout?",
                            "Logout",
                            "Cancel",
                            onConfirmed = {
                                model.logOut {
                                    // Runs as the callback given to logOut, so it navigates only
                                    // when logOut invokes it. A plain navigate leaves earlier back
                                    // stack entries beneath the explore route.
                                    navController.navigate(exploreScreenRoute())
                                }
                            },
                        )
                    })
                })
            }
        }

        // The list state comes from the model, so the scroll position lasts as long as the model
        // rather than this composition.
        LazyColumn(
            state = model.listState,
            content = listItems,
        )
    }

    // Keyed on Unit, so it runs once when ProfileScreen enters composition and not on later
    // recompositions. It sits outside BaseContent.
    LaunchedEffect(Unit) {
        model.load(loadCached = true)
    }
}

/**
 * The same string is used both to navigate and to register the destination, so the two always
 * match.
 */
fun profileScreenRoute() = "profile"

/**
 * Passes the flag straight to navigatePopUpOnTop, which decides how the back stack is handled.
 */
fun NavController.navigateToProfileScreen(popUpOnTop: Boolean) {
    navigatePopUpOnTop(profileScreenRoute(), popUpOnTop)
}

fun NavGraphBuilder.addProfileScreenToGraph(navController: NavController) {
    composable(profileScreenRoute()) {
        ProfileScreen(navController)
        // Runs each time the destination composes, after ProfileScreen in source order, so the
        // title is set whenever this entry is shown.
        TopBarManager.setTitle("Profile")
    }
}
