package com.caltebex.kinesiology

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.caltebex.kinesiology.cloudserv.UserServiceImpl
import com.caltebex.kinesiology.common.UserSession
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

/** Runs the app as a user does: MainActivity under Robolectric, talking to the server stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server: StubServer = StubServer.shared()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun logOut() {
        UserSession.clearUser(false)
    }

    fun waitFor(text: String, substring: Boolean = false) {
        rule.waitUntil(15_000) {
            rule.waitForIdle()
            rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /** Logs in as the login-with-email screen does: UserService login, then UserSession.storeUser. */
    fun logIn(email: String = "student@example.com", password: String = "Student#2024") = runBlocking {
        val r = UserServiceImpl(UserSession).login(email, password).getOrThrow()
        UserSession.storeUser(r.obj!!, r.meta!!.accessKey!!, r._Headsup)
    }
}
