// Stands in for PSPDFKit's ContentResolverDataProvider: data read from a Uri through the ContentResolver.
package com.pspdfkit.document.providers

import android.content.Context
import android.net.Uri
import java.io.IOException
import java.io.InputStream

class ContentResolverDataProvider(val uri: Uri) {
    internal fun openInputStream(context: Context): InputStream =
        context.contentResolver.openInputStream(uri) ?: throw IOException("Cannot open $uri")
}
