package com.caltebex.kinesiology.training

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.navigation.NavController

// LazyColumn content of the training screen: a sticky header for each country, followed by its outlets.
@OptIn(ExperimentalFoundationApi::class)
internal fun countriesLazyContent(
    viewModel: TrainingViewModel,
    navController: NavController
): LazyListScope.() -> Unit = {
    viewModel.countries.forEach { country ->
        stickyHeader {
            // Stays pinned at the top until the next country's header pushes it off.
            CountryHeader(country)
        }
        // A country with no outlets adds no rows here, so only its header shows.
        items(country.outlets) { outlet ->
            OutletItem(outlet, navController)
        }
    }
}
