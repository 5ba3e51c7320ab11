/*
 * Lists three kinds of Vimeo URL: web, player and external.
 */
package com.caltebex.kinesiology.video

enum class VimeoURLType {
    WEB,
    PLAYER,
    EXTERNAL;
}
