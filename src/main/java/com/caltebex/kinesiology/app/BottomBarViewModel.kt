/*
 * Reports how long the app has been used to the user service and keeps the heads-up data in
 * UserSession up to date. Both timestamps live in the companion object, so every instance shares
 * them and they outlive any single view model. Creating the view model forces a heads-up fetch
 * that skips the cache. logUsage measures from the last successful report or from the last
 * resetUsage call. resetUsage also clears the PDF helper's used flag, so the next report starts a
 * new usage window.
 */
package com.caltebex.kinesiology.app

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caltebex.kinesiology.attachments.AttachmentPSPDFKitHelper
import com.caltebex.kinesiology.cloudserv.UserService
import com.caltebex.kinesiology.cloudserv.UserServiceImpl
import com.caltebex.kinesiology.common.UserSession
import com.caltebex.kinesiology.common.UserStore
import com.caltebex.kinesiology.profile.UserRepository
import kotlinx.coroutines.launch

    class BottomBarViewModel(
        private val userStore: UserStore = UserSession,
        private val userRepository: UserRepository = UserRepository(),
        private val userService: UserService = UserServiceImpl(UserSession),
    ) : ViewModel() {
        /**
         * Forced so each new instance skips the cache. It runs before lastSelectedType is
         * initialised, which is harmless because refreshHeadsUp does not read it.
         */
        init {
            refreshHeadsUp(true)
        }

        var lastSelectedType: BottomBarTabType? = null

        fun logUsage(ignoreInterval: Boolean) {
            if (!userStore.isLoggedIn) {
                return
            }

            val currentTimestamp = System.currentTimeMillis()
            // On the first call the baseline becomes now, so usageTimeSec is 0 and nothing is sent
            // until a later call.
            if (lastAppUsageLoggedTimestamp < 1) {
                lastAppUsageLoggedTimestamp = currentTimestamp
            }

            val usageTime = currentTimestamp - lastAppUsageLoggedTimestamp
            val usageTimeSec = usageTime / 1000
            // Example: last logged at 10,000 ms and now 75,500 ms gives 65,500 ms, or 65 s, which
            // passes the check. At 45 s the time is sent only when ignoreInterval is true.
            val isTimeForWebSync = usageTimeSec > 60

            if (usageTimeSec > 0 && (ignoreInterval || isTimeForWebSync)) {
                Log.d(TAG, "logging Usage as: $usageTime")
                viewModelScope.launch {
                    val result = userService.addAppUsage(
                        usageTime,
                        AttachmentPSPDFKitHelper.hasBeenUsed
                    )

                    result.onSuccess {
                        if (it.success != true) {
                            it.errors?.firstOrNull()?.message?.let { msg ->
                                Log.e(TAG, "logUsage failed: $msg")
                            }
                        }
                        // The baseline moves forward whenever the call returns a result, even one
                        // with success != true. After a thrown failure it stays put, so the next
                        // report includes the unsent time.
                        lastAppUsageLoggedTimestamp = currentTimestamp
                    }.onFailure {
                        Log.e(TAG, "logUsage failed", it)
                    }
                }
            }
        }

        fun refreshHeadsUp(ignoreInterval: Boolean) {
            val currentTimestamp = System.currentTimeMillis()
            // With a timestamp of 0 the elapsed time is huge, so the first call in a process
            // always fetches fresh data.
            val elapsedTimeSec = (currentTimestamp - lastHeadsUpRequestTimestamp) / 1000
            val isTimeForHeadsUp = elapsedTimeSec > HEADSUP_INTERVAL
            // The cache is used only when the call is not forced and no more than HEADSUP_INTERVAL
            // seconds (60) have passed.
            val shouldGetFromCache = !ignoreInterval && !isTimeForHeadsUp

            viewModelScope.launch {
                userRepository.fetchHeadsUp(shouldGetFromCache).collect { result ->
                    result.onSuccess {
                        UserSession.headsUp = it
                        // Only fresh fetches move the timestamp, so cached reads never extend the
                        // interval.
                        if (!shouldGetFromCache) {
                            lastHeadsUpRequestTimestamp = currentTimestamp
                        }
                    }.onFailure {
                        Log.e(TAG, "refreshHeadsUp failed", it)
                    }
                }
            }
        }

        fun resetUsage() {
            Log.d(TAG, "Resetting Usage timestamp")
            // Restarts the measured window, so usage before this point is never reported.
            lastAppUsageLoggedTimestamp = System.currentTimeMillis()
            AttachmentPSPDFKitHelper.hasBeenUsed = false
        }

        companion object {
            private const val TAG = "BottomBarViewModel"

            private const val HEADSUP_INTERVAL = 60
            private var lastAppUsageLoggedTimestamp = 0L
            private var lastHeadsUpRequestTimestamp = 0L
        }
    }
