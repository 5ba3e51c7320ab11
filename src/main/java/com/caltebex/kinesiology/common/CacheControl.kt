/*
 * Lists three cache settings, NONE, FRESH and ANY, as plain values.
 */
package com.caltebex.kinesiology.common

enum class CacheControl {
    NONE, FRESH, ANY
}
