/*
 * Talks to a WebDAV server by writing HTTP/1.1 requests straight onto sockets, with Basic
 * credentials and the server address taken from a JSON config. Each public entry point parses the
 * config, probes the base URL with a depth-0 PROPFIND, creates the root and then the performance
 * collection with MKCOL, and only then issues its GET, PUT or DELETE. listImages lists the
 * performance collection, pulls hrefs out of the XML by regex, downloads every image into a cache
 * directory and returns their names and paths as a JSON array. Responses are parsed by hand,
 * supporting chunked bodies, Content-Length bodies, or reading until the connection closes.
 */
package uts.sdk.modules.recordliveWebdav

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import org.json.JSONArray
import org.json.JSONObject

object RecordLiveWebDav {
	private const val CONNECT_TIMEOUT_MS = 15_000
	/**
	 * Applied as soTimeout, so it limits each blocking read rather than the whole exchange.
	 */
	private const val READ_TIMEOUT_MS = 45_000
	/**
	 * redirectCount starts at 0, so at most four redirects are followed: five requests in total.
	 */
	private const val MAX_REDIRECTS = 4

	@JvmStatic
	fun validateAndPrepare(configJson: String, rootName: String) {
		val config = Config.parse(configJson)
		// A failing probe throws here, before any collection is created.
		propfind(config, emptyList(), "0")
		createCollectionIfNeeded(config, listOf(rootName))
	}

	@JvmStatic
	fun listImages(configJson: String, rootName: String, performanceId: String, cacheDirectory: String): String {
		val config = Config.parse(configJson)
		propfind(config, emptyList(), "0")
		createCollectionIfNeeded(config, listOf(rootName))
		// The parent must exist before the child, so these two calls stay in this order.
		createCollectionIfNeeded(config, listOf(rootName, performanceId))
		// Depth 1 returns the collection itself plus its direct children.
		val xml = propfind(config, listOf(rootName, performanceId), "1")
		// lastPathSegment percent-decodes, so "/dav/r/p/a%20b.JPG" yields "a b.JPG", which passes
		// the case-insensitive extension check; the collection's own href yields the performance
		// id and is dropped because it has no image extension.
		val fileNames = hrefs(xml)
			.mapNotNull { href -> Uri.parse(unescapeXml(href)).lastPathSegment }
			.filter { name -> name.substringAfterLast('.', "").lowercase() in setOf("jpg", "jpeg", "png", "gif") }
			.distinct()
			.sorted()

		val directory = File(cacheDirectory)
		directory.mkdirs()
		val result = JSONArray()
		// Downloads run one after another; if one fails, earlier files stay on disk and no JSON is
		// returned.
		fileNames.forEach { fileName ->
			val segments = listOf(rootName, performanceId, fileName)
			val response = request(config, "GET", segments)
			requireSuccess("", response, segments)
			// The same remote path always maps to the same 64-hex-character cache file, so a
			// repeat listing overwrites it.
			val target = File(directory, "${sha256(segments.joinToString("/"))}.img")
			target.writeBytes(response.body)
			result.put(
				JSONObject()
					.put("name", fileName)
					.put("remotePath", "/${segments.joinToString("/")}")
					.put("localPath", target.absolutePath)
			)
		}
		return result.toString()
	}

	@JvmStatic
	fun uploadImage(configJson: String, rootName: String, performanceId: String, absolutePath: String, fileName: String) {
		val config = Config.parse(configJson)
		propfind(config, emptyList(), "0")
		createCollectionIfNeeded(config, listOf(rootName))
		createCollectionIfNeeded(config, listOf(rootName, performanceId))
		val source = BitmapFactory.decodeFile(normalizeFilePath(absolutePath))
			?: throw IllegalArgumentException("\u65e0\u6cd5\u8bfb\u53d6\u6240\u9009\u56fe\u7247")
		// Every source is re-encoded as JPEG at quality 50, whatever its original format or the
		// extension in fileName.
		val body = try {
			ByteArrayOutputStream().use { output ->
				check(source.compress(Bitmap.CompressFormat.JPEG, 50, output)) { "" }
				output.toByteArray()
			}
		} finally {
			// Frees the bitmap even when compression fails.
			source.recycle()
		}
		val segments = listOf(rootName, performanceId, fileName)
		val response = request(
			config,
			"PUT",
			segments,
			mapOf("Content-Type" to "image/jpeg"),
			body,
		)
		requireSuccess("", response, segments)
	}

