package com.caltebex.kinesiology.cloudserv

enum class ProductType(private val value: String) {
    DOWNLOAD("DOWNLOAD"),
    SELF_ENROLLMENT("SELFENROL");

    companion object {
        /**
         * Matches the wire string, ignoring case, not the constant name; unknown input returns
         * null.
         */
        fun fromString(s: String): ProductType? {
            for (value in values()) {
                if (value.value.equals(s, true))
                    return value
            }
            return null
        }
    }
}
