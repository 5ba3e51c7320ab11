// Stands in for the app's three servers on one local HTTP port: the CloudServ back end
// (CloudServ.ROOT_PATH), the explore config host (ExploreRepository.REMOTE_CONFIG_URL) and the Vimeo
// API (VimeoPreviewer). Data comes from stubs/server/seed.json.
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.Executors

class StubServer private constructor(requestedPort: Int, seedFile: File) {
    private val seed = Json.parseToJsonElement(seedFile.readText()).jsonObject
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", requestedPort), 0).apply {
        executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        start()
    }
    val port: Int = http.address.port
    val baseUrl = "http://127.0.0.1:$port"
    /** Value for CloudServ.ROOT_PATH (system property cloudserv.root). */
    val cloudServRoot = "$baseUrl/server"
    /** Value for ExploreRepository.REMOTE_CONFIG_URL (system property explore.config.url). */
    val exploreConfigUrl = "$baseUrl/config"
    /** Base of the Vimeo API (system property vimeo.api.url). */
    val vimeoApiUrl = "$baseUrl/vimeo"

    private val cloudServ = CloudServStub(seed, cloudServRoot)

    init {
        http.createContext("/") { ex ->
            try {
                val (status, type, body) = synchronized(cloudServ) { route(ex) }
                ex.responseHeaders.add("Content-Type", type)
                ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
                if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
                System.err.println("[stub-server] ${ex.requestMethod} ${ex.requestURI} -> $status")
            } catch (t: Throwable) {
                t.printStackTrace()
                ex.sendResponseHeaders(500, -1)
            } finally {
                ex.close()
            }
        }
    }

    /** Points the app at this server: sets cloudserv.root, explore.config.url and vimeo.api.url. */
    fun setSystemProperties(): StubServer {
        System.setProperty("cloudserv.root", cloudServRoot)
        System.setProperty("explore.config.url", exploreConfigUrl)
        System.setProperty("vimeo.api.url", vimeoApiUrl)
        return this
    }

    /** Enquiries stored by enquiry.cm add, in arrival order (the Enquiry fields plus id and receivedAt). */
    fun enquiries(): List<JsonObject> = synchronized(cloudServ) { cloudServ.enquiries.toList() }

    /** Mails the server sent (password reset codes), in order. */
    fun mails(): List<Mail> = synchronized(cloudServ) { cloudServ.mails.toList() }

    /** The password reset code last sent to [email], if it is still open. */
    fun resetCode(email: String): String? = synchronized(cloudServ) { cloudServ.resetCode(email) }

    /** App usage recorded by account.cm addappusage for [userId], in milliseconds. */
    fun appUsageMs(userId: Long): Long = synchronized(cloudServ) { cloudServ.account(userId)?.usageMs ?: 0 }

    /** Forgets every access key, as if they expired: later calls with them get LoggedIn: false. */
    fun forgetAccessKeys() = synchronized(cloudServ) { cloudServ.forgetAccessKeys() }

    fun stop() = http.stop(0)

    private fun route(ex: HttpExchange): Triple<Int, String, ByteArray> {
        val path = ex.requestURI.rawPath
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }
        fun notFound() = Triple(404, "text/plain", "Not found".toByteArray())
        fun png(key: String, w: Int, h: Int) = Triple(200, "image/png", Png.solid(key, w, h))
        return when {
            path.startsWith("/server/images/") -> {
                // Image.urlForSize: <imagePath>/0<size>/<id>.<type>
                val m = Regex("/server/images/0(\\d)/(\\d+)\\.png").matchEntire(path) ?: return notFound()
                val side = if (m.groupValues[1] == "4") 480 else 160
                png("image-" + m.groupValues[2], side, side)
            }
            path.startsWith("/server/files/") -> {
                val file = cloudServ.download(path.removePrefix("/server/files/").substringBefore("/")) ?: return notFound()
                Triple(200, "application/pdf", file.second)
            }
            path.startsWith("/server/") -> cloudServCall(ex, path.removePrefix("/server/"), query)
            path == "/config/explore.json" -> Triple(200, "application/json", seed["explore"].toString().toByteArray())
            path.startsWith("/config/images/") && path.endsWith(".png") -> png(path, 600, 300)
            path.startsWith("/vimeo/videos/") -> {
                val id = path.removePrefix("/vimeo/videos/")
                val auth = ex.requestHeaders.getFirst("Authorization").orEmpty()
                when {
                    !auth.startsWith("bearer ", ignoreCase = true) -> Triple(401, "application/json", """{"error":"A token is required"}""".toByteArray())
                    !id.matches(Regex("\\d+")) -> notFound()
                    else -> Triple(200, "application/vnd.vimeo.video+json",
                        obj("uri" to "/videos/$id", "pictures" to obj("uri" to "/videos/$id/pictures", "base_link" to "$vimeoApiUrl/pictures/$id"))
                            .toString().toByteArray())
                }
            }
            path.startsWith("/vimeo/pictures/") -> png(path, 640, 360)
            else -> notFound()
        }
    }

    private fun cloudServCall(ex: HttpExchange, module: String, query: Map<String, String>): Triple<Int, String, ByteArray> {
        val accessKey = ex.requestHeaders.getFirst("AccessKey")
        // LoggedIn tells whether the access key sent was known when the call arrived.
        accessKey?.let { ex.responseHeaders.add("LoggedIn", cloudServ.knowsAccessKey(it).toString()) }
        if (ex.requestHeaders["Cookie"].orEmpty().none { it.contains("JSESSIONID=") })
            ex.responseHeaders.add("Set-Cookie", "JSESSIONID=${UUID.randomUUID()}; Path=/; HttpOnly")
        val text = ex.requestBody.readBytes().decodeToString()
        val (status, json) = try {
            val body = text.takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it) as? JsonObject }
            200 to cloudServ.handle(module, query["action"].orEmpty(), query, body, accessKey)
        } catch (f: Fail) {
            f.status to obj("success" to false, "errors" to listOf(obj("name" to f.name, "message" to f.message)))
        }
        return Triple(status, "application/json; charset=UTF-8", json.toString().toByteArray())
    }

    companion object {
        private var shared: StubServer? = null

        /**
         * Starts a server on 127.0.0.1 ([port] 0 picks a free one) with the data of [seedFile]
         * (default: system property stub.seed, else stubs/server/seed.json under the working
         * directory or one of its parents).
         */
        fun start(port: Int = 0, seedFile: File = defaultSeed()): StubServer = StubServer(port, seedFile)

        /** One server for the whole JVM, started on first use with the system properties set. */
        @Synchronized
        fun shared(): StubServer = shared ?: start().setSystemProperties().also { shared = it }

        private fun defaultSeed(): File {
            System.getProperty("stub.seed")?.let { return File(it) }
            var dir: File? = File("").absoluteFile
            while (dir != null) {
                File(dir, "stubs/server/seed.json").takeIf { it.exists() }?.let { return it }
                dir = dir.parentFile
            }
            error("stubs/server/seed.json not found; set -Dstub.seed=<file>")
        }

        /** Runs the server until the process is stopped: port from the first argument, else -Dstub.port, else 8580. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(args.firstOrNull()?.toInt() ?: System.getProperty("stub.port")?.toInt() ?: 8580)
            println("Stub server running at ${server.baseUrl}")
            println("-Dcloudserv.root=${server.cloudServRoot} -Dexplore.config.url=${server.exploreConfigUrl} -Dvimeo.api.url=${server.vimeoApiUrl}")
            Thread.currentThread().join()
        }
    }
}
