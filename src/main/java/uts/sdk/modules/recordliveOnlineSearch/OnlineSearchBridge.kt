/*
 * Fetches JSON from an allowlisted search host or an image from allowlisted image hosts on a
 * background pool, and hands the result to callbacks on the main thread. Each request is tracked
 * by caller id in a shared map, so cancel can raise its flag and drop its open connection
 * mid-read. Images are downsampled, re-encoded as JPEG into a cache subfolder, and returned as a
 * JSON descriptor whose file removeImage can later delete.
 */
@file:JvmName("OnlineSearchBridgeKt")

package uts.sdk.modules.recordliveOnlineSearch

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import org.json.JSONObject

const val SEARCH_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36"

val searchHosts: Set<String> = setOf("www.motianlun.cn")

val imageHosts: Set<String> = setOf("img0.tking.cn", "img1.tking.cn", "img2.tking.cn", "img3.tking.cn")

/**
 * Needs https, an exact host match, no user info and the default or 443 port; a malformed URL
 * throws inside the try and yields false.
 */
fun allowedUrl(value: String, hosts: Set<String>): Boolean {
	return try {
		val url = URL(value)
		url.protocol == "https" && hosts.contains(url.host) && url.userInfo == null && (url.port == -1 || url.port == 443)
	} catch (_: Exception) {
		false
	}
}

object OnlineSearchBridge {
	private val jobs = ConcurrentHashMap<String, Job>()
	/**
	 * Cache pruning measures age from this moment, so files written during the current process
	 * always count as fresh.
	 */
	private val processStartedAt = System.currentTimeMillis()
	/**
	 * At most three requests run at once; later ones wait in the queue.
	 */
	private val pool = Executors.newFixedThreadPool(3)
	private val main = Handler(Looper.getMainLooper())

