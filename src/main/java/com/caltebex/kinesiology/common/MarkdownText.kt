/*
 * Turns a small Markdown dialect into an AnnotatedString and shows it as clickable text.
 * markdownToAnnotatedString walks the text line by line and picks a block style from how each line
 * starts. It hands the rest of the line to appendInline, which cuts it at inlineTokens matches and
 * styles each piece through styleOf. Link text carries a string annotation tagged with the LINK
 * type's name, and the composable's click handler looks that tag up to open the URL.
 */
package com.caltebex.kinesiology.common

import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import com.caltebex.kinesiology.app.theme.BrandColors

/**
 * Alternatives are tried left to right at each position, so "**a**" is read as bold rather than
 * italic. Groups 1 to 5 hold the code text, the link text, the URL, the bold text and the italic
 * text.
 */
private val inlineTokens = Regex("""`([^`]+)`|\[([^\]]+)]\(([^)]+)\)|\*\*(.+?)\*\*|[*_](.+?)[*_]""")

/**
 * Markdown-style text: fenced code blocks, headings, list items and block quotes by line, inline
 * code, links, bold and italic within a line. A tapped link opens its URL.
 */
@Composable
fun MarkdownText(text: String) {
    val uriHandler = LocalUriHandler.current
    val annotated = markdownToAnnotatedString(text)
    // Only annotations covering the tapped offset are returned, so a tap outside any link text
    // finds none and does nothing.
    ClickableText(annotated, style = MaterialTheme.typography.body1) { offset ->
        annotated.getStringAnnotations(TokenType.LINK.name, offset, offset).firstOrNull()?.let { uriHandler.openUri(it.item) }
    }
}

private fun styleOf(type: TokenType): SpanStyle = when (type) {
    TokenType.CODE_BLOCK, TokenType.INLINE_CODE -> SpanStyle(fontFamily = FontFamily.Monospace, background = Color(0xFFEEEEEE))
    TokenType.LINK -> SpanStyle(color = BrandColors.TealPKP, textDecoration = TextDecoration.Underline)
    TokenType.BOLD, TokenType.HEADING -> SpanStyle(fontWeight = FontWeight.Bold)
    TokenType.ITALIC, TokenType.BLOCKQUOTE -> SpanStyle(fontStyle = FontStyle.Italic)
    TokenType.LIST -> SpanStyle()
}

internal fun markdownToAnnotatedString(text: String): AnnotatedString = buildAnnotatedString {
    var inCodeBlock = false
    text.lines().forEachIndexed { index, line ->
        if (index > 0 && !line.trimStart().startsWith("```")) append("\n")
        when {
            // The fence test comes first, so a fence closes a block; inside a block, headings and
            // lists stay plain code.
            line.trimStart().startsWith("```") -> inCodeBlock = !inCodeBlock
            inCodeBlock -> withStyle(styleOf(TokenType.CODE_BLOCK)) { append(line) }
            // All leading '#' are dropped, so "## Notes" shows as a bold "Notes". The heading,
            // quote and list checks look at the untrimmed line.
            line.startsWith("#") -> withStyle(styleOf(TokenType.HEADING)) { appendInline(line.trimStart('#').trim()) }
            line.startsWith("> ") -> withStyle(styleOf(TokenType.BLOCKQUOTE)) { appendInline(line.substring(2)) }
            line.startsWith("- ") || line.startsWith("* ") -> { append("• "); appendInline(line.substring(2)) }
            else -> appendInline(line)
        }
    }
}

private fun AnnotatedString.Builder.appendInline(line: String) {
    var last = 0
    inlineTokens.findAll(line).forEach { match ->
        append(line.substring(last, match.range.first))
        // Groups that took no part in the match come back as empty strings, which is why each
        // branch tests isNotEmpty.
        val (code, linkText, url, bold, italic) = match.destructured
        when {
            code.isNotEmpty() -> withStyle(styleOf(TokenType.INLINE_CODE)) { append(code) }
            linkText.isNotEmpty() -> {
                // The annotation spans only the text appended between push and pop, so it covers
                // the link text alone.
                pushStringAnnotation(TokenType.LINK.name, url)
                withStyle(styleOf(TokenType.LINK)) { append(linkText) }
                pop()
            }
            bold.isNotEmpty() -> withStyle(styleOf(TokenType.BOLD)) { append(bold) }
            else -> withStyle(styleOf(TokenType.ITALIC)) { append(italic) }
        }
        last = match.range.last + 1
    }
    append(line.substring(last))
}
