package com.caltebex.kinesiology.cloudserv

/**
 * Status of the Enrollment, matched case-insensitively against its string value.
 */
enum class EnrollmentStatus(private val value: String) {

    NYC("nyc"),
    COMPETENT("competent"),
    RPL("rpl");

    companion object {
        /**
         * Unknown or empty input gives null, and "RPL", "Rpl" and "rpl" all map to RPL.
         */
        fun fromString(s: String): EnrollmentStatus? {
            for (status in values()) if (status.value.equals(s, ignoreCase = true)) return status
            return null
        }
    }
}
