/*
 * External login providers, each carrying its string value.
 */
package com.caltebex.kinesiology.cloudserv

enum class LoginExternalServiceType(val value: String) {
    FACEBOOK("FACEBOOK"),
    GOOGLE("GOOGLE");

    companion object {
        /**
         * Matches case-insensitively, so "google" gives GOOGLE; any unmatched string yields null.
         */
        fun fromString(s: String): LoginExternalServiceType? {
            for (type in values()) {
                if (type.value.equals(s, ignoreCase = true)) return type
            }

            return null
        }
    }
}
