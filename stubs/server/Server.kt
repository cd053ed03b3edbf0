/*
 * Stand-in for the app's own server (every https://<name>.example/ host and http://assets-cdn.example that
 * the app names). One instance per JVM, bound to 127.0.0.1:443 (HTTPS) and 127.0.0.1:80 (HTTP); the hosts
 * file beside this file points the names here. It does the work over the data files in data/: users,
 * tokens, codes, games, news, notices, messages, goods, coupons, orders, cards, nodes and the tft data.
 * Settings (system properties): server.dir (this folder, default stubs/server), server.keystore (the
 * PKCS12 key store made by the build, password changeit).
 */
package server

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class Req(
    val path: String,
    val query: Map<String, List<String>>,
    val headers: Map<String, String>,
    val body: String
) {
    fun q(name: String): String? = query[name]?.firstOrNull()
    fun list(name: String): List<String> = query[name] ?: emptyList()
}

class Reply(val status: Int, val type: String, val bytes: ByteArray)

object Server {
    val dir = File(System.getProperty("server.dir") ?: "stubs/server")
    val gson = GsonBuilder().disableHtmlEscaping().create()
    private var started = false
    private val zips = mutableMapOf<File, ByteArray>()

    private val routes: Map<String, (Req) -> Reply> =
        Accounts.routes + Catalogue.routes + Purchase.routes + Messages.routes + Acceleration.routes + Shares.routes

    /** Starts the server once per JVM; later calls do nothing. */
    @Synchronized
    fun start() {
        if (started) return
        Store.load()
        val pool = Executors.newCachedThreadPool { Thread(it, "server").apply { isDaemon = true } }
        var error: Throwable? = null
        // HttpServer's dispatcher thread takes the daemon flag of the thread that starts it
        val starter = Thread {
            try {
                val loopback = InetAddress.getLoopbackAddress()
                val https = HttpsServer.create(InetSocketAddress(loopback, 443), 0)
                https.httpsConfigurator = HttpsConfigurator(sslContext())
                val http = HttpServer.create(InetSocketAddress(loopback, 80), 0)
                for (s in listOf(https, http)) {
                    s.createContext("/") { handle(it) }
                    s.executor = pool
                    s.start()
                }
            } catch (e: Throwable) {
                error = e
            }
        }
        starter.isDaemon = true
        starter.start()
        starter.join()
        error?.let {
            throw IllegalStateException("server: cannot listen on 127.0.0.1:443 and :80 (root needed; one test JVM at a time)", it)
        }
        started = true
        log("listening on https://127.0.0.1:443 and http://127.0.0.1:80, data ${dir.absolutePath}")
    }

    /** Paths that a test makes fail: the HTTP status to answer, or 0 to drop the connection (a network error). */
    val failing = java.util.concurrent.ConcurrentHashMap<String, Int>()

    /** Forgets every change: the state is read again from the data files. */
    fun reset() = synchronized(Store) { Store.load(); failing.clear() }

    fun log(text: String) = println("[server] $text")

