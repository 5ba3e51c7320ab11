/*
 * Carries an external-login profile across Android Parcels: writeToParcel writes six strings in
 * field order and the Parcel constructor, reached via CREATOR, reads them back in that order, so
 * any field change must update both.
 */
package com.caltebex.kinesiology.profile

import android.os.Parcel
import android.os.Parcelable
import com.caltebex.kinesiology.cloudserv.LoginExternalServiceType

data class ExternalLoginProfile(
    val uid: String,
    val email: String,
    val firstName: String?,
    val lastName: String?,
    val imageUrl: String?,
    val serviceType: LoginExternalServiceType?
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()?.let { LoginExternalServiceType.fromString(it) }
    ) {}

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(uid)
        parcel.writeString(email)
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeString(imageUrl)
        // Service type travels as its value string and is rebuilt by fromString; null stays null.
        parcel.writeString(serviceType?.value)
    }

    override fun describeContents(): Int {
        return 0;
    }

    companion object CREATOR : Parcelable.Creator<ExternalLoginProfile> {
        override fun createFromParcel(parcel: Parcel): ExternalLoginProfile {
            return ExternalLoginProfile(parcel)
        }

        override fun newArray(size: Int): Array<ExternalLoginProfile?> {
            return arrayOfNulls(size)
        }
    }

}
