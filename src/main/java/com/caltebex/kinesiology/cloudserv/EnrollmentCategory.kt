package com.caltebex.kinesiology.cloudserv

/**
 * The Category of an Enrollment, denoting either a Career or Professional type.
 */
enum class EnrollmentCategory(val value: String) {

    /**
     * The value strings are capitalised and, unlike the status enums, have no fromString lookup.
     */
    CAREER("Career"),
    PROFESSIONAL("Professional");
}