	@JvmStatic
	fun deleteImage(configJson: String, remotePath: String) {
		val config = Config.parse(configJson)
		// "/root/p1/a.jpg" becomes [root, p1, a.jpg]; empty pieces from doubled slashes are
		// dropped. Names must be decoded because buildUrl encodes them again.
		val segments = remotePath.split('/').filter(String::isNotBlank)
		require(segments.isNotEmpty()) { "\u4e91\u7aef\u56fe\u7247\u8def\u5f84\u65e0\u6548" }
		val response = request(config, "DELETE", segments)
		requireSuccess("", response, segments)
	}

	private fun propfind(config: Config, segments: List<String>, depth: String): String {
		// Only the hrefs in the reply are read; the requested properties are not used.
		val body = """<?xml version="1.0" encoding="utf-8"?><d:propfind xmlns:d="DAV:"><d:prop><d:displayname/><d:getlastmodified/><d:resourcetype/></d:prop></d:propfind>"""
			.toByteArray(Charsets.UTF_8)
		val response = request(
			config,
			"PROPFIND",
			segments,
			mapOf(
				"Depth" to depth,
				"Content-Type" to "application/xml; charset=utf-8",
			),
			body,
		)
		// A 207 Multi-Status reply falls inside 200..299 and counts as success.
		requireSuccess("", response, segments)
		return String(response.body, Charsets.UTF_8)
	}

	private fun createCollectionIfNeeded(config: Config, segments: List<String>) {
		val response = request(config, "MKCOL", segments)
		// 405 is taken to mean the collection already exists: 201 passes, 405 passes, 409 throws.
		if (response.status !in 200..299 && response.status != 405) {
			throw httpError("", response.status, segments)
		}
	}

	private fun requireSuccess(action: String, response: HttpResponse, segments: List<String>) {
		if (response.status !in 200..299) throw httpError(action, response.status, segments)
	}

	private fun request(
		config: Config,
		method: String,
		segments: List<String>,
		headers: Map<String, String> = emptyMap(),
		body: ByteArray = ByteArray(0),
	): HttpResponse = requestUrl(config, method, buildUrl(config.baseUrl, segments), headers, body, 0)

	// Sends a raw HTTP/1.1 request over a socket and follows up to MAX_REDIRECTS redirects.
	private fun requestUrl(
		config: Config,
		method: String,
		url: URL,
		headers: Map<String, String>,
		body: ByteArray,
		redirectCount: Int,
	): HttpResponse {
		require(url.protocol == "https" || url.protocol == "http") { "" }
		// URL.port is -1 when the address gives no port.
		val port = if (url.port >= 0) url.port else if (url.protocol == "https") 443 else 80
		val plainSocket = Socket()
		plainSocket.connect(InetSocketAddress(url.host, port), CONNECT_TIMEOUT_MS)
		val socket = if (url.protocol == "https") {
			val tlsSocket = (SSLSocketFactory.getDefault() as SSLSocketFactory)
				.createSocket(plainSocket, url.host, port, true) as SSLSocket
			tlsSocket.sslParameters = tlsSocket.sslParameters.apply {
				// Turns on hostname checking against the server certificate during the handshake.
				endpointIdentificationAlgorithm = "HTTPS"
			}
			tlsSocket
		} else {
			plainSocket
		}
		socket.soTimeout = READ_TIMEOUT_MS
		try {
			if (socket is SSLSocket) socket.startHandshake()
			val output = BufferedOutputStream(socket.getOutputStream())
			// url.file holds the path plus any query, already percent-encoded by buildUrl.
			val path = if (url.file.isNullOrEmpty()) "/" else url.file
			// The Host header leaves out the port only when it is the scheme default.
			val hostValue = if ((url.protocol == "https" && port == 443) || (url.protocol == "http" && port == 80)) {
				url.host
			} else {
				"${url.host}:$port"
			}
			val authorization = Base64.encodeToString(
				"${config.account}:${config.password}".toByteArray(Charsets.UTF_8),
				Base64.NO_WRAP,
			)
			val request = StringBuilder()
			request.append(method).append(' ').append(path).append(" HTTP/1.1\r\n")
			request.append("Host: ").append(hostValue).append("\r\n")
			if (sendsCredentialsTo(config.baseUrl, url)) {
				request.append("Authorization: Basic ").append(authorization).append("\r\n")
			}
			request.append("Accept: */*\r\n")
			request.append("User-Agent: RecordLive-Android/1.0\r\n")
			// With one connection per request, a body that has no length can be read until EOF.
			request.append("Connection: close\r\n")
			headers.forEach { (name, value) -> request.append(name).append(": ").append(value).append("\r\n") }
			// Always sent, as 0 for the empty default body.
			request.append("Content-Length: ").append(body.size).append("\r\n\r\n")
			output.write(request.toString().toByteArray(Charsets.ISO_8859_1))
			if (body.isNotEmpty()) output.write(body)
			output.flush()

			val input = BufferedInputStream(socket.getInputStream())
			val response = readResponse(input)
			// 303 and all other statuses are returned as they are. Past the limit, the redirect
			// response itself is returned and callers then treat it as a failed status.
			if (response.status !in setOf(301, 302, 307, 308) || redirectCount >= MAX_REDIRECTS) {
				return response
			}
			val location = response.headers["location"] ?: return response
			// The Location value is resolved against the current URL, and the same method, headers
			// and body are sent again. The current socket closes only after this nested call
			// returns.
			return requestUrl(
				config,
				method,
				URL(url, location),
				headers,
				body,
				redirectCount + 1,
			)
		} finally {
			socket.close()
		}
	}

