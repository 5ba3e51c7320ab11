/*
 * Turns text into a ProductType, ignoring case; unknown text yields null.
 */
package com.caltebex.kinesiology.cloudserv

enum class ProductType(private val value: String) {
    DOWNLOAD("DOWNLOAD"),
    /**
     * Matches the text "SELFENROL", not the constant name.
     */
    SELF_ENROLLMENT("SELFENROL");

    companion object {
        fun fromString(s: String): ProductType? {
            for (type in values()) {
                if (type.value.equals(s, true))
                    return type
            }
            return null
        }
    }
}
