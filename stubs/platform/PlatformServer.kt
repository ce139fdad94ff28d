// Stands in for the app platform's server: a local HTTP server answering from the files in stubs/platform/data.
package platform

import com.mirivia.app720.network.api.RequestBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder

/**
 * On 127.0.0.1 at the port of [RequestBuilder.baseUrl]:
 * `apps?app_id=` (apps-<id>.json), `app?app_id=&lang=` (app-<id>-<lang>.json, `{base}` replaced by the base URL),
 * `update?app_id=&time=` (update = an app file changed after time, in seconds), `files/<name>`,
 * `hades?cat_id=` (hades-<cat_id>.xml) and `catalog?sheet_id=` (catalog-<sheet_id>.json). Anything else: 404.
 */
object PlatformServer {
    /** Where the answers are read from (the working directory is the project root under Maven). */
    var dataDir = File("stubs/platform/data")
    private var server: HttpServer? = null

    fun start() {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("127.0.0.1", URI(RequestBuilder.baseUrl).port), 0).apply {
            createContext("/") { ex -> try { answer(ex) } finally { ex.close() } }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(ex: HttpExchange) {
        val path = ex.requestURI.path.trim('/')
        val params = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val id = params["app_id"]
        val body: ByteArray? = when (path) {
            "apps" -> file("apps-$id.json")?.readBytes()
            "app" -> file("app-$id-${params["lang"]}.json")?.readText()?.replace("{base}", RequestBuilder.baseUrl)?.toByteArray()
            "update" -> file("apps-$id.json")?.let { apps ->
                val changed = dataDir.listFiles { f -> f.name.startsWith("app-$id-") }!!
                    .any { it.lastModified() / 1000 > (params["time"]?.toLongOrNull() ?: 0L) }
                val code = Regex("\"android_version_code\"\\s*:\\s*(\\d+)").find(apps.readText())?.groupValues?.get(1) ?: "0"
                """{"response":{"update":$changed,"android_version_code":$code}}""".toByteArray()
            }
            "hades" -> file("hades-${params["cat_id"]}.xml")?.readBytes()
            "catalog" -> file("catalog-${params["sheet_id"]}.json")?.readBytes()
            else -> file(path)?.readBytes()
        }
        if (body == null) ex.sendResponseHeaders(404, -1) else {
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.write(body)
        }
    }

    private fun file(name: String) = File(dataDir, name).takeIf { it.isFile && it.canonicalPath.startsWith(dataDir.canonicalPath) }
}
