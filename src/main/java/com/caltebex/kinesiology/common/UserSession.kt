/*
 * A process-wide singleton holds the signed-in user's id, access key, email and name, plus a
 * heads-up and the favorite enrollment ids. Identity and passwords are mirrored into an encrypted
 * preferences file, while favorites and plain preferences go into the activity's private
 * preferences. restore must run first: until then, writes only change memory and keyed reads
 * return null. A weakly held listener is told when the session changes, when it is cleared, and
 * when the server reports a logged-out session.
 */
package com.caltebex.kinesiology.common

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.caltebex.kinesiology.cloudserv.CloudServAuthProvider
import com.caltebex.kinesiology.cloudserv.CloudServHeadsUpProvider
import com.caltebex.kinesiology.cloudserv.HeadsUp
import com.caltebex.kinesiology.cloudserv.User
import java.io.File
import java.lang.ref.WeakReference

@Suppress("UNUSED")
object UserSession: UserStore, CloudServAuthProvider, CloudServHeadsUpProvider, UserPrefsStore, UserPasswordStore, UserFavoriteEnrollmentIdsStore {
    /**
     * These are key names inside the encrypted file; USER_ID holds a Long and the others hold
     * strings.
     */
    private const val USER_ID = "UserId"
    private const val ACCESS_KEY = "AccessKey"
    private const val USER_EMAIL = "UserEmail"
    private const val USER_NAME = "UserName"
    /**
     * This key in the unencrypted preferences holds the favorites as a comma-joined string.
     */
    private const val FAVORITE_ENROLLMENT_IDS = "FavoriteEnrollmentIds"

    /**
     * The getters read these in-memory copies; restore loads them and storeUserDetails rewrites
     * all four together.
     */
    private var currentUserId: Long? = null
    private var currentAccessKey: String? = null
    private var currentUserEmail: String? = null
    private var currentUserName: String? = null
    private var currentFavoriteEnrollmentIds: Set<Long> = setOf()

    /**
     * Both stay null until restore runs, and every ?. call below skips persistence while they are
     * null.
     */
    private var encryptedPrefs: SharedPreferences? = null
    private var unencryptedPrefs: SharedPreferences? = null
    /**
     * Only one listener is held at a time, and setting another replaces it; the weak reference
     * does not keep the listener alive.
     */
    private var onChangedListener: WeakReference<OnChangedListener>? = null

    override val accessKey: String?
        get() = currentAccessKey

    override val userId: Long?
        get() = currentUserId

    override val userName: String?
        get() = currentUserName

    override val userEmail: String?
        get() = currentUserEmail

    /**
     * The heads-up lives in memory only; it is never written to preferences and restore does not
     * bring it back.
     */
    override var headsUp: HeadsUp? = null

    override val favoriteEnrollmentIds: Set<Long>
        get() = currentFavoriteEnrollmentIds

    /**
     * Only a false header while logged in fires the notice, and this method does not clear the
     * session itself.
     */
    override fun cloudServLoggedInResponseHeader(value: Boolean) {
        if (!value) {
            if (isLoggedIn) {
                onChangedListener?.get()?.onUserSessionLoggedOutReceived()
            }
        }
    }

    /**
     * If creating the encrypted file throws, the error is recorded, the files are wiped and
     * creation is retried once; a second failure propagates.
     */
    fun restore(activity: Activity, crashlytics: FirebaseCrashlytics) {
        encryptedPrefs = try {
            createEncryptedSharedPreferences(activity)
        } catch (ex: Exception) {
            crashlytics.recordException(ex)
            clearSharedPreferences(activity)
            createEncryptedSharedPreferences(activity)
        }

        // Fields are not reset first, so a key that is absent keeps its previous in-memory value.
        // A value of the wrong type becomes null through as?. Password entries fall through the
        // when and are ignored.
        encryptedPrefs?.all?.forEach { entry ->
            when (entry.key) {
                USER_EMAIL -> currentUserEmail = entry.value as? String
                USER_ID -> currentUserId = entry.value as? Long
                USER_NAME -> currentUserName = entry.value as? String
                ACCESS_KEY -> currentAccessKey = entry.value as? String
            }
        }

        // getPreferences is tied to the given activity, so favorites and detail preferences belong
        // to that activity.
        unencryptedPrefs = activity.getPreferences(Context.MODE_PRIVATE)
        // For example, "3,17,x" yields {3, 17}. A missing key gives an empty set, and an empty
        // string splits to [""], which toLongOrNull drops.
        currentFavoriteEnrollmentIds = unencryptedPrefs?.getString(FAVORITE_ENROLLMENT_IDS, null)
            ?.split(",")
            ?.mapNotNull { v -> v.toLongOrNull() }
            ?.toSet() ?: setOf()

        onChangedListener?.get()?.onUserSessionChanged()
    }

