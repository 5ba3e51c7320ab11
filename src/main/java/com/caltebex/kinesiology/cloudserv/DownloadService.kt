/*
 * Suspending contract that downloads a URL's content into a given file.
 */
package com.caltebex.kinesiology.cloudserv

import java.io.File

interface DownloadService {
    suspend fun downloadFile(url: String, file: File)
}
