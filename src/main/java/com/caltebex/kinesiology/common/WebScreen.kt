/*
 * Shows a remote page in a WebView and registers it as a navigation destination. The URL is
 * Base32-encoded into the route, so characters such as '/', '?' and '&' cannot break the route
 * pattern. addWebScreenToGraph decodes the route back to the same UTF-8 string.
 */
package com.caltebex.kinesiology.common

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.google.common.io.BaseEncoding
import java.nio.charset.Charset

@Composable
fun WebScreen(
    url: String,
) {
    // update runs again on recomposition and calls loadUrl each time, which reloads the current
    // url.
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                // With a plain WebViewClient, followed links load inside this WebView and not in
                // an external browser.
                webViewClient = WebViewClient()
                // Together with useWideViewPort, this zooms out so the whole page width fits the
                // screen.
                settings.loadWithOverviewMode = true
                settings.useWideViewPort = true
                settings.setSupportZoom(true)
            }
        },
        update = { webView ->
            webView.loadUrl(url)
        }
    )
}

fun routeForWebScreen(url: String): String {
    // For example, "ab" (bytes 0x61 0x62) encodes to "MFRA====", giving the route "web/MFRA====".
    val encodedUrl = BaseEncoding.base32().encode(url.toByteArray(Charset.forName("UTF-8")))
    return "web/$encodedUrl"
}

fun NavController.navigateToWebScreen(url: String) {
    navigate(routeForWebScreen(url))
}

fun NavGraphBuilder.addWebScreenToGraph() {
    composable(
        route = "web/{encodedURL}",
    ) { navBackStackEntry ->
        val encodedUrl: String? = navBackStackEntry.arguments?.getString("encodedURL")
        // decodeToString reads UTF-8, which matches the charset used by routeForWebScreen.
        val url = BaseEncoding.base32().decode(encodedUrl!!).decodeToString()
        WebScreen(url)
    }
}
