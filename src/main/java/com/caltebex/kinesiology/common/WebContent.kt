/*
 * Shows an HTML string in a WebView inside Compose and sends taps on links that parse as a
 * ContentURL to in-app navigation, while any other link is left for the WebView to load. Once a
 * page finishes loading, a script adds a viewport meta tag to its head so the page keeps device
 * width and cannot be zoomed. wrapHtmlAroundImage builds that HTML: an optional heading, an
 * optional square image floated right, then the body text passed through sanitizeHtml.
 */
package com.caltebex.kinesiology.common

import android.content.Intent
import android.text.TextUtils
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import com.caltebex.kinesiology.app.BottomBarTabType
import com.caltebex.kinesiology.app.navigateToBottomBarTab
import com.caltebex.kinesiology.explore.navigateToArticleScreen
import com.caltebex.kinesiology.explore.navigateToEnquiryScreen

@Composable
fun WebContent(
    content: String,
    encoding: WebContentContentEncoding,
    navController: NavController,
) {
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // Returning true from shouldOverrideUrlLoading cancels the WebView's own load, so
                // only recognised content links are taken over, and unparsed links still load
                // inside the WebView.
                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        val contentUrl = ContentURL.fromString(request.url.toString())
                        if (contentUrl != null) {
                            navController.navigateToContent(contentUrl)
                        }
                        return contentUrl != null
                    }

                    // The tag is added after the load finishes because the script looks up the
                    // head element, which exists only once the document has been parsed.
                    override fun onPageFinished(view: WebView?, url: String?) {
                        view?.injectMetaViewPort()
                        super.onPageFinished(view, url)
                    }
                }

                // evaluateJavascript only runs when JavaScript is enabled, so the viewport script
                // depends on this setting.
                settings.javaScriptEnabled = true

                // loadData turns the content into a data URL, which is why the body has '%' and
                // '#' escaped before it reaches this call.
                loadData(content, "text/html", encoding.value)
            }
        },
    )
}

private fun WebView.injectMetaViewPort() {
    val meta =
        """
        var m = document.createElement('meta'); 
        m.setAttribute('name', 'viewport'); 
        m.setAttribute('content', 'width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no');
        document.getElementsByTagName('head')[0].appendChild(m);
        """.trimIndent()

    this.evaluateJavascript(meta, null)
}

/**
 * Article and Tab links stay in the app's back stack, while Web links start an external
 * ACTION_VIEW activity through the NavController's context.
 */
private fun NavController.navigateToContent(contentURL: ContentURL) {
    when (contentURL) {
        is ContentURL.Article -> navigateToArticleScreen(contentURL.key)
        is ContentURL.Enquiry -> navigateToEnquiryScreen(null)
        is ContentURL.Tab -> {
            // Each ContentURL.TabType maps one-to-one onto the BottomBarTabType of the same name.
            when (contentURL.type) {
                ContentURL.TabType.HOME -> navigateToBottomBarTab(BottomBarTabType.HOME)
                ContentURL.TabType.STUDY -> navigateToBottomBarTab(BottomBarTabType.STUDY)
                ContentURL.TabType.DATABASE -> navigateToBottomBarTab(BottomBarTabType.DATABASE)
                ContentURL.TabType.TRAINING -> navigateToBottomBarTab(BottomBarTabType.TRAINING)
            }
        }
        is ContentURL.Web -> {
            val intent = Intent(Intent.ACTION_VIEW, contentURL.uri)
            ContextCompat.startActivity(context, intent, null)
        }
    }
}

/**
 * Title and image source are HTML-escaped, but html is inserted as markup after only turning
 * newlines into spaces and percent-encoding '%' and '#' for the data URL that loadData makes.
 */
fun wrapHtmlAroundImage(html: String, imageSrc: String?, imageHeight: Int?, title: String? = null): String {
    var result = if (title != null) {
        "<div id='body-container'><h2>${TextUtils.htmlEncode(title)}</h2>"
    } else {
        "<div id='body-container'>"
    }
    if (imageSrc != null) {
        // A missing height gives the image width and height 0. A height of 120 gives width='120'
        // height='120', so the image box is always square.
        val size = imageHeight ?: 0
        result += "<img src='${TextUtils.htmlEncode(imageSrc)}' align='right' width='$size' height='$size' style='object-fit:contain; padding: 10px;'>"
    }
    return result + sanitizeHtml(html) + "</div>"
}

// Turns newlines into spaces and encodes '%' and '#' as %25 and %23, then trims surrounding whitespace
private fun sanitizeHtml(html: String): String {
    // '%' must be replaced before '#': otherwise the "%23" made from '#' would become "%2523".
    return html.replace("\n", " ").replace("%", "%25").replace("#", "%23").trim()
}
