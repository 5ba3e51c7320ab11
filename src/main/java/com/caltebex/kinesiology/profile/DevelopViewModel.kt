/*
 * Throws a test crash only when the session email contains the developer substring; the check sits
 * in the companion, callable without an instance.
 */
package com.caltebex.kinesiology.profile

import com.caltebex.kinesiology.common.BaseViewModel
import com.caltebex.kinesiology.common.UserSession

class DevelopViewModel : BaseViewModel() {

    companion object {
        fun isUserSessionDeveloper() : Boolean {
            // A null email compares false.
            return UserSession.userEmail?.contains("devteam.example") == true
        }
    }

    // Throws a test crash, only for developer sessions
    fun triggerCrash() {
        if(isUserSessionDeveloper()) {
            throw RuntimeException("Test Crash")
        }
    }
}
