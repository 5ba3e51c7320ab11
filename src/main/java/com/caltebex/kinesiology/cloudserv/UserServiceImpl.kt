/*
 * Sends user, profile, password, login, registration, usage, logout and heads-up requests to
 * CloudServ's user.cm and account.cm modules. All methods share one client from KtorClientFactory,
 * so each request carries the provider's access key and any LoggedIn response header is passed
 * back to the provider. Read calls build only a URL with query values; write calls also set POST
 * and a body, which the client's default JSON content type lets its JSON feature serialize.
 * requestWithResult wraps every reply as a Result.
 */
package com.caltebex.kinesiology.cloudserv

import io.ktor.client.HttpClient
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class UserServiceImpl(
    accessKeyProvider: CloudServAuthProvider
) : UserService {
    companion object {
        const val USER_MODULE = "user.cm"
        /**
         * Going by the methods below, user.cm serves view, profile, update and password-change
         * actions, and account.cm the login, registration, reset, usage, logout and heads-up ones.
         */
        const val ACCOUNT_MODULE = "account.cm"
    }

    /**
     * The access key is read from the provider on each request, so a key set after login applies
     * to later calls without rebuilding this client.
     */
    private val httpClient: HttpClient = KtorClientFactory.build(accessKeyProvider)

    override suspend fun viewUser(id: Long): Result<User> {
        return httpClient.requestWithResult { url(CloudServ.actionPath(USER_MODULE, "view", mapOf("id" to id.toString()))) }
    }

    override suspend fun viewProfile(userId: Long): Result<UserProfile> {
        return httpClient.requestWithResult { url(CloudServ.actionPath(USER_MODULE, "viewprofile", mapOf("userId" to userId.toString()))) }
    }

    override suspend fun updateUser(user: User): Result<ValidationResult<User>> {
        return httpClient.requestWithResult {
            // The User itself is sent as the JSON body, with no wrapper object around it.
            url(CloudServ.actionPath(USER_MODULE, "update", null))
            method = HttpMethod.Post
            body = user
        }
    }

    override suspend fun changePassword(
        userId: Long,
        oldPassword: String,
        newPassword: String
    ): Result<ValidationResult<ValidationResultMessage>> {
        // The body is a JSON object with exactly these three fields; the SerialName only names the
        // serializer and is not written into the body.
        @Serializable
        @SerialName("com.caltebex.kinesiology.cloudserv.UserServiceImpl.changePassword.Payload")
        data class Payload(val userId: Long, val oldPassword: String, val newPassword: String)

        return httpClient.requestWithResult {
            url(CloudServ.actionPath(USER_MODULE, "changepassword", null))
            method = HttpMethod.Post
            body = Payload(userId, oldPassword, newPassword)
        }
    }

    override suspend fun addAppUsage(
        usageMs: Long,
        pspdfKitUsed: Boolean
    ): Result<ValidationResult<ValidationResultMessage>> {
        return httpClient.requestWithResult {
            url(CloudServ.actionPath(ACCOUNT_MODULE, "addappusage", null))
            method = HttpMethod.Post
            // The usage time goes as its decimal string, so 90000 ms is sent as "90000".
            body = AddAppUsagePayload(usageMs.toString(), pspdfKitUsed)
        }
    }

    override suspend fun logout(): Result<ValidationResult<ValidationResultMessage>> {
        return httpClient.requestWithResult {
            url(CloudServ.actionPath(ACCOUNT_MODULE, "logout", null))
            // POST with no body set, so the request is only the action URL and the default
            // headers.
            method = HttpMethod.Post
        }
    }

    /**
     * Login, both registrations and the password reset share this reply type: a validation result
     * holding a nullable User and a nullable access-key meta.
     */
    override suspend fun login(
        email: String,
        password: String
    ): Result<ValidationResultWithMeta<User?, ValidationAccessKeyMeta?>> {
        @Serializable
        @SerialName("com.caltebex.kinesiology.cloudserv.UserServiceImpl.login.Payload")
        data class Payload(val email: String, val password: String)

        return httpClient.requestWithResult {
            url(CloudServ.actionPath(ACCOUNT_MODULE, "login", null))
            method = HttpMethod.Post
            body = Payload(email, password)
        }
    }

    override suspend fun loginExternal(
        uid: String?,
        email: String?,
        serviceType: LoginExternalServiceType?,
        secret: String?
    ): Result<ValidationResultWithMeta<User?, ValidationAccessKeyMeta?>> {
        @Serializable
        @SerialName("com.caltebex.kinesiology.cloudserv.UserServiceImpl.loginExternal.Payload")
        data class Payload(val uid: String?, val email: String?, val serviceType: String?, val secret: String?)

        return httpClient.requestWithResult {
            url(CloudServ.actionPath(ACCOUNT_MODULE, "loginexternal", null))
            method = HttpMethod.Post
            /**
             * serviceType is sent as its value string, or as null when it is absent, like the
             * other nullable fields.
             */
            body = Payload(uid, email, serviceType?.value, secret)
        }
    }

    override suspend fun registerUser(
        user: User,
        password: String
    ): Result<ValidationResultWithMeta<User?, ValidationAccessKeyMeta?>> {
        @Serializable
        @SerialName("com.caltebex.kinesiology.cloudserv.UserServiceImpl.registerUser.Payload")
        data class Payload(val user: User, val password: String)

        return httpClient.requestWithResult {
            url(CloudServ.actionPath(ACCOUNT_MODULE, "register", null))
            method = HttpMethod.Post
            body = Payload(user, password)
        }
    }

    override suspend fun registerUserWithExternalService(
        user: User,
        serviceUid: String,
        serviceType: LoginExternalServiceType,
        secret: String
    ): Result<ValidationResultWithMeta<User?, ValidationAccessKeyMeta?>> {
        @Serializable
        @SerialName("com.caltebex.kinesiology.cloudserv.UserServiceImpl.registerUserWithExternalService.Payload")
        data class Payload(val user: User, val serviceUid: String, val serviceType: String, val secret: String)

        return httpClient.requestWithResult {
            url(CloudServ.actionPath(ACCOUNT_MODULE, "registerexternal", null))
            method = HttpMethod.Post
            /**
             * Unlike loginExternal, every field here is required, and serviceType is again sent as
             * its value string.
             */
            body = Payload(user, serviceUid, serviceType.value, secret)
        }
    }

    override suspend fun resetPassword(
        email: String,
        newPassword: String,
        resetToken: String
    ): Result<ValidationResultWithMeta<User?, ValidationAccessKeyMeta?>> {
        @Serializable
        @SerialName("com.caltebex.kinesiology.cloudserv.UserServiceImpl.resetPassword.Payload")
        data class Payload(val email: String, val newPassword: String, val resetToken: String)

        return httpClient.requestWithResult {
            url(CloudServ.actionPath(ACCOUNT_MODULE, "resetpassword", null))
            method = HttpMethod.Post
            body = Payload(email, newPassword, resetToken)
        }
    }

    override suspend fun forgotMyPassword(
        email: String
    ): Result<ValidationResult<ValidationResultMessage>> {
        @Serializable
        @SerialName("com.caltebex.kinesiology.cloudserv.UserServiceImpl.forgotMyPassword.Payload")
        data class Payload(val email: String)

        return httpClient.requestWithResult {
            url(CloudServ.actionPath(ACCOUNT_MODULE, "forgotpassword", null))
            method = HttpMethod.Post
            body = Payload(email)
        }
    }

    /**
     * A plain read with no parameters; the HeadsUp it returns is the type UserCacheImpl can store
     * under a key.
     */
    override suspend fun headsUp(): Result<HeadsUp> {
        return httpClient.requestWithResult { url(CloudServ.actionPath(ACCOUNT_MODULE, "headsup", null)) }
    }
}
