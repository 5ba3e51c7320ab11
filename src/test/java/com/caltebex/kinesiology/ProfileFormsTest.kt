/*
 * Calls the three form view models directly, with no UI or server. Each model gets one blank field
 * and must report that it cannot submit, then must allow submitting once the field is filled, and
 * must then refuse the differing passwords on its own. A value of only whitespace counts as blank.
 */
package com.caltebex.kinesiology

import com.caltebex.kinesiology.profile.ChangePasswordViewModel
import com.caltebex.kinesiology.profile.ForgotPasswordViewModel
import com.caltebex.kinesiology.profile.UserComposeViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The profile forms' own checks, before anything is sent: a blank field keeps submit off, differing passwords are refused. */
class ProfileFormsTest {
    @Test
    fun blankFieldsDisableSubmitAndDifferingPasswordsAreRefused() {
        UserComposeViewModel().apply {
            firstName = "Ann"; lastName = " "; email = "ann@example.com"; password = "Secret#1"; confirmedPassword = "Secret#2"
            assertFalse(canSubmit())
            lastName = "Lee"
            assertTrue(canSubmit())
            // The completion throws through error(), so the test fails if it runs at all; the
            // refusal shows only in alertMessage.
            submit { error("registered with differing passwords") }
            assertEquals("Passwords must match", alertMessage)
        }
        ChangePasswordViewModel().apply {
            // An empty confirmation counts as blank too.
            oldPassword = "Secret#1"; newPassword = "Secret#2"; confirmedPassword = ""
            assertFalse(canSubmit)
            confirmedPassword = "Secret#3"
            assertTrue(canSubmit)
            submit { error("changed with differing passwords") }
            assertEquals("Passwords must match", alertMessage)
        }
        ForgotPasswordViewModel().apply {
            email = "ann@example.com"; resetToken = " "; newPassword = "Secret#2"; confirmedPassword = "Secret#3"
            assertFalse(canResetPassword)
            resetToken = "123456"
            assertTrue(canResetPassword)
            resetPassword { error("reset with differing passwords") }
            assertEquals("Passwords must match", alertMessage)
        }
    }
}