	fun request(context: Context, id: String, options: String, success: (String) -> Unit, fail: (String) -> Unit) {
		val job = Job()
		// A reused id replaces the earlier entry, so cancel then reaches only the newest job with
		// that id.
		jobs[id] = job
		pool.execute {
			var imagePath: File? = null
			try {
				check(!job.cancelled.get())
				val request = JSONObject(options)
				val image = request.optBoolean("image")
				val url = request.getString("url")
				require(allowedUrl(url, if (image) imageHosts else searchHosts))
				val connection = URL(url).openConnection() as HttpURLConnection
				job.connection = connection
				// A 3xx reply then fails the status check instead of being followed to a host the
				// allowlist never checked.
				connection.instanceFollowRedirects = false
				connection.connectTimeout = 15000
				connection.readTimeout = 15000
				connection.useCaches = false
				connection.setRequestProperty("User-Agent", SEARCH_UA)
				connection.setRequestProperty("Accept", if (image) "image/*" else "application/json, text/plain, */*")
				connection.setRequestProperty("Cookie", "")
				if (request.has("body")) {
					// A body is accepted only for the search host, even when the image flag is
					// set.
					require(URL(url).host == "www.motianlun.cn")
					connection.requestMethod = "POST"
					connection.doOutput = true
					connection.setRequestProperty("Content-Type", "application/json")
					connection.outputStream.use { output: OutputStream ->
						output.write(request.getString("body").toByteArray(Charsets.UTF_8))
					}
				}
				check(!job.cancelled.get())
				val status = connection.responseCode
				require(status in 200..299)
				val limit = if (image) 5 * 1024 * 1024 else 2 * 1024 * 1024
				// contentLength is -1 when the server sends none, which passes here; the read loop
				// enforces the cap either way.
				require(connection.contentLength <= limit)
				val output = ByteArrayOutputStream()
				connection.inputStream.use { input: InputStream ->
					val chunk = ByteArray(8192)
					while (true) {
						check(!job.cancelled.get())
						val count = input.read(chunk)
						if (count < 0) break
						require(output.size() + count <= limit)
						output.write(chunk, 0, count)
					}
				}
				val bytes = output.toByteArray()
				val result = if (image) {
					val contentType = connection.contentType?.lowercase(Locale.ROOT)
					require(contentType?.startsWith("image/") == true)
					val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
					BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
					// A bounds-only decode reads the dimensions without pixel memory and rejects
					// images of 100 million pixels or more.
					require(bounds.outWidth > 0 && bounds.outHeight > 0 && bounds.outWidth.toLong() * bounds.outHeight < 100_000_000)
					val maxSize = if (request.optBoolean("thumbnail")) 480 else 2048
					val decodeOptions = BitmapFactory.Options()
					// inSampleSize starts at 0, so it is treated as 1. Example: 8000x6000 with
					// maxSize 2048 gives 8000 > 4096, so the size becomes 2; 4000 stops the loop.
					while (max(bounds.outWidth, bounds.outHeight) / decodeOptions.inSampleSize.coerceAtLeast(1) > maxSize * 2) {
						decodeOptions.inSampleSize = decodeOptions.inSampleSize.coerceAtLeast(1) * 2
					}
					val source = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOptions) ?: error("图片无法解码")
					// Never upscales. For the 4000x3000 decode, the scale is 2048/4000 = 0.512,
					// giving 2048x1536.
					val scale = minOf(1.0, maxSize.toDouble() / maxOf(source.width, source.height))
					val bitmap = Bitmap.createScaledBitmap(source, (source.width * scale).toInt().coerceAtLeast(1), (source.height * scale).toInt().coerceAtLeast(1), true)
					val directory = File(context.cacheDir, "online-search")
					directory.mkdirs()
					// Drop cached images older than a day relative to process start
					directory.listFiles()?.filter { processStartedAt - it.lastModified() > 86_400_000 }?.forEach { it.delete() }
					val file = File(directory, "${UUID.randomUUID()}.jpg")
					imagePath = file
					try {
						file.outputStream().use { output: FileOutputStream ->
							require(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output))
						}
					} finally {
						// createScaledBitmap can return the source itself, so it is recycled only
						// once.
						if (bitmap !== source) bitmap.recycle()
						source.recycle()
					}
					JSONObject()
						.put("sourcePath", "file://${file.absolutePath}")
						.put("previewPath", "file://${file.absolutePath}")
						.put("byteSize", file.length())
						.put("mimeType", "image/jpeg")
						.toString()
				} else {
					String(bytes, Charsets.UTF_8)
				}
				// Callbacks run on the main thread; a cancel that lands after the work finished
				// deletes the new file and skips success.
				main.post {
					jobs.remove(id)
					if (job.cancelled.get()) imagePath?.delete() else success(result)
				}
			} catch (_: Exception) {
				imagePath?.delete()
				main.post {
					jobs.remove(id)
					// Cancelled jobs also end here through the failed checks, but their failure
					// callback is suppressed.
					if (!job.cancelled.get()) fail("请求失败，请稍后重试")
				}
			} finally {
				// Runs on every path, releasing the connection whether the job succeeded, failed
				// or was cancelled.
				job.connection?.disconnect()
				job.connection = null
			}
		}
	}

	fun cancel(id: String) {
		jobs[id]?.let {
			it.cancelled.set(true)
			// The flag alone would only stop the read loop at its next chunk; disconnecting also
			// breaks a blocked read. It runs on its own thread, as every pool thread may be busy.
			Thread { it.connection?.disconnect() }.start()
		}
	}

	/**
	 * Canonicalising resolves ".." and symlinks, so only a direct child of the cache folder can be
	 * deleted; errors are ignored.
	 */
	fun removeImage(context: Context, path: String) {
		try {
			val file = File(path.removePrefix("file://")).canonicalFile
			if (file.parentFile == File(context.cacheDir, "online-search").canonicalFile) file.delete()
		} catch (_: Exception) {}
	}

	private class Job {
		/**
		 * Volatile because the pool thread writes it while cancel's thread reads it.
		 */
		@Volatile var connection: HttpURLConnection? = null
		val cancelled = AtomicBoolean(false)
	}
}
