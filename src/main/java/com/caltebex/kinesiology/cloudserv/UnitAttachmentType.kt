/*
 * Maps stored strings to unit attachment kinds.
 */
package com.caltebex.kinesiology.cloudserv

enum class UnitAttachmentType(private val value: String) {
    TEXTBOOK("textbook"),
    ACTIVITIESJOURNAL("activitesjnl"),
    STUDYAID("studyaid"),
    CERTIFICATE("certmaster");

    companion object {
        /**
         * Compares the input to each constant's string, ignoring case; unknown input yields null
         * instead of throwing.
         */
        fun fromString(s: String): UnitAttachmentType? =
            UnitAttachmentType.values().firstOrNull { it.value.equals(s, ignoreCase = true) }
    }
}
