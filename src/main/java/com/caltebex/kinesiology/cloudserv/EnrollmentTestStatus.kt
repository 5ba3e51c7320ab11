package com.caltebex.kinesiology.cloudserv

/**
 * Test status of an Enrollment, matched case-insensitively against its string value.
 */
enum class EnrollmentTestStatus(val value: String) {

    FAIL_PENDING("failpending"),
    FAIL_REDO("failredo"),
    NOT_REQ("notreq"),
    NOT_REQ_RPL("notreqrpl"),
    PASS("pass"),
    PENDING("pending"),
    READY("ready");

    companion object {
        /**
         * Input is matched against value, not the name, so "notReqRpl" finds NOT_REQ_RPL but
         * "NOT_REQ_RPL" returns null.
         */
        fun fromString(s: String): EnrollmentTestStatus? {
            for (status in values()) if (status.value.equals(s, ignoreCase = true)) return status
            return null
        }
    }
}