    private fun sslContext(): SSLContext {
        val path = System.getProperty("server.keystore")
            ?: error("server.keystore is not set (the build makes it: see the surefire argLine)")
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(path).use { keyStore.load(it, password) }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE")
        kmf.init(keyStore, password)
        val context = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
        // sets up the JDK's TLS classes now, with the JDK's providers: Robolectric later puts Conscrypt first
        context.createSSLEngine()
        return context
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val req = Req(
                ex.requestURI.path.trimStart('/'),
                parseQuery(ex.requestURI.rawQuery),
                ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() },
                ex.requestBody.readBytes().toString(Charsets.UTF_8)
            )
            synchronized(Store) { route(req) }
        } catch (e: Exception) {
            log("${ex.requestURI}: $e")
            Reply(500, "text/plain", e.toString().toByteArray())
        }.let { partial(it, ex.requestHeaders.getFirst("Range"), ex) }
        if (reply.status == 0) return ex.close()
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        if (reply.bytes.isNotEmpty()) ex.responseBody.use { it.write(reply.bytes) }
        ex.close()
    }

    /** The rest of a reply from the byte a "Range: bytes=N-" asks for (a download resumed), as 206. */
    private fun partial(reply: Reply, range: String?, ex: HttpExchange): Reply {
        val from = range?.let { Regex("bytes=(\\d+)-").matchEntire(it) }?.groupValues?.get(1)?.toIntOrNull()
        if (reply.status != 200 || from == null || from !in 1 until reply.bytes.size) return reply
        ex.responseHeaders.add("Content-Range", "bytes $from-${reply.bytes.size - 1}/${reply.bytes.size}")
        return Reply(206, reply.type, reply.bytes.copyOfRange(from, reply.bytes.size))
    }

    private fun parseQuery(raw: String?): Map<String, List<String>> {
        if (raw.isNullOrEmpty()) return emptyMap()
        return raw.split('&').filter { it.isNotEmpty() }.map {
            val i = it.indexOf('=')
            val key = if (i < 0) it else it.substring(0, i)
            val value = if (i < 0) "" else it.substring(i + 1)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }.groupBy({ it.first }, { it.second })
    }

    private fun route(req: Req): Reply {
        Store.requests.add(req.path)
        failing[req.path]?.let { return Reply(it, "text/plain", "failing: ${req.path}".toByteArray()) }
        routes[req.path]?.let { return it(req) }
        if (req.path.startsWith("tft/") && !req.path.endsWith(".zip")) return Tft.handle(req)
        return file(req.path)
    }

    /**
     * A file under data/files; a folder named *.zip, *.xapk or *.apks is sent as a zip of its files, one named *.apk
     * as an APK built from its AndroidManifest.xml.
     */
    private fun file(path: String): Reply {
        val root = File(dir, "data/files").canonicalFile
        val f = File(root, path).canonicalFile
        if (!f.path.startsWith(root.path + File.separator) || !(f.isFile || isArchive(f))) {
            return Reply(404, "text/plain", "not found: $path".toByteArray())
        }
        return Reply(200, contentType(f.name), if (f.isFile) f.readBytes() else zipOf(f))
    }

    /** The size of what file(path) sends, or 0. */
    fun fileSize(path: String): Long {
        val f = File(dir, "data/files/$path")
        return if (isArchive(f)) zipOf(f).size.toLong() else f.length()
    }

    private fun isArchive(f: File) = f.isDirectory && f.extension in setOf("zip", "apk", "xapk", "apks")

    private fun zipOf(folder: File): ByteArray = zips.getOrPut(folder) {
        if (folder.extension == "apk" && File(folder, "AndroidManifest.xml").isFile) return@getOrPut apk(folder)
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { addTo(it, folder, "") }
        out.toByteArray()
    }

    /** An installable APK made from the folder's (text) AndroidManifest.xml by the build's aapt. */
    private fun apk(folder: File): ByteArray {
        val out = File.createTempFile("game", ".apk")
        try {
            val framework = System.getProperty("android.framework.res") ?: "/usr/share/android-framework-res/framework-res.apk"
            val aapt = ProcessBuilder(
                "aapt", "package", "-f", "-M", File(folder, "AndroidManifest.xml").path, "-I", framework, "-F", out.path
            ).redirectErrorStream(true).start()
            val output = aapt.inputStream.readBytes().toString(Charsets.UTF_8)
            check(aapt.waitFor() == 0) { "aapt failed for $folder: $output" }
            return out.readBytes()
        } finally {
            out.delete()
        }
    }

    private fun addTo(zip: ZipOutputStream, folder: File, prefix: String) {
        for (f in folder.listFiles()!!.sortedBy { it.name }) {
            when {
                f.isFile || isArchive(f) -> {
                    zip.putNextEntry(ZipEntry(prefix + f.name))
                    zip.write(if (f.isFile) f.readBytes() else zipOf(f))
                }
                else -> addTo(zip, f, "$prefix${f.name}/")
            }
        }
    }

    private fun contentType(name: String) = when (name.substringAfterLast('.').lowercase()) {
        "json" -> "application/json; charset=utf-8"
        "png" -> "image/png"
        "html" -> "text/html; charset=utf-8"
        "txt" -> "text/plain; charset=utf-8"
        "apk" -> "application/vnd.android.package-archive"
        else -> "application/octet-stream"
    }

    fun json(value: Any?, status: Int = 200) =
        Reply(status, "application/json; charset=utf-8", gson.toJson(value).toByteArray())

    /** The app's envelope: {code (0 = ok), msg, data, confirm}. */
    fun ok(data: Any?, msg: String = "成功", confirm: String? = null) =
        json(linkedMapOf("code" to 0, "msg" to msg, "data" to data, "confirm" to confirm).filterValues { it != null })

    fun fail(code: Int, msg: String) = json(mapOf("code" to code, "msg" to msg))
}