	// Credentials go only to the configured server, or to the same host upgraded from http to https.
	private fun sendsCredentialsTo(baseUrl: URL, url: URL): Boolean {
		if (!url.host.equals(baseUrl.host, ignoreCase = true)) return false
		if (url.protocol == baseUrl.protocol) {
			val urlPort = if (url.port >= 0) url.port else url.defaultPort
			val basePort = if (baseUrl.port >= 0) baseUrl.port else baseUrl.defaultPort
			return urlPort == basePort
		}
		// An upgrade to https passes whatever the port; a move from https down to http never does.
		return baseUrl.protocol == "http" && url.protocol == "https"
	}

	private fun readResponse(input: BufferedInputStream): HttpResponse {
		val statusLine = readLine(input) ?: throw EOFException("")
		// "HTTP/1.1 207 Multi-Status" splits into three parts, and the second part gives 207.
		val status = statusLine.split(' ').getOrNull(1)?.toIntOrNull() ?: error("")
		val headers = linkedMapOf<String, String>()
		while (true) {
			val line = readLine(input) ?: break
			if (line.isEmpty()) break
			val separator = line.indexOf(':')
			if (separator > 0) {
				// Names are lowercased for lookup; when a header repeats, its last value wins.
				headers[line.substring(0, separator).trim().lowercase()] = line.substring(separator + 1).trim()
			}
		}
		val body = when {
			// Chunked framing takes priority over Content-Length.
			headers["transfer-encoding"]?.contains("chunked", ignoreCase = true) == true -> readChunked(input)
			headers["content-length"]?.toLongOrNull() != null -> readExact(input, headers["content-length"]!!.toLong())
			else -> input.readBytes()
		}
		return HttpResponse(status, headers, body)
	}

	private fun readChunked(input: BufferedInputStream): ByteArray {
		val output = ByteArrayOutputStream()
		while (true) {
			val sizeLine = readLine(input) ?: throw EOFException("\u5206\u5757\u54cd\u5e94\u4e0d\u5b8c\u6574")
			// Chunk extensions after ';' are ignored, so "1a;x" gives 26; a size that is not hex
			// throws.
			val size = sizeLine.substringBefore(';').trim().toInt(16)
			if (size == 0) {
				while (true) {
					// Trailer headers are read and discarded.
					val trailer = readLine(input) ?: break
					if (trailer.isEmpty()) break
				}
				break
			}
			output.write(readExact(input, size.toLong()))
			// Consumes the line break that ends each chunk's data.
			readLine(input)
		}
		return output.toByteArray()
	}

