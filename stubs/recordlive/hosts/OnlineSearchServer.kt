// Stand-in for the online search servers (the search host and the image hosts listed in
// OnlineSearchBridge.kt): one HTTPS server on 127.0.0.1:443. A setting points the host names at
// this machine (jdk.net.hosts.file); its self-signed certificate is made at build time.
package recordlive.hosts

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * POSTs to the search host are answered from the catalogue file (a JSON array of items): the body's
 * "keyword" picks the items whose name or artist contains it, returned as {"items": [...]} (format
 * picked here). GETs to an image host serve the file of that path from imageDirectory.
 */
class OnlineSearchServer(keyStore: File, password: String, private val catalogue: File, private val imageDirectory: File) {
	private val server: HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

	init {
		val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password.toCharArray()) } }
		val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password.toCharArray()) }
		val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
		server.httpsConfigurator = HttpsConfigurator(tls)
		server.createContext("/") { exchange ->
			try {
				answer(exchange)
			} finally {
				exchange.close()
			}
		}
	}

	fun start() = apply { server.start() }

	fun stop() = server.stop(0)

	private fun answer(exchange: HttpExchange) {
		val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
		if (host == "www.motianlun.cn" && exchange.requestMethod == "POST") {
			val keyword = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).optString("keyword")
			val items = JSONArray(catalogue.readText(Charsets.UTF_8))
			val matches = JSONArray()
			for (index in 0 until items.length()) {
				val item = items.getJSONObject(index)
				if (item.optString("name").contains(keyword) || item.optString("artist").contains(keyword)) matches.put(item)
			}
			send(exchange, 200, "application/json; charset=utf-8", JSONObject().put("items", matches).toString().toByteArray())
			return
		}
		val file = File(imageDirectory, exchange.requestURI.path.removePrefix("/")).canonicalFile
		if (!host.matches(Regex("img[0-3]\\.tking\\.cn")) || exchange.requestMethod != "GET" ||
			!file.isFile || file.parentFile != imageDirectory.canonicalFile
		) {
			send(exchange, 404, "text/plain", "not found".toByteArray())
			return
		}
		send(exchange, 200, if (file.name.endsWith(".png")) "image/png" else "image/jpeg", file.readBytes())
	}

	private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
		exchange.responseHeaders.set("Content-Type", type)
		exchange.sendResponseHeaders(status, body.size.toLong())
		exchange.responseBody.write(body)
	}
}