    /**
     * Any previously set listener is replaced.
     */
    fun setChangedListener(listener: OnChangedListener) {
        onChangedListener = WeakReference(listener)
    }

    /**
     * Memory is updated even before restore. For example, {3, 17} is saved as "3,17", and an empty
     * set as "", which restore reads back as empty.
     */
    override fun storeFavoriteEnrollmentIds(ids: Set<Long>) {
        currentFavoriteEnrollmentIds = ids
        unencryptedPrefs?.edit {
            putString(FAVORITE_ENROLLMENT_IDS, currentFavoriteEnrollmentIds.joinToString(","))
        }
    }

    /**
     * storeUserDetails notifies the listener before headsUp is assigned.
     */
    override fun storeUser(user: User, accessKey: String, headsUp: HeadsUp?) {
        storeUserDetails(user.id, accessKey, user.email, user.displayName)
        this.headsUp = headsUp
    }

    /**
     * With keepEmail true (the UserStore default), the current email is written back. The listener
     * first gets onUserSessionChanged, then onUserSessionCleared. Passwords, preferences and
     * favorites are left untouched.
     */
    override fun clearUser(keepEmail: Boolean) {
        storeUserDetails(null, null, if (keepEmail) currentUserEmail else null, null)
        headsUp = null
        onChangedListener?.get()?.onUserSessionCleared()
    }

    /**
     * Each value is put when non-null and removed when null, all in one edit, so the file matches
     * memory. The core-ktx edit applies asynchronously by default.
     */
    private fun storeUserDetails(userId: Long?, accessKey: String?, email: String?, name: String?) {
        currentUserId = userId
        currentAccessKey = accessKey
        currentUserEmail = email
        currentUserName = name

        encryptedPrefs?.edit {
            if (currentUserId != null) {
                putLong(USER_ID, currentUserId!!)
            } else {
                remove(USER_ID)
            }
            if (currentAccessKey != null) {
                putString(ACCESS_KEY, currentAccessKey)
            } else {
                remove(ACCESS_KEY)
            }
            if (currentUserEmail != null) {
                putString(USER_EMAIL, currentUserEmail)
            } else {
                remove(USER_EMAIL)
            }
            if (currentUserName != null) {
                putString(USER_NAME, currentUserName)
            } else {
                remove(USER_NAME)
            }
        }
        onChangedListener?.get()?.onUserSessionChanged()
    }

    /**
     * The "detail-" prefix keeps these separate from fixed keys; for example, key "x" is stored as
     * "detail-x".
     */
    override fun preference(key: String): String? =
        unencryptedPrefs?.getString("detail-$key", null)

    /**
     * Passwords use a "password-" prefix in the encrypted file, and restore skips these entries.
     */
    override fun password(key: String): String? =
        encryptedPrefs?.getString("password-$key", null)

    /**
     * A null value removes the entry instead of storing it.
     */
    override fun storePassword(key: String, value: String?) {
        encryptedPrefs?.edit {
            if (value != null) {
                putString("password-$key", value)
            } else {
                remove("password-$key")
            }
        }
    }

    /**
     * A null value removes the entry, mirroring storePassword.
     */
    override fun storePreference(key: String, value: String?) {
        unencryptedPrefs?.edit {
            if (value != null) {
                putString("detail-$key", value)
            } else {
                remove("detail-$key")
            }
        }
    }

    /**
     * Key names are encrypted with AES256-SIV and values with AES256-GCM, under a keystore master
     * key. clearSharedPreferences matches files by this file name.
     */
    private fun createEncryptedSharedPreferences(context: Context): SharedPreferences =
        EncryptedSharedPreferences.create(
            "PreferencesFilename",
            MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)

    /** Clears and deletes the encrypted preference files so they can be recreated. */
    @Suppress("SameParameterValue")
    fun clearSharedPreferences(context: Context) {
        // The path is the app's shared_prefs directory, found next to filesDir. Each file whose
        // name starts with the encrypted file name is cleared, committed synchronously and then
        // deleted.
        val dir = File("${context.filesDir.parent}/shared_prefs/")
        val children = dir.list()
        if (children != null) {
            for (i in children.indices) {
                if (children[i].startsWith("PreferencesFilename")) {
                    // The ".xml" suffix is stripped to get the name that getSharedPreferences
                    // expects.
                    context
                        .getSharedPreferences(children[i].replace(".xml", ""), Context.MODE_PRIVATE)
                        .edit().clear().commit()
                    File(dir, children[i]).delete()
                }
            }
        }
    }

    /**
     * UserSession calls these on the listener held through setChangedListener.
     */
    interface OnChangedListener {
        fun onUserSessionChanged()
        fun onUserSessionCleared()
        fun onUserSessionLoggedOutReceived()
    }
}
