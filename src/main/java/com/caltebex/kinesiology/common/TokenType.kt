/*
 * Lists the kinds of formatting token: code, links, emphasis, headings, lists and quotes.
 */
package com.caltebex.kinesiology.common

enum class TokenType { CODE_BLOCK, INLINE_CODE, LINK, BOLD, ITALIC, HEADING, LIST, BLOCKQUOTE }
