/*
 * Drives login, registration, Google and Facebook sign-in, password reset and change, profile
 * editing, storage, account deletion, the developer screen, session restore and server-side logout
 * through the app's screens. Outcomes are checked both on screen and by calling UserServiceImpl
 * against the same server. The helpers wrap Compose finders: tap scrolls only when needed, tapTab
 * and tapInDialog pick the right node when the same text shows twice, and until polls with idling.
 * Tests that change an account make their own with newUser, so seeded accounts keep their
 * passwords and names.
 */
package com.caltebex.kinesiology

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.caltebex.kinesiology.app.TopBarManager
import com.caltebex.kinesiology.cloudserv.User
import com.caltebex.kinesiology.cloudserv.UserService
import com.caltebex.kinesiology.cloudserv.UserServiceImpl
import com.caltebex.kinesiology.cloudserv.ValidationError
import com.caltebex.kinesiology.cloudserv.ValidationResult
import com.caltebex.kinesiology.cloudserv.ValidationResultMessage
import com.caltebex.kinesiology.common.LocalFolder
import com.caltebex.kinesiology.common.UserSession
import com.caltebex.kinesiology.profile.DevelopViewModel
import com.caltebex.kinesiology.profile.ProfileViewModel
import com.google.android.gms.auth.api.signin.GoogleSignInActivity
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class ProfileTest : AppTest() {
    /**
     * performScrollTo needs a scrollable ancestor, so the scroll is done only when the node has
     * one.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).apply {
        if (hasAnyAncestor(hasScrollAction()).matches(fetchSemanticsNode())) performScrollTo()
    }.performClick()
    /**
     * Requiring a click action picks the tab over non-clickable text with the same words, such as
     * a top bar title.
     */
    private fun tapTab(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()
    /**
     * Dialog buttons can repeat a label from the screen behind them, as Logout does, so only the
     * one inside the dialog is matched.
     */
    private fun tapInDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)
    private fun until(condition: () -> Boolean) = rule.waitUntil(15_000) { rule.waitForIdle(); condition() }
    /**
     * Builds a fresh service over the current session for every call.
     */
    private fun service() = UserServiceImpl(UserSession)

    private fun openLogin() {
        waitFor("Home")
        tapTab("Profile")
        waitFor("Login with email")
    }

    /** Profile tab, Login, Login with email: the login path every test here takes. */
    private fun logInThroughScreens(email: String, password: String) {
        openLogin()
        tap("Login with email")
        waitFor("Forgot Password?")
        type("Email", email)
        type("Password", password)
        tap("Login")
    }

    /** A user of this test's own on the server (through the app's user service), so seed accounts stay as they are. */
    private fun newUser(first: String): String {
        // nanoTime keeps the address unique across tests that share the server.
        val email = "$first.${System.nanoTime()}@example.com".lowercase()
        // The registration result is not checked; a failure here would show up later as a failed
        // login.
        runBlocking { service().registerUser(User(firstName = first, lastName = "Tester", email = email), "Secret#1") }
        return email
    }

    @Test
    fun loginOffersThreeChoicesAndEmailLoginShowsServerErrorThenStoresSession() {
        openLogin()
        rule.onNodeWithText("Continue with facebook").assertExists()
        rule.onNodeWithText("Sign in with Google").assertExists()
        logInThroughScreens("student@example.com", "wrong-password")
        waitFor("The email or password is incorrect")
        assertFalse(UserSession.isLoggedIn)
        tapInDialog("Ok")
        // performTextInput appends, so the wrong password is cleared before the right one is
        // typed.
        rule.onNodeWithText("Password").performTextClearance()
        type("Password", "Student#2024")
        tap("Login")
        waitFor("Kinesiology student in Sydney.") // the completion route: the Profile tab
        // The seeded account has id 1.
        assertEquals(1L, UserSession.userId)
        assertTrue(UserSession.isLoggedIn)
    }

    @Test
    fun registerWithEmailCreatesAccountAndStoresSession() {
        // The address is unique per run, so the registration never meets an existing account.
        val email = "reg.${System.nanoTime()}@example.com"
        openLogin()
        tap("Login with email")
        waitFor("Create Account?")
        tap("Create Account?")
        waitFor("Confirm Password")
        assertEquals("Register", TopBarManager.title.value)
        type("First Name", "Robin")
        type("Last Name", "Newcomer")
        type("Email", email)
        type("Password", "Fresh#2024")
        type("Confirm Password", "Fresh#2024")
        tap("Save")
        waitFor("Robin Newcomer") // the new account's profile, from the server
        assertEquals(email, UserSession.userEmail)
        // getOrThrow fails the test on a transport error, and success must also be true, so the
        // account works with the password that was typed.
        assertTrue(runBlocking { service().login(email, "Fresh#2024") }.getOrThrow().success == true)
    }

    @Test
    fun googleLoginsKnownUidAndFacebookRegistersUnknownUid() {
        val fbEmail = "fb.${System.nanoTime()}@example.com"
        try {
            // The account given here carries a uid the server already knows, so this sign-in logs
            // in rather than registering, as the id check below confirms.
            System.setProperty(GoogleSignInActivity.ACCOUNT_PROPERTY, "id=google-uid-1001;email=student@example.com;givenName=Sam;familyName=Student")
            openLogin()
            tap("Sign in with Google")
            // The app's sign-in request is run through a GoogleSignInActivity built by
            // Robolectric, and its result is handed back to the app's activity as the answer to
            // that request.
            rule.runOnIdle {
                val request = shadowOf(rule.activity).nextStartedActivityForResult.intent
                val signIn = shadowOf(Robolectric.buildActivity(GoogleSignInActivity::class.java, request).create().get())
                shadowOf(rule.activity).receiveResult(request, signIn.resultCode, signIn.resultIntent)
            }
            waitFor("Kinesiology student in Sydney.")
            assertEquals(1L, UserSession.userId)

            // Drops the session and its email before the second sign-in.
            UserSession.clearUser(false)
            // A uid made from nanoTime is unknown to the server, so the Facebook sign-in leads to
            // registration.
            System.setProperty("signin.facebook.account", "id=fb-${System.nanoTime()};email=$fbEmail;first_name=Kim;last_name=Face")
            openLogin()
            tap("Continue with facebook")
            waitFor(fbEmail) // the registration form, filled from the Facebook profile
            type("First Name", "Kim")
            type("Last Name", "Face")
            tap("Save")
            waitFor("Kim Face")
            assertEquals(fbEmail, UserSession.userEmail)
        } finally {
            System.clearProperty(GoogleSignInActivity.ACCOUNT_PROPERTY)
            System.clearProperty("signin.facebook.account")
        }
    }

    @Test
    fun forgotPasswordResetsWithMailedCodeAndLogsIn() {
        val email = newUser("Fay")
        openLogin()
        tap("Login with email")
        waitFor("Forgot Password?")
        tap("Forgot Password?")
        waitFor("Request Code")
        type("Email", email)
        tap("Request Code")
        waitFor("Please check your email")
        tapInDialog("Ok")
        waitFor("Reset Code")
        // The reset-code mail went to this user's address.
        assertEquals(email, server.mails().last().to)
        // The code is taken from the server rather than from the mail; the !! expects a code
        // stored for this address.
        type("Reset Code", server.resetCode(email)!!)
        type("New Password", "Reset#2024")
        type("Confirm Password", "Reset#2024")
        tap("Submit")
        waitFor("Your password has been changed")
        tapInDialog("Ok")
        // A successful reset logs the user in and shows their profile.
        waitFor("Fay Tester")
        assertEquals(email, UserSession.userEmail)
        assertTrue(runBlocking { service().login(email, "Reset#2024") }.getOrThrow().success == true)
    }

    @Test
    fun profileShowsUserAndLogoutClearsSessionAndWipesFiles() {
        logInThroughScreens("student@example.com", "Student#2024")
        waitFor("Kinesiology student in Sydney.")
        rule.onNodeWithText("Sam Student").assertExists()
        rule.onNodeWithText("student@example.com").assertExists()
        rule.onNodeWithContentDescription("Image").assertExists()
        listOf("Update Profile", "Manage Storage", "Manage Account", "Change Password").forEach { rule.onNodeWithText(it).assertExists() }
        // A logout the server refuses shows its reason and ends loading; the session stays.
        val refusing = object : UserService by none<UserService>() {
            override suspend fun logout() = Result.success(ValidationResult<ValidationResultMessage>(errors = listOf(ValidationError("session", "Try again later"))))
        }
        // The completion throws, so it must not run for a refused logout.
        val refused = ProfileViewModel(service = refusing).apply { logOut { error("logged out") } }
        assertEquals("Try again later" to false, refused.alertMessage to refused.isLoading)
        assertTrue(UserSession.isLoggedIn)
        // Puts one file in each folder that logout wipes, calling mkdirs first since the folders
        // may not exist yet.
        val files = listOf(LocalFolder.OFFLINE, LocalFolder.DOWNLOADS).map { File(it.file.apply { mkdirs() }, "kept.pdf").apply { writeText("x") } }
        tap("Logout")
        waitFor("Are you sure you wish to logout?")
        tapInDialog("Logout")
        waitFor("Welcome to Kinesiology")
        // The files may be removed after the screen changes, so their absence is polled.
        until { files.none { it.exists() } }
        assertFalse(UserSession.isLoggedIn)
        // Logging out keeps the email while dropping the session.
        assertEquals("student@example.com", UserSession.userEmail)
    }

    @Test
    fun updateProfileLoadsUserAndSendsEdits() {
        val email = newUser("Uma")
        logInThroughScreens(email, "Secret#1")
        waitFor("Uma Tester")
        tap("Update Profile")
        waitFor("Uma") // viewUser filled the form
        assertEquals("Update Profile", TopBarManager.title.value)
        type("About Me", "Teaches touch for health")
        // onNodeWithText matches whole text by default, so "Uma" finds the first-name field and
        // not the "Uma Tester" heading.
        rule.onNodeWithText("Uma").performTextClearance()
        type("First Name", "Ulla")
        tap("Save")
        waitFor("Manage Storage")
        // The edits are read back from the server, not from the form; userId was set by the login
        // above.
        val onServer = runBlocking { service().viewUser(UserSession.userId!!) }.getOrThrow()
        assertEquals("Ulla", onServer.firstName)
        assertEquals("Teaches touch for health", onServer.aboutMe)
    }

    @Test
    fun changePasswordShowsServerErrorThenChangesIt() {
        val email = newUser("Cal")
        logInThroughScreens(email, "Secret#1")
        waitFor("Cal Tester")
        tap("Change Password")
        // This message shows while every field is still empty.
        waitFor("All fields are required")
        type("Old Password", "not-it")
        type("New Password", "Changed#2024")
        type("Confirm Password", "Changed#2024")
        tap("Submit")
        waitFor("The current password is incorrect")
        tapInDialog("Ok")
        // The field is cleared first, since performTextInput would append to the wrong old
        // password.
        rule.onNodeWithText("Old Password").performTextClearance()
        type("Old Password", "Secret#1")
        tap("Submit")
        waitFor("Your password has been changed")
        tapInDialog("Ok")
        waitFor("Manage Storage")
        assertTrue(runBlocking { service().login(email, "Changed#2024") }.getOrThrow().success == true)
    }

    @Test
    fun storageShowsFolderSizesAndErasesEach() {
        logInThroughScreens("student@example.com", "Student#2024")
        waitFor("Manage Storage")
        // For 2 mb the file is 2 × 1048576 − 4096 = 2093056 bytes, and the screen is expected to
        // show "Size: 2.00 mb".
        val sizes = listOf(LocalFolder.OFFLINE to 1, LocalFolder.DATABASE to 2, LocalFolder.DOWNLOADS to 3)
        sizes.forEach { (folder, mb) -> File(folder.file.apply { mkdirs() }, "big.bin").writeBytes(ByteArray(mb * 1048576 - 4096)) } // 4 KiB under, for the caches and folders beside it
        tap("Manage Storage")
        waitFor("Size: 3.00 mb")
        rule.onNodeWithText("Size: 2.00 mb").assertExists()
        rule.onNodeWithText("Size: 1.00 mb").assertExists()
        // The three Erase buttons are clicked by index, each scrolled into view first.
        rule.onAllNodesWithText("Erase").apply { (0..2).forEach { get(it).performScrollTo().performClick() } }
        // All three sizes must reach zero; this is polled rather than asserted once.
        until { rule.onAllNodesWithText("Size: 0.00 mb").fetchSemanticsNodes().size == 3 }
        assertTrue(sizes.none { File(it.first.file, "big.bin").exists() })
    }

    @Test
    fun accountDeletionSendsEnquiryThenOffersLogout() {
        logInThroughScreens("student@example.com", "Student#2024")
        waitFor("Manage Account")
        tap("Manage Account")
        waitFor("Delete your Acme Account")
        tap("Delete your Acme Account")
        // Deleting takes two taps on the screen and then the dialog's own Delete Account button.
        tap("Confirm Acme Account Deletion")
        tapInDialog("Delete Account")
        waitFor("Your request has been sent. Would you also like to logout now?")
        val enquiry = server.enquiries().last().toString()
        // The enquiry's JSON text must carry the request tag, the user's email and user id 1.
        listOf("ACCOUNT DELETION REQUEST", "student@example.com", "\"userId\":1").forEach { assertTrue(enquiry, it in enquiry) }
        tapInDialog("Logout")
        // Choosing Logout in the dialog ends the session.
        until { !UserSession.isLoggedIn }
    }

    @Test
    fun developShowsOnlyForDeveloperAndCrashesOnlyThere() {
        logInThroughScreens("student@example.com", "Student#2024")
        waitFor("Manage Storage")
        rule.onNodeWithText("Develop").assertDoesNotExist()
        DevelopViewModel().triggerCrash() // nothing happens for other accounts
        UserSession.clearUser(false)
        logInThroughScreens("dana.dev@devteam.example", "DevTeam#2024")
        waitFor("Develop")
        tap("Develop")
        tap("Trigger Crash")
        tapInDialog("Cancel")
        rule.onNodeWithText("Trigger Crash").assertExists()
        // Confirming throws on the main thread to try crash logging; here the view model is called directly.
        assertThrows("Test Crash", RuntimeException::class.java) { DevelopViewModel().triggerCrash() }
    }

    @Test
    fun sessionIsRestoredFromStorageAndClearKeepsEmailOnlyWhenAsked() {
        // Mimics a new process: the in-memory session fields are nulled by reflection and the
        // favorites emptied, then restore reloads them from the activity's storage.
        fun restart() = rule.runOnIdle {
            listOf("currentUserId", "currentAccessKey", "currentUserEmail", "currentUserName").forEach {
                UserSession::class.java.getDeclaredField(it).apply { isAccessible = true }.set(UserSession, null)
            }
            UserSession::class.java.getDeclaredField("currentFavoriteEnrollmentIds").apply { isAccessible = true }.set(UserSession, setOf<Long>())
            UserSession.restore(rule.activity, Firebase.crashlytics)
        }
        rule.runOnIdle {
            UserSession.storeUser(User(id = 42, email = "kept@example.com", displayName = "Kept Person"), "key-42", null)
            UserSession.storeFavoriteEnrollmentIds(setOf(3L, 7L))
        }
        restart()
        assertEquals(listOf(42L, "key-42", "kept@example.com", "Kept Person", setOf(3L, 7L)),
            listOf(UserSession.userId, UserSession.accessKey, UserSession.userEmail, UserSession.userName, UserSession.favoriteEnrollmentIds))
        // clearUser(true) keeps only the email across a restart.
        rule.runOnIdle { UserSession.clearUser(true) }
        restart()
        assertEquals(listOf(null, null, "kept@example.com", null), listOf(UserSession.userId, UserSession.accessKey, UserSession.userEmail, UserSession.userName))
        // clearUser(false) drops the email as well.
        rule.runOnIdle { UserSession.clearUser(false) }
        restart()
        assertEquals(null, UserSession.userEmail)
    }

    @Test
    fun loggedInFalseHeaderClearsSessionThroughMainActivity() {
        logInThroughScreens("student@example.com", "Student#2024")
        waitFor("Update Profile")
        server.forgetAccessKeys() // the server no longer knows the session's key
        tap("Update Profile")
        // The server's reply to the profile request makes the app clear the session, while the
        // email stays.
        until { !UserSession.isLoggedIn }
        assertEquals("student@example.com", UserSession.userEmail)
    }
}
