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
import com.caltebex.kinesiology.common.FirebaseStorageManger
import com.caltebex.kinesiology.common.LocalFolder
import com.caltebex.kinesiology.common.UserSession
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity(), UserSession.OnChangedListener, ImageLoaderFactory {

    companion object {
        const val IMAGE_CACHE_DIR = "image_cache"

        private const val TAG = "MainActivity"
    }

    /*
     ******************************* ANDROID LIFECYCLE METHODS *****************************
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Listen to User Session changes
        UserSession.setChangedListener(this)

        // Refresh user session
        UserSession.restore(this, Firebase.crashlytics)

        // Set the Image Loader, used by Coil to configure cache accordingly
        Coil.setImageLoader(newImageLoader())

        setContent {
            KinesiologyTheme {
                val scaffoldState = rememberScaffoldState()
                val navController = rememberNavController()
                // Clear all top bar actions when navigating to a new page
                navController.addOnDestinationChangedListener { controller, destination, arguments ->
                    TopBarManager.setActions(emptyList())
                }
                Scaffold(
                    scaffoldState = scaffoldState,
                    topBar = { TopBar(navController) },
                    bottomBar = { BottomBar(navController) },
                    content = { MainActivityScaffoldContent(navController) }
                )
            }
        }
    }

    override fun onUserSessionChanged() {
        val userId = UserSession.userId
        // A null id means no active session; clearing is handled by onUserSessionCleared.
        if (userId != null) {
            Log.d(TAG, "User Session became active")
            // Runs in lifecycleScope, so this work is cancelled if the activity is destroyed
            // first. Sign-in comes before fetching the bucket, and refresh is skipped when no
            // bucket is returned.
            lifecycleScope.launch {
                FirebaseStorageManger.signIn(userId)
                FirebaseStorageManger.getUserBucket()?.refresh()
            }
        }
    }

    override fun onUserSessionLoggedOutReceived() {
        Log.d(TAG, "User Session logged out received")
        UserSession.clearUser(true)
    }

    override fun onUserSessionCleared() {
        Log.d(TAG, "User Session cleared, cleaning up")
        // Sign-out and both folder wipes run in order within one coroutine, so a cancelled scope
        // can leave later folders untouched.
        lifecycleScope.launch {
            // User logged out, clear the bucket
            FirebaseStorageManger.signOut()
            // Wipe cached files
            LocalFolder.OFFLINE.deleteContents()
            LocalFolder.DOWNLOADS.deleteContents()
        }
    }

    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizePercent(0.20)
                    .build()
            }
            .diskCache {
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
