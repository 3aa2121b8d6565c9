// A stand-in for the app's three backends, not the real server: one JDK HttpServer on 127.0.0.1
// that answers /wp-admin/admin-ajax.php (Legacy.kt), /api/app/v1/... and /api/auth/... (V1.kt) and
// serves uploaded files back at /uploads/<name>, all from the in-memory state in Store.kt.
// Run alone: main() below (class stubs.StubServerKt on the test class path, e.g. the pom's
// exec:java with -Dexec.args=8080); the app then needs -Dhuiyu.server=http://127.0.0.1:8080.
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** One uploaded part of a multipart body; filename is null for a plain text part. */
class Part(val name: String, val filename: String?, val type: String, val bytes: ByteArray)

/** What a handler answers: the HTTP status and a body that Gson writes as JSON. */
class Out(val status: Int, val body: Any?)

/** A request read once: query, form (also multipart text parts), JSON body and files. */
class Req(
    val method: String,
    val path: String,
    val query: Map<String, List<String>>,
    val form: Map<String, List<String>>,
    val json: JsonObject?,
    val files: List<Part>,
    val headers: Headers,
) {
    fun param(name: String): String? = form[name]?.firstOrNull() ?: query[name]?.firstOrNull()
        ?: json?.get(name)?.takeIf { it.isJsonPrimitive }?.asString

    fun str(name: String, def: String = "") = param(name) ?: def
    fun int(name: String, def: Int = 0): Int = param(name)?.trim()?.let { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() } ?: def

    /** Repeated form or query values, or a JSON array. */
    fun list(name: String): List<String> = form[name] ?: query[name]
        ?: json?.get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString } ?: emptyList()

    val bearer: String get() = headers.getFirst("Authorization")?.removePrefix("Bearer")?.trim() ?: ""

    companion object {
        fun read(ex: HttpExchange): Req {
            val body = ex.requestBody.readBytes()
            val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
            val form = mutableMapOf<String, MutableList<String>>()
            val files = mutableListOf<Part>()
            var json: JsonObject? = null
            when {
                type.startsWith("application/x-www-form-urlencoded") -> decode(String(body, Charsets.UTF_8), form)
                type.startsWith("multipart/form-data") -> {
                    val boundary = type.substringAfter("boundary=", "").trim('"')
                    for (p in multipart(body, boundary)) {
                        if (p.filename == null) form.getOrPut(p.name) { mutableListOf() } += String(p.bytes, Charsets.UTF_8)
                        else files += p
                    }
                }
                body.isNotEmpty() && type.contains("json") ->
                    json = runCatching { JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject }.getOrNull()
            }
            val query = mutableMapOf<String, MutableList<String>>()
            decode(ex.requestURI.rawQuery ?: "", query)
            return Req(ex.requestMethod.uppercase(), ex.requestURI.path, query, form, json, files, ex.requestHeaders)
        }

        private fun decode(s: String, into: MutableMap<String, MutableList<String>>) {
            for (pair in s.split('&')) {
                if (pair.isEmpty()) continue
                val k = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
                val v = URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
                into.getOrPut(k) { mutableListOf() } += v
            }
        }

        private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
            outer@ for (i in from..hay.size - needle.size) {
                for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
                return i
            }
            return -1
        }

        private fun multipart(body: ByteArray, boundary: String): List<Part> {
            if (boundary.isEmpty()) return emptyList()
            val delim = "--$boundary".toByteArray()
            val parts = mutableListOf<Part>()
            var pos = indexOf(body, delim, 0)
            while (pos >= 0) {
                val start = pos + delim.size + 2
                val next = indexOf(body, delim, start)
                if (next < 0) break
                val headEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
                if (headEnd in start until next) {
                    val head = String(body, start, headEnd - start, Charsets.UTF_8)
                    val name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(head.lines().firstOrNull { it.startsWith("Content-Disposition", true) } ?: "")
                    val filename = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                    val ctype = head.lines().firstOrNull { it.startsWith("Content-Type:", true) }?.substringAfter(':')?.trim() ?: ""
                    val end = maxOf(headEnd + 4, next - 2)
                    parts += Part(name?.groupValues?.get(1) ?: "", filename, ctype, body.copyOfRange(headEnd + 4, end))
                }
                pos = next
            }
            return parts
        }
    }
}

