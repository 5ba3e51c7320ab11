package com.caltebex.kinesiology

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import com.caltebex.kinesiology.common.addWebScreenToGraph
import com.caltebex.kinesiology.explore.addAboutScreenToGraph
import com.caltebex.kinesiology.explore.addArticleScreenToGraph
import com.caltebex.kinesiology.explore.addArticlesScreenToGraph
import com.caltebex.kinesiology.explore.addEnquiryScreenToGraph
import com.caltebex.kinesiology.explore.addExploreScreenToGraph
import com.caltebex.kinesiology.explore.exploreScreenRoute
import com.caltebex.kinesiology.fingermodes.addFingerModeCategoriesScreenToGraph
import com.caltebex.kinesiology.fingermodes.addFingerModeScreenToGraph
import com.caltebex.kinesiology.fingermodes.addFingerModesScreenToGraph
import com.caltebex.kinesiology.profile.addAccountScreenToGraph
import com.caltebex.kinesiology.profile.addChangePasswordScreenToGraph
import com.caltebex.kinesiology.profile.addDevelopScreenToGraph
import com.caltebex.kinesiology.profile.addForgotPasswordScreensToGraph
import com.caltebex.kinesiology.profile.addLoginScreenToGraph
import com.caltebex.kinesiology.profile.addLoginWithEmailScreenToGraph
import com.caltebex.kinesiology.profile.addProfileScreenToGraph
import com.caltebex.kinesiology.profile.addStorageScreenToGraph
import com.caltebex.kinesiology.profile.addUserComposeScreenToGraph
import com.caltebex.kinesiology.study.addEnrollmentScreenToGraph
import com.caltebex.kinesiology.study.addOnlineTestScreenToGraph
import com.caltebex.kinesiology.study.addPurchaseScreenToGraph
import com.caltebex.kinesiology.study.addStudyScreenToGraph
import com.caltebex.kinesiology.training.addOutletScreenToGraph
import com.caltebex.kinesiology.training.addTrainingScreenToGraph
import com.caltebex.kinesiology.video.addVideoPlayerScreenToGraph
import com.caltebex.kinesiology.video.addVideosScreenToGraph
import com.caltebex.kinesiology.weblinks.addWebLinksScreenToGraph

/**
 * Hosts the whole navigation graph on the given controller. Any route navigated to through this
 * controller must be added in the builder below, because navigating to a route that isn't
 * registered throws at runtime.
 */
@Composable
private fun MainActivityScaffoldContent(controller: NavHostController) {
    // The start route must match a destination added inside this builder, or building the graph
    // fails. The explore route is the first screen shown.
    NavHost(navController = controller, startDestination = exploreScreenRoute()) {
        // Each helper adds its screens to this builder. Helpers given the controller can navigate
        // onward with it. Those called with only the builder get no controller from here.
        addLoginScreenToGraph(this, controller)
        addLoginWithEmailScreenToGraph(this, controller)
        addArticleScreenToGraph(this, controller)
        addArticlesScreenToGraph(this, controller)
        addExploreScreenToGraph(this, controller)
        addTrainingScreenToGraph(this, controller)
        addStudyScreenToGraph(this, controller)
        addEnrollmentScreenToGraph(this, controller)
        addPurchaseScreenToGraph(this, controller)
        addProfileScreenToGraph(this, controller)
        addOutletScreenToGraph(this, controller)
        addEnquiryScreenToGraph(this, controller)
        addOnlineTestScreenToGraph(this)
        addUserComposeScreenToGraph(this, controller)
        addStorageScreenToGraph(this)
        addFingerModeCategoriesScreenToGraph(this, controller)
        addFingerModesScreenToGraph(this, controller)
        addFingerModeScreenToGraph(this, controller)
        addAboutScreenToGraph(this)
        addChangePasswordScreenToGraph(this, controller)
        addForgotPasswordScreensToGraph(this, controller)
        addWebScreenToGraph(this)
        addWebLinksScreenToGraph(this, controller)
        addVideosScreenToGraph(this, controller)
        addVideoPlayerScreenToGraph(this)
        addAccountScreenToGraph(this)
        addDevelopScreenToGraph(this)
    }
}
