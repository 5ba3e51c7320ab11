/*
 * Names the client platform an enquiry came from, with its string value.
 */
package com.caltebex.kinesiology.cloudserv

enum class EnquirySource(val value: String) {
    IOS("iOS"),
    ANDROID("Android")
}