class StubServer private constructor(private val http: HttpServer, private val pool: ExecutorService) {
    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** All state; reset() starts over with an empty one. */
    @Volatile var store = Store(baseUrl)
        private set

    private val gson = GsonBuilder().disableHtmlEscaping().create()

    /** Runs with each request before it is answered, outside the lock: a test may block in it to hold that answer back. */
    @Volatile var hold: (Req) -> Unit = {}

    init {
        http.createContext("/") { ex -> handle(ex) }
    }

    fun reset() { store = Store(baseUrl) }

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    // ── what tests use ──

    /** The latest SMS code sent to this phone, as the gateway printed it. */
    fun smsCode(phone: String): String? = synchronized(store) { store.smsCodes[phone] }

    /** A user with onboarding done; password login works with the phone or the nickname. */
    fun addUser(phone: String, nickname: String, password: String = ""): User = synchronized(store) {
        store.addUser(phone, nickname, password)
    }

    /** A fresh token for this user, as a login would give. */
    fun tokenFor(userId: Int): String = synchronized(store) { store.token(store.need(userId)) }

    /** What the WeChat app would hand back after consent: a one-shot code for that WeChat account. */
    fun wechatCode(openId: String): String = synchronized(store) { store.wechatCode(openId) }

    /** Grants a certification (realname, realperson, realperson_realname) as a reviewer would. */
    fun approveCert(userId: Int, type: String) = synchronized(store) {
        val u = store.need(userId)
        u.certs[type] = now()
        u.certRequests[type]?.status = "approved"
    }

    /** Opens a room that was created pending review. */
    fun approveRoom(roomId: Int) = synchronized(store) { store.rooms[roomId]?.status = "active" }

    val funnel: List<FunnelEvent> get() = synchronized(store) { store.funnel.toList() }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            if (path.startsWith("/uploads/")) {
                val up = synchronized(store) { store.uploads[path.removePrefix("/uploads/")] }
                if (up == null) send(ex, Out(404, mapOf("code" to 404, "msg" to "not found")))
                else send(ex, 200, up.type.ifBlank { "application/octet-stream" }, up.bytes)
                return
            }
            val req = Req.read(ex)
            hold(req)
            val s = store
            val out = synchronized(s) {
                when {
                    path == "/wp-admin/admin-ajax.php" -> Legacy(s, req).answer()
                    path.startsWith("/api/app/v1/") -> V1(s, req).answer(path.removePrefix("/api/app/v1/").trim('/'))
                    path.startsWith("/api/auth/") -> V1(s, req).auth(path.removePrefix("/api/").trim('/'))
                    else -> Out(404, mapOf("code" to 404, "msg" to "not found"))
                }
            }
            send(ex, out)
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { send(ex, Out(500, mapOf("code" to 500, "success" to false, "msg" to (e.message ?: "server error")))) }
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, out: Out) =
        send(ex, out.status, "application/json; charset=utf-8", gson.toJson(out.body).toByteArray())

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** Starts on 127.0.0.1; port 0 picks a free one. */
        fun start(port: Int = 0): StubServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            http.executor = pool
            val server = StubServer(http, pool)
            http.start()
            return server
        }

        @Volatile private var shared: StubServer? = null

        /**
         * One server for the whole test run, with huiyu.server pointing at it. The app reads that
         * property once, when its clients are built, so tests share this server and call reset().
         */
        @Synchronized fun shared(): StubServer = shared ?: start().also {
            System.setProperty("huiyu.server", it.baseUrl)
            shared = it
        }
    }
}

fun main(args: Array<String>) {
    val server = StubServer.start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println("stand-in server on ${server.baseUrl} (start the app with -Dhuiyu.server=${server.baseUrl})")
    Thread.currentThread().join()
}
