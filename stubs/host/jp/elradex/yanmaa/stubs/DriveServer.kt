// Stand-in for the Google Drive server, which can't be had here: a small HTTP server on 127.0.0.1 that does,
// on the files it keeps in memory, the Drive v3 calls that GoogleDriveClient makes (list, get, media download
// with Range, resumable upload for create and update, folder create, rename, delete), with the "root" alias.
// Runs and tests start it and point GoogleDriveClient.rootUrl at url.
package jp.elradex.yanmaa.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream

class DriveServer : AutoCloseable {

    class Entry(val id: String, var name: String, val mimeType: String, val parent: String?) {
        var content = ByteArray(0)
        var modified = System.currentTimeMillis()
        val isFolder get() = mimeType == FOLDER
    }

    private class Upload(val fileId: String?, val metadata: JsonObject?)

    private val ids = AtomicInteger()
    private val entries = LinkedHashMap<String, Entry>()
    private val uploads = HashMap<String, Upload>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val rootId: String = add(null, "My Drive", FOLDER).id
    val url = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            try {
                synchronized(this) { handle(exchange) }
            } catch (e: Exception) {
                send(exchange, 500, error(500, e.toString()))
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    @Synchronized
    fun add(parentId: String?, name: String, mimeType: String = "text/plain", content: ByteArray = ByteArray(0)): Entry {
        val entry = Entry("f" + ids.incrementAndGet(), name, mimeType, parentId?.let(::resolve))
        entry.content = content
        entries[entry.id] = entry
        return entry
    }

    @Synchronized
    fun children(parentId: String): List<Entry> = entries.values.filter { it.parent == resolve(parentId) }

    private fun resolve(id: String) = if (id == "root") rootId else id

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true) {
            return send(exchange, 401, error(401, "Login Required"))
        }
        val path = exchange.requestURI.rawPath
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val method = exchange.requestHeaders.getFirst("X-HTTP-Method-Override") ?: exchange.requestMethod
        val body = exchange.requestBody.readBytes().let {
            if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(it.inputStream()).readBytes() else it
        }
        val fileId = path.removePrefix("/drive/v3/files").removePrefix("/upload/drive/v3/files").trimStart('/')
        val entry = entries[resolve(fileId)]
        when {
            path.startsWith("/upload/session/") -> finishUpload(exchange, path.substringAfterLast('/'), body)
            path.startsWith("/upload/drive/v3/files") -> {
                if (fileId.isNotEmpty() && entry == null) return notFound(exchange, fileId)
                val sessionId = "u" + ids.incrementAndGet()
                uploads[sessionId] = Upload(entry?.id, if (fileId.isEmpty()) json(body) else null)
                exchange.responseHeaders.add("Location", "${url}upload/session/$sessionId?${exchange.requestURI.rawQuery}")
                send(exchange, 200, null)
            }
            fileId.isEmpty() && method == "GET" -> list(exchange, query)
            fileId.isEmpty() && method == "POST" -> {
                val metadata = json(body)
                send(exchange, 200, describe(create(metadata)))
            }
            entry == null -> notFound(exchange, fileId)
            method == "GET" && query["alt"] == "media" -> media(exchange, entry)
            method == "GET" -> send(exchange, 200, describe(entry))
            method == "DELETE" -> {
                entries.values.removeIf { it.id == entry.id || isUnder(it, entry.id) }
                send(exchange, 204, null)
            }
            method == "PATCH" -> {
                json(body)?.get("name")?.asString?.let { entry.name = it; entry.modified = System.currentTimeMillis() }
                send(exchange, 200, describe(entry))
            }
            else -> send(exchange, 405, error(405, "Method not allowed"))
        }
    }

    private fun list(exchange: HttpExchange, query: Map<String, String>) {
        val parent = Regex("'([^']+)' in parents").find(query["q"] ?: "")?.groupValues?.get(1)
            ?: return send(exchange, 400, error(400, "Only parent queries are served"))
        val all = children(parent).sortedWith(compareBy({ !it.isFolder }, { it.name }))
        val start = query["pageToken"]?.toInt() ?: 0
        val size = query["pageSize"]?.toInt() ?: 100
        val result = JsonObject()
        result.add("files", JsonArray().apply { all.drop(start).take(size).forEach { add(describe(it)) } })
        if (start + size < all.size) result.addProperty("nextPageToken", (start + size).toString())
        send(exchange, 200, result)
    }

    private fun media(exchange: HttpExchange, entry: Entry) {
        val range = exchange.requestHeaders.getFirst("Range")
        val total = entry.content.size
        if (range == null) return sendBytes(exchange, 200, entry.content)
        if (total == 0) {
            exchange.responseHeaders.add("Content-Range", "bytes */0")
            return send(exchange, 416, error(416, "Request range not satisfiable"))
        }
        val (from, to) = range.removePrefix("bytes=").split('-').let { it[0].toInt() to minOf(it[1].toInt(), total - 1) }
        exchange.responseHeaders.add("Content-Range", "bytes $from-$to/$total")
        sendBytes(exchange, 206, entry.content.copyOfRange(from, to + 1))
    }

    private fun finishUpload(exchange: HttpExchange, sessionId: String, body: ByteArray) {
        val upload = uploads.remove(sessionId) ?: return notFound(exchange, sessionId)
        val entry = upload.fileId?.let { entries[it] } ?: create(upload.metadata)
        entry.content = body
        entry.modified = System.currentTimeMillis()
        send(exchange, 200, describe(entry))
    }

    private fun create(metadata: JsonObject?): Entry {
        val parent = metadata?.getAsJsonArray("parents")?.firstOrNull()?.asString ?: "root"
        return add(parent, metadata?.get("name")?.asString ?: "Untitled", metadata?.get("mimeType")?.asString ?: "application/octet-stream")
    }

    private fun isUnder(entry: Entry, folderId: String): Boolean {
        var parent = entry.parent
        while (parent != null) {
            if (parent == folderId) return true
            parent = entries[parent]?.parent
        }
        return false
    }

    private fun describe(entry: Entry) = JsonObject().apply {
        addProperty("id", entry.id)
        addProperty("name", entry.name)
        addProperty("mimeType", entry.mimeType)
        addProperty("modifiedTime", Instant.ofEpochMilli(entry.modified).toString())
        if (!entry.isFolder) addProperty("size", entry.content.size.toString())
    }

    private fun json(body: ByteArray): JsonObject? =
        if (body.isEmpty()) null else JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject

    private fun error(code: Int, message: String) = JsonObject().apply {
        add("error", JsonObject().apply {
            addProperty("code", code)
            addProperty("message", message)
            add("errors", JsonArray().apply { add(JsonObject().apply { addProperty("reason", if (code == 404) "notFound" else "error") }) })
        })
    }

    private fun notFound(exchange: HttpExchange, id: String) = send(exchange, 404, error(404, "File not found: $id"))

    private fun send(exchange: HttpExchange, status: Int, json: JsonObject?) {
        if (json == null) return exchange.sendResponseHeaders(status, -1)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        sendBytes(exchange, status, json.toString().toByteArray(Charsets.UTF_8))
    }

    private fun sendBytes(exchange: HttpExchange, status: Int, bytes: ByteArray) {
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        const val FOLDER = "application/vnd.google-apps.folder"
    }
}
