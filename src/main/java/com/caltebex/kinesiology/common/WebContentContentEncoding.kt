/*
 * Lists content-encoding choices, each carrying its literal string form.
 */
package com.caltebex.kinesiology.common

@Suppress("EnumEntryName", "UNUSED")
enum class WebContentContentEncoding(val value: String) {
    BASE64("base64"),
    UTF8("UTF-8")
}
