/*
 * Hosts the app's single Compose UI and ties the user session to storage cleanup and sign-in. At
 * creation the activity registers itself as the session listener, restores the session and
 * installs a Coil image loader before it builds the theme, scaffold and navigation graph. The top
 * bar, bottom bar and navigation host all share one navigation controller. Session callbacks start
 * coroutines in the activity's lifecycle scope that sign storage in or out, and wipe the offline
 * and downloads folders when the user is cleared.
 */
package com.caltebex.kinesiology

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material.Scaffold
import androidx.compose.material.rememberScaffoldState
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.rememberNavController
import coil.Coil
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.util.DebugLogger
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import com.caltebex.kinesiology.app.BottomBar
import com.caltebex.kinesiology.app.TopBar
import com.caltebex.kinesiology.app.TopBarManager
import com.caltebex.kinesiology.app.theme.KinesiologyTheme
import com.caltebex.kinesiology.common.FirebaseStorageManager
import com.caltebex.kinesiology.common.LocalFolder
import com.caltebex.kinesiology.common.UserSession
import kotlinx.coroutines.launch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
 * Acts as the session listener and as Coil's image loader factory, so session events and image
 * caching are both configured from this activity.
 */
class MainActivity : ComponentActivity(), UserSession.OnChangedListener, ImageLoaderFactory {

    companion object {
        /**
         * Subfolder of the app cache directory that holds Coil's disk cache; newImageLoader
         * resolves it against cacheDir.
         */
        const val IMAGE_CACHE_DIR = "image_cache"

        private const val TAG = "MainActivity"
    }

    /*
     ******************************* ANDROID LIFECYCLE METHODS *****************************
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The listener is registered before restore, so any change callback that restore raises is
        // already delivered to this activity.
        super.onCreate(savedInstanceState)

        // Listen to User Session changes
        UserSession.setChangedListener(this)

        // Refresh user session
        UserSession.restore(this, Firebase.crashlytics)

        // Set the Image Loader, used by Coil to configure cache accordingly
        Coil.setImageLoader(newImageLoader())

        setContent {
            KinesiologyTheme {
                // The scaffold state and navigation controller are remembered, so recomposition
                // reuses them instead of creating new ones.
                val scaffoldState = rememberScaffoldState()
                val navController = rememberNavController()
                // Clear all top bar actions when navigating to a new page; added once per controller
                LaunchedEffect(navController) {
                    // The listener runs on every destination change, including the first one, so
                    // actions set by the previous screen are gone before the new screen adds its
                    // own.
                    navController.addOnDestinationChangedListener { controller, destination, arguments ->
                        TopBarManager.actions = emptyList()
                    }
                }
                // TopBar and BottomBar get the same controller as the NavHost, which lets them
                // follow the current route.
                Scaffold(
                    scaffoldState = scaffoldState,
                    topBar = { TopBar(navController) },
                    bottomBar = { BottomBar(navController) },
                    content = { MainActivityScaffoldContent(navController) }
                )
            }
        }
    }

    /**
     * This only acts when a user id is present; a null id does nothing here.
     */
    override fun onUserSessionChanged() {
        val userId = UserSession.userId
        if (userId != null) {
            Log.d(TAG, "User Session became active")
            // Both steps run in order in one coroutine, so signIn finishes before the bucket is
            // read, and the safe call skips the refresh if no bucket was set. The work is
            // cancelled if the activity is destroyed.
            lifecycleScope.launch {
                FirebaseStorageManager.signIn(userId)
                FirebaseStorageManager.userBucket?.refresh()
            }
        }
    }

    override fun onUserSessionLoggedOutReceived() {
        Log.d(TAG, "User Session logged out received")
        // The handling is passed on to UserSession.clearUser, with true as its argument.
        UserSession.clearUser(true)
    }

    override fun onUserSessionCleared() {
        Log.d(TAG, "User Session cleared, cleaning up")
        // Sign-out comes first, then the offline folder is emptied, then the downloads folder,
        // each waiting for the step before it.
        lifecycleScope.launch {
            // User logged out, clear the bucket
            FirebaseStorageManager.signOut()
            // Wipe cached files
            LocalFolder.OFFLINE.deleteContents()
            LocalFolder.DOWNLOADS.deleteContents()
        }
    }

    /**
     * Coil also uses this loader because onCreate passes it to Coil.setImageLoader.
     */
    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .memoryCache {
                // Keeps decoded images in memory, using up to 20% of the memory Coil considers
                // available.
                MemoryCache.Builder(this)
                    .maxSizePercent(0.20)
                    .build()
            }
            .diskCache {
                // The disk limit is 5 * 1024 * 1024 = 5,242,880 bytes, kept under
                // cacheDir/image_cache.
                DiskCache.Builder()
                    .directory(cacheDir.resolve(IMAGE_CACHE_DIR))
                    .maxSizeBytes(5 * 1024 * 1024) // 5 MB
                    .build()
            }
            .logger(DebugLogger())
            .respectCacheHeaders(
                false
            ) // Enable cache even for requests without cache headers
            .build()
    }
}

@Composable
private fun MainActivityScaffoldContent(controller: NavHostController) {
    // The explore route is shown first. Each add call registers its screens on this graph, and the
    // calls that take no controller give their screens no handle to it.
    NavHost(navController = controller, startDestination = exploreScreenRoute()) {
        addLoginScreenToGraph(controller)
        addLoginWithEmailScreenToGraph(controller)
        addArticleScreenToGraph(controller)
        addArticlesScreenToGraph(controller)
        addExploreScreenToGraph(controller)
        addTrainingScreenToGraph(controller)
        addStudyScreenToGraph(controller)
        addEnrollmentScreenToGraph(controller)
        addPurchaseScreenToGraph(controller)
        addProfileScreenToGraph(controller)
        addOutletScreenToGraph(controller)
        addEnquiryScreenToGraph(controller)
        addOnlineTestScreenToGraph()
        addUserComposeScreenToGraph(controller)
        addStorageScreenToGraph()
        addFingerModeCategoriesScreenToGraph(controller)
        addFingerModesScreenToGraph(controller)
        addFingerModeScreenToGraph(controller)
        addAboutScreenToGraph()
        addChangePasswordScreenToGraph(controller)
        addForgotPasswordScreensToGraph(controller)
        addWebScreenToGraph()
        addWebLinksScreenToGraph(controller)
        addVideosScreenToGraph(controller)
        addVideoPlayerScreenToGraph()
        addAccountScreenToGraph()
        addDevelopScreenToGraph()
    }
}
