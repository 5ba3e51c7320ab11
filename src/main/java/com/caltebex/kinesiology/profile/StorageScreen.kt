/*
 * Shows a storage screen with three cards, for offline files, the database and downloads, each
 * giving a size in megabytes and an Erase button that passes the matching LocalFolder to the
 * model's deleteFolder. The sizes are read from the StorageViewModel's byte counts. After the
 * screen is first composed, a one-time effect asks the model to load with the current context. One
 * route string is used both to navigate to the screen and to register it in the navigation graph.
 */
package com.caltebex.kinesiology.profile

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.caltebex.kinesiology.common.BaseContent
import com.caltebex.kinesiology.common.DetailsCard
import com.caltebex.kinesiology.common.LocalFolder
import java.util.Locale

@Composable
fun StorageScreen(
    model: StorageViewModel = viewModel()
)
{
    val context = LocalContext.current
    // The default locale sets the decimal separator in the size lines, so a comma may appear
    // instead of a point.
    val locale = Locale.getDefault()

    BaseContent(model) {
        LazyColumn(
            state = model.listState
        ) {
            item {
                DetailsCard {
                    DetailText("Offline", style = MaterialTheme.typography.h2)

                    DetailText("Files needed to make the app run while offline. Includes content for enrollments.")

                    // Dividing by 1048576 (1024 × 1024) turns bytes into megabytes, so 5242880
                    // bytes shows as "Size: 5.00 mb".
                    DetailText(String.format(
                        locale,
                        "Size: %.2f mb",
                        model.offlineSizeInBytes.toDouble() / 1048576.0)
                    )

                    DetailButton("Erase", true, {
                        model.deleteFolder(context, LocalFolder.OFFLINE)
                    })

                } // end of DetailsCard

                DetailsCard {
                    DetailText("Database", style = MaterialTheme.typography.h2)

                    DetailText("The Finger-modes database")

                    DetailText(String.format(
                        locale,
                        "Size: %.2f mb",
                        model.databaseSizeInBytes.toDouble() / 1048576.0)
                    )

                    DetailButton("Erase", true, {
                        model.deleteFolder(context, LocalFolder.DATABASE)
                    })

                } // end of DetailsCard

                DetailsCard {

                    DetailText("Downloads", style = MaterialTheme.typography.h2)

                    DetailText("Large files related to your study which you have downloaded. Includes all textbooks, journals and study-guides.")

                    DetailText(String.format(
                        locale,
                        "Size: %.2f mb",
                        model.downloadsSizeInBytes.toDouble() / 1048576.0)
                    )

                    DetailButton("Erase", true, {
                        model.deleteFolder(context, LocalFolder.DOWNLOADS)
                    })
                } // end of DetailsCard

            } // end of item
        } // end of LazyColumn
    } // end of BaseContent

    // With Unit as the key, load runs once when the screen enters composition and does not rerun
    // on recomposition.
    LaunchedEffect(key1 = Unit) {
        model.load(context)
    }
}

/**
 * Navigation and graph registration both call this function, so they always use the same route.
 */
fun storageScreenRoute(): String = "storage"

fun NavController.navigateToStorageScreen() {
    navigate(storageScreenRoute())
}

fun NavGraphBuilder.addStorageScreenToGraph() {
    // With no argument, StorageScreen gets its model from viewModel().
    composable(storageScreenRoute()) {
        StorageScreen()
    }
}
