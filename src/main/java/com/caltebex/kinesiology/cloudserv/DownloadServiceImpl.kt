package com.caltebex.kinesiology.cloudserv

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.utils.io.ByteReadChannel
import java.io.File

class DownloadServiceImpl(
    accessKeyProvider: CloudServAuthProvider
) : DownloadService {

    private val httpClient: HttpClient = KtorClientFactory.build(accessKeyProvider)

    override suspend fun downloadFile(url: String, file: File) {
        // Removes any earlier file so the download starts from an empty file.
        file.delete()
        val channel: ByteReadChannel = httpClient.get(url)
        // A 100 KiB buffer, reused for every read.
        val buf = ByteArray(100 * 1024)
        var n: Int
        val output = file.outputStream()
        var sum = 0
        try {
            // Copy the response body to the file until the channel reports end of stream
            while (channel.readAvailable(buf, 0, buf.size).also { n = it } >= 0) {
                // A read can return 0 before end of stream, so only positive counts are written.
                if (n > 0) {
                    sum += n
                    output.write(buf, 0, n)
                }
            }
            println("Total read: $sum")
        } finally {
            // Closing flushes the remaining bytes to the file, also when the read fails.
            output.close()
        }
    }
}