	private fun readExact(input: BufferedInputStream, length: Long): ByteArray {
		require(length in 0..Int.MAX_VALUE.toLong()) { "\u670d\u52a1\u5668\u54cd\u5e94\u8fc7\u5927" }
		val result = ByteArray(length.toInt())
		var offset = 0
		while (offset < result.size) {
			// A read can return fewer bytes than asked for, so the loop runs until the buffer is
			// full.
			val read = input.read(result, offset, result.size - offset)
			if (read < 0) throw EOFException("\u670d\u52a1\u5668\u54cd\u5e94\u4e0d\u5b8c\u6574")
			offset += read
		}
		return result
	}

	private fun readLine(input: BufferedInputStream): String? {
		val output = ByteArrayOutputStream()
		while (true) {
			val next = input.read()
			// EOF with nothing buffered means no line; a partial final line is still returned.
			if (next < 0) return if (output.size() == 0) null else output.toString("ISO-8859-1")
			if (next == '\n'.code) return output.toString("ISO-8859-1")
			// Every CR is dropped, not only the one just before LF.
			if (next != '\r'.code) output.write(next)
		}
	}

	private fun buildUrl(baseUrl: URL, segments: List<String>): URL {
		if (segments.isEmpty()) return baseUrl
		val base = baseUrl.toExternalForm().trimEnd('/')
		val suffix = segments.joinToString(prefix = "/", separator = "/") { Uri.encode(it) }
		return URL("$base$suffix")
	}

	private fun hrefs(xml: String): List<String> {
		// Matches href elements with or without a namespace prefix and captures their text up to
		// the next '<'.
		val pattern = Regex("<(?:\\w+:)?href\\b[^>]*>([^<]*)<", RegexOption.IGNORE_CASE)
		return pattern.findAll(xml).map { match -> match.groupValues[1].trim() }.toList()
	}

	/**
	 * Only these five entities are replaced; other character references are left as they are.
	 */
	private fun unescapeXml(value: String): String = value
		.replace("&amp;", "&")
		.replace("&lt;", "<")
		.replace("&gt;", ">")
		.replace("&quot;", "\"")
		.replace("&#39;", "'")

	private fun normalizeFilePath(path: String): String = if (path.startsWith("file://")) {
		// Uri.path decodes percent escapes; the input is kept if parsing yields no path.
		Uri.parse(path).path ?: path
	} else {
		path
	}

	private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
		.digest(value.toByteArray(Charsets.UTF_8))
		.joinToString("") { byte -> "%02x".format(byte) }

	private fun httpError(action: String, status: Int, segments: List<String>): IllegalStateException {
		// 401 and 403 share one message; any status not listed falls back to "HTTP <status>".
		val reason = when (status) {
			401, 403 -> "\u8d26\u53f7\u6216\u5e94\u7528\u5bc6\u7801\u65e0\u6548"
			404 -> "\u670d\u52a1\u5668\u5730\u5740\u6216\u4e91\u7aef\u76ee\u5f55\u4e0d\u5b58\u5728"
			409 -> "\u4e91\u7aef\u7236\u76ee\u5f55\u4e0d\u5b58\u5728"
			507 -> "\u4e91\u76d8\u7a7a\u95f4\u4e0d\u8db3"
			else -> "HTTP $status"
		}
		return IllegalStateException("$action$reason${segments.joinToString("/")}")
	}

	private data class Config(
		val baseUrl: URL,
		val account: String,
		val password: String,
	) {
		companion object {
			fun parse(json: String): Config {
				val jsonObject = JSONObject(json)
				// getString throws JSONException when a key is missing; the address is trimmed
				// before it is parsed.
				val baseUrl = URL(jsonObject.getString("address").trim())
				require(baseUrl.protocol == "https" || baseUrl.protocol == "http") { "" }
				return Config(
					baseUrl = baseUrl,
					account = jsonObject.getString("account"),
					password = jsonObject.getString("password"),
				)
			}
		}
	}

	/**
	 * Header keys are lowercase, as readResponse stores them.
	 */
	private data class HttpResponse(
		val status: Int,
		val headers: Map<String, String>,
		val body: ByteArray,
	)
}
