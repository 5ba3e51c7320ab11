/*
 * Image sizes whose value becomes the zero-prefixed path segment in Image URLs.
 */
package com.caltebex.kinesiology.cloudserv

enum class ImageSize(val value: Int) {
    SMALL(2),
    LARGE(4)
}
