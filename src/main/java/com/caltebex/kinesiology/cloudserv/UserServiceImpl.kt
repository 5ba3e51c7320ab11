package com.caltebex.kinesiology.cloudserv

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.request
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class UserServiceImpl(
    accessKeyProvider: CloudServAuthProvider
) : UserService {
    companion object {
        const val USER_MODULE = "user.cm"
        const val ACCOUNT_MODULE = "account.cm"
    }

    private val httpClient: HttpClient = KtorClientFactory.build(accessKeyProvider)

    override suspend fun viewUser(id: Long): Result<User> {
        return try {
            Result.success(httpClient.request<User>(CloudServ.actionPath(USER_MODULE, "view", mapOf("id" to id.toString()))))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun viewProfile(userId: Long): Result<UserProfile> {
        return try {
            Result.success(httpClient.request<UserProfile>(CloudServ.actionPath(USER_MODULE, "viewprofile", mapOf("userId" to userId.toString()))))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun updateUser(user: User): Result<ValidationResult<User>> {
        return try {
            Result.success(httpClient.post<ValidationResult<User>>(CloudServ.actionPath(USER_MODULE, "update", null)) {
                body = user
            })
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun changePassword(
        userId: Long,
        oldPassword: String,
        newPassword: String
    ): Result<ValidationResult<ValidationResultMessage>> {
        @Serializable
        @SerialName("com.caltebex.kinesiology.cloudserv.UserServiceImpl.changePassword.Payload")
        data class Payload(val userId: Long, val oldPassword: String, val newPassword: String)

        return try {
            Result.success(httpClient.post<ValidationResult<ValidationResultMessage>>(CloudServ.actionPath(USER_MODULE, "changepassword", null)) {
                body = Payload(userId, oldPassword, newPassword)
            })
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun addAppUsage(
        usageMs: Long,
        pspdfKitUsed: Boolean
    ): Result<ValidationResult<ValidationResultMessage>> {
        return try {
            Result.success(httpClient.post<ValidationResult<ValidationResultMessage>>(CloudServ.actionPath(ACCOUNT_MODULE, "addappusage", null)) {
                body = AddAppUsagePayload(usageMs.toString(), pspdfKitUsed)
            })
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun logout(): Result<ValidationResult<ValidationResultMessage>> {
        return try {
            Result.success(httpClient.post<ValidationResult<ValidationResultMessage>>(CloudServ.actionPath(ACCOUNT_MODULE, "logout", null)))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun login(
        email: String,
        password: String
    ): Result<ValidationResultWithMeta<User?, ValidationAccessKeyMeta?>> {
        @Serializable
        @SerialName("com.caltebex.kinesiology.cloudserv.UserServiceImpl.login.Payload")
        data class Payload(val email: String, val password: String)

        return try {
            Result.success(httpClient.post<ValidationResultWithMeta<User?, ValidationAccessKeyMeta?>>(CloudServ.actionPath(ACCOUNT_MODULE, "login", null)) {
                body = Payload(email, password)
            })
        } catch (e: Exception) {
            Result.failure(e)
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

        return try {
            Result.success(httpClient.post<ValidationResultWithMeta<User?, ValidationAccessKeyMeta?>>(CloudServ.actionPath(ACCOUNT_MODULE, "loginexternal", null)) {
                body = Payload(uid, email, serviceType?.value, secret)
            })
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun registerUser(
        user: User,
        password: String
    ): Result<ValidationResultWithMeta<User?, ValidationAccessKeyMeta?>> {
        @Serializable
        @SerialName("com.caltebex.kinesiology.cloudserv.UserServiceImpl.registerUser.Payload")
        data class Payload(val user: User, val password: String)

        return try {
            Result.success(httpClient.post<ValidationResultWithMeta<User?, ValidationAccessKeyMeta?>>(CloudServ.actionPath(ACCOUNT_MODULE, "register", null)) {
                body = Payload(user, password)
            })
        } catch (e: Exception) {
            Result.failure(e)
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

        return try {
            Result.success(httpClient.post<ValidationResultWithMeta<User?, ValidationAccessKeyMeta?>>(CloudServ.actionPath(ACCOUNT_MODULE, "registerexternal", null)) {
                body = Payload(user, serviceUid, serviceType.value, secret)
            })
        } catch (e: Exception) {
            Result.failure(e)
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

        return try {
            Result.success(httpClient.post<ValidationResultWithMeta<User?, ValidationAccessKeyMeta?>>(CloudServ.actionPath(ACCOUNT_MODULE, "resetpassword", null)) {
                body = Payload(email, newPassword, resetToken)
            })
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun forgotMyPassword(
        email: String
    ): Result<ValidationResult<ValidationResultMessage>> {
        @Serializable
        @SerialName("com.caltebex.kinesiology.cloudserv.UserServiceImpl.forgotMyPassword.Payload")
        data class Payload(val email: String)

        return try {
            Result.success(httpClient.post<ValidationResult<ValidationResultMessage>>(CloudServ.actionPath(ACCOUNT_MODULE, "forgotpassword", null)) {
                body = Payload(email)
            })
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun headsUp(): Result<HeadsUp> {
        return try {
            Result.success(httpClient.request<HeadsUp>(CloudServ.actionPath(ACCOUNT_MODULE, "headsup", null)))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
