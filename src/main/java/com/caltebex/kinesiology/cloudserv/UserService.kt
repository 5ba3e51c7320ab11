/*
 * Declares the suspending account operations a client can call, from viewing and updating a user
 * to login, registration, password recovery and usage reporting. Every method returns a Result, so
 * callers must unwrap it before reading the payload. Login, registration and password-reset calls
 * wrap a ValidationResultWithMeta that pairs a nullable User with nullable
 * ValidationAccessKeyMeta, while the rest wrap a plain ValidationResult or a model.
 */
package com.caltebex.kinesiology.cloudserv

interface UserService {
    suspend fun viewUser(id: Long): Result<User>
    suspend fun viewProfile(userId: Long): Result<UserProfile>
    suspend fun updateUser(user: User): Result<ValidationResult<User>>
    suspend fun changePassword(
        userId: Long,
        oldPassword: String,
        newPassword: String
    ): Result<ValidationResult<ValidationResultMessage>>

    suspend fun addAppUsage(
        usageMs: Long,
        pspdfKitUsed: Boolean
    ): Result<ValidationResult<ValidationResultMessage>>

    suspend fun logout(): Result<ValidationResult<ValidationResultMessage>>
    suspend fun login(
        email: String,
        password: String
    ): Result<ValidationResultWithMeta<User?, ValidationAccessKeyMeta?>>

    /**
     * Unlike registerUserWithExternalService, every parameter here is nullable, so implementations
     * must handle calls where the uid, email, service type or secret is missing.
     */
    suspend fun loginExternal(
        uid: String?,
        email: String?,
        serviceType: LoginExternalServiceType?,
        secret: String?
    ): Result<ValidationResultWithMeta<User?, ValidationAccessKeyMeta?>>
    suspend fun registerUser(
        user: User,
        password: String
    ): Result<ValidationResultWithMeta<User?, ValidationAccessKeyMeta?>>

    suspend fun registerUserWithExternalService(
        user: User,
        serviceUid: String,
        serviceType: LoginExternalServiceType,
        secret: String
    ): Result<ValidationResultWithMeta<User?, ValidationAccessKeyMeta?>>
    suspend fun resetPassword(
        email: String,
        newPassword: String,
        resetToken: String
    ): Result<ValidationResultWithMeta<User?, ValidationAccessKeyMeta?>>
    suspend fun forgotMyPassword(
        email: String
    ): Result<ValidationResult<ValidationResultMessage>>
    suspend fun headsUp(): Result<HeadsUp>
}
