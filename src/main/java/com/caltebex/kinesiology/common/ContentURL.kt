/*
 * Turns a link string into a typed destination. Http, https, mailto and tel links become Web, and
 * app-scheme links are routed by host to Tab, Article or Enquiry. Unparseable links, other
 * schemes, unknown hosts, and tab or article links without a path segment give null.
 */
package com.caltebex.kinesiology.common

import android.net.Uri
import com.caltebex.kinesiology.cloudserv.ArticleKey

sealed class ContentURL {
	enum class TabType(val tab: String) {
		HOME("home"),
		DATABASE("database"),
		STUDY("study"),
		TRAINING("training");

		companion object {
			/**
			 * Matches case-insensitively, so "Study" gives STUDY; unknown names give null.
			 */
			fun fromString(s: String): TabType? {
				for (type in values()) {
					if (type.tab.equals(s, ignoreCase = true)) return type
				}
				return null;
			}
		}
	}

	data class Web(val uri: Uri) : ContentURL()
	data class Tab(val type: TabType) : ContentURL()

	data class Enquiry(val key: String?) : ContentURL()

	data class Article(
		val key: ArticleKey,
		val category: String?
	) : ContentURL()


	companion object {
		fun fromString(s: String): ContentURL? {
			val uri: Uri? = try {
				Uri.parse(s)
			} catch (_: Exception) {
				null
			}
			if (uri == null) return null
			if (uri.scheme == "http" || uri.scheme == "https" ||
				uri.scheme == "mailto" || uri.scheme == "tel"
			) return Web(uri)
			if (uri.scheme != "app") return null

			val host = uri.host ?: return null
			val segment = uri.pathSegments.getOrNull(0)
			when (host) {
				"tabs" -> {
					if (segment == null) return null
					// An unknown tab name rejects the whole link.
					return Tab(TabType.fromString(segment) ?: return null)
				}
				"article", "articles" -> {
					if (segment == null) return null
					val category = uri.getQueryParameter("category")
					// Numeric segments are article ids, anything else is a short code
					val id = segment.toLongOrNull()
					if (id != null) return Article(ArticleKey.Id(id), category)
					return Article(ArticleKey.ShortCode(segment), category)
				}
				"enquiry" -> {
					// Path and query are ignored, so the key is always null.
					return Enquiry(null)
				}
				else -> return null
			}
		}
	}
}
