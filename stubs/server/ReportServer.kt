/*
 * The stand-in server: a stand-in for the app's download and report server, not part of the app. A small HTTP server
 * on 127.0.0.1 that serves the release feed `GET .../latest.json` from the file `latest.json` in a folder the user
 * edits (404 when absent), and accepts the support report `POST .../feedback.php` as Diagnostics.upload sends it
 * (multipart/form-data with the parts consent, request_id, report and an optional screenshot). Each report is stored
 * as `<folder>/reports/<request_id>/` report.txt, consent.txt and screenshot.<ext>, and confirmed with
 * `{"success": true, "report_id": "<request_id>"}`; a missing part gets 400 with `{"success": false, "error": ...}`.
 * stubs/server/run starts it; the host driver's Z4_SERVER setting points the app at it.
 */
package example.z4.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Serves `latest.json` from [folder] and stores support reports under `[folder]/reports`, on 127.0.0.1:[port]
 * (0 picks a free port).
 */
class ReportServer(
    private val folder: File,
    private val port: Int = 0,
) {
    private var server: HttpServer? = null

    /** Binds 127.0.0.1 only, starts serving and returns the bound port. */
    fun start(): Int {
        val created = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        created.createContext("/") { exchange -> exchange.use { handle(it) } }
        created.start()
        server = created
        return created.address.port
    }

    /** Stops serving at once; requests after this fail to connect. */
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when {
            path.endsWith("/latest.json") && exchange.requestMethod == "GET" -> {
                val feed = File(folder, "latest.json")
                if (feed.isFile) answer(exchange, 200, feed.readBytes()) else fail(exchange, 404, "no latest.json")
            }
            path.endsWith("/feedback.php") && exchange.requestMethod == "POST" -> receive(exchange)
            path.endsWith("/latest.json") || path.endsWith("/feedback.php") -> fail(exchange, 405, "method not allowed")
            else -> fail(exchange, 404, "not found")
        }
    }

    /** Parses the multipart report, stores its parts and confirms the request_id. */
    private fun receive(exchange: HttpExchange) {
        val contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val boundary = Regex("boundary=(?:\"([^\"]+)\"|([^;\\s]+))", RegexOption.IGNORE_CASE).find(contentType)
            ?.groupValues?.let { it[1].ifEmpty { it[2] } }
        if (!contentType.startsWith("multipart/form-data", ignoreCase = true) || boundary == null) {
            return fail(exchange, 400, "expected multipart/form-data with a boundary")
        }
        val body = exchange.requestBody.readNBytes(MAX_BODY + 1)
        if (body.size > MAX_BODY) return fail(exchange, 413, "request too large")
        val parts = parts(body, boundary)
        listOf("consent", "request_id", "report").firstOrNull { it !in parts }
            ?.let { return fail(exchange, 400, "missing part: $it") }
        val reference = parts.getValue("request_id").text()
        // The reference names a folder, so only the app's UUID-like form is taken.
        if (!reference.matches(Regex("[A-Za-z0-9-]{1,64}"))) return fail(exchange, 400, "bad request_id")
        val target = File(folder, "reports/$reference").also(File::mkdirs)
        File(target, "report.txt").writeBytes(parts.getValue("report").bytes)
        File(target, "consent.txt").writeBytes(parts.getValue("consent").bytes)
        parts["screenshot"]?.let { screenshot ->
            val extension = screenshot.filename?.substringAfterLast('.', "")?.lowercase()
                ?.takeIf { it.matches(Regex("[a-z0-9]{1,5}")) } ?: "bin"
            File(target, "screenshot.$extension").writeBytes(screenshot.bytes)
        }
        answer(exchange, 200, """{"success": true, "report_id": "$reference"}""".toByteArray())
    }

    private fun fail(exchange: HttpExchange, code: Int, error: String) =
        answer(exchange, code, """{"success": false, "error": "$error"}""".toByteArray())

    private fun answer(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }

    /** One multipart part: the filename from its Content-Disposition, if any, and its raw bytes. */
    private class Part(val filename: String?, val bytes: ByteArray) {
        fun text() = bytes.toString(Charsets.UTF_8)
    }

    /** Splits a multipart body at `--boundary` lines into named parts; binary-safe, later duplicates win. */
    private fun parts(body: ByteArray, boundary: String): Map<String, Part> {
        val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val next = "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1)
        val result = mutableMapOf<String, Part>()
        var at = body.find(delimiter, 0)
        while (at >= 0) {
            val lineEnd = at + delimiter.size
            // "--boundary--" closes the body.
            if (lineEnd + 1 < body.size && body[lineEnd] == '-'.code.toByte() && body[lineEnd + 1] == '-'.code.toByte()) break
            val headersEnd = body.find(CRLF_CRLF, lineEnd)
            if (headersEnd < 0) break
            val end = body.find(next, headersEnd + CRLF_CRLF.size)
            if (end < 0) break
            val disposition = String(body, lineEnd, headersEnd - lineEnd, Charsets.UTF_8).lines()
                .map(String::trim).firstOrNull { it.startsWith("content-disposition:", ignoreCase = true) }.orEmpty()
            val name = Regex("\\bname=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            val filename = Regex("\\bfilename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            if (name != null) result[name] = Part(filename, body.copyOfRange(headersEnd + CRLF_CRLF.size, end))
            at = end + 2
        }
        return result
    }

    /** Index of the first [pattern] in this array at or after [from], or -1. */
    private fun ByteArray.find(pattern: ByteArray, from: Int): Int {
        outer@ for (index in from..size - pattern.size) {
            for (offset in pattern.indices) if (this[index + offset] != pattern[offset]) continue@outer
            return index
        }
        return -1
    }

    private companion object {
        /** Above the app's own limits (a 2 MB screenshot and a 128 KB report) plus the multipart framing. */
        const val MAX_BODY = 4 * 1024 * 1024
        val CRLF_CRLF = "\r\n\r\n".toByteArray(Charsets.ISO_8859_1)
    }
}

/** Starts the stand-in: `FOLDER [PORT]` (PORT 0 or absent picks a free port); serves until the process ends. */
fun main(args: Array<String>) {
    require(args.size in 1..2) { "usage: ReportServer FOLDER [PORT]" }
    val folder = File(args[0]).also(File::mkdirs)
    val port = ReportServer(folder, args.getOrNull(1)?.toInt() ?: 0).start()
    println("listening on http://127.0.0.1:$port")
}
