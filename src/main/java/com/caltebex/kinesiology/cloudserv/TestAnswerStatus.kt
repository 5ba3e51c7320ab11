/*
 * Maps test answer statuses to one-letter codes and back.
 */
package com.caltebex.kinesiology.cloudserv

enum class TestAnswerStatus(val value : String)  {

    CORRECT ("C"),
    INCORRECT ("I"),
    UNANSWERED ("U") ;

    companion object {
        /**
         * Matching ignores case, so "c" gives CORRECT; an unknown code gives null.
         */
        fun fromString(s: String) = TestAnswerStatus.values().find { it.value.equals(s, ignoreCase = true) }
    }

}
