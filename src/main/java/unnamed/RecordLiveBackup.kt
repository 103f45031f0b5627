/*
 * Moves backup data between document URIs, app files and ZIP archives, and reads several backup
 * formats into JSON strings for the caller. Every public method is static and keeps no state
 * between calls. Archive methods that take a limits JSON first pass through openChecked, which
 * checks the declared sizes, and then move bytes through writeCapped or readCapped, which enforce
 * the caps again on the bytes actually read. Entry extraction resolves each target with safeTarget
 * and writes through a .part file, so a failed copy leaves any earlier file at that path in place.
 * Errors surface as thrown exceptions, mostly from require, check or the JSON and crypto
 * libraries.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.util.Base64
import java.util.zip.InflaterInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object RecordLiveBackup {
	/**
	 * Caps parsed from the limits JSON: archive file size, number of entries, bytes per entry, and
	 * bytes extracted in total across one call.
	 */
	private class Limits(val archive: Long, val entryCount: Long, val entry: Long, val extracted: Long)

	@JvmStatic
	fun configureZipOpenIntent(intent: Intent) {
		intent.type = "application/zip"
	}

	@JvmStatic
	fun configureSpreadsheetOpenIntent(intent: Intent) {
		// The type stays a wildcard so that the EXTRA_MIME_TYPES list below decides which
		// spreadsheet and CSV documents the picker offers.
		intent.type = "*/*"
		intent.putExtra(
			Intent.EXTRA_MIME_TYPES,
			arrayOf(
				"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
				"application/vnd.ms-excel",
				"text/csv",
				"text/comma-separated-values"
			)
		)
	}

	@JvmStatic
	fun copyUriToFile(context: Context, uri: String, destinationPath: String, maxBytes: Long) {
		// Fails when the resolver returns no stream. The copy is capped at maxBytes, so a picked
		// document of maxBytes + 1 bytes fails and leaves destinationPath unchanged.
		val input = context.contentResolver.openInputStream(Uri.parse(uri)) ?: error("无法读取所选文档")
		input.use { writeCapped(it, File(destinationPath), maxBytes) }
	}

	@JvmStatic
	fun copyFileToUri(context: Context, sourcePath: String, uri: String) {
		// Mode "wt" truncates the target first, so a shorter export leaves no old bytes at the
		// end. No size cap applies in this direction.
		val output = context.contentResolver.openOutputStream(Uri.parse(uri), "wt") ?: error("无法写入所选文档")
		output.use { target -> File(sourcePath).inputStream().use { it.copyTo(target) } }
	}

	@JvmStatic
	fun createZip(sourceDirectoryPath: String, destinationZipPath: String) {
		val source = File(sourceDirectoryPath)
		require(source.isDirectory) { "备份目录不存在" }
		val destination = File(destinationZipPath)
		destination.parentFile?.mkdirs()
		// Entries are sorted by path, so the same folder always yields the same entry order. The
		// destination is skipped if it lies inside the source. Only files become entries, so empty
		// folders are not stored. Names are relative to the source and use forward slashes, e.g.
		// media/a.jpg.
		ZipOutputStream(destination.outputStream()).use { zip ->
			source.walkTopDown().filter { it.isFile && it != destination }.sortedBy { it.path }.forEach { file ->
				zip.putNextEntry(ZipEntry(file.relativeTo(source).invariantSeparatorsPath))
				file.inputStream().use { it.copyTo(zip) }
				zip.closeEntry()
			}
		}
	}

	@JvmStatic
	fun inspectZip(zipPath: String, limitsJson: String): String {
		// The list is built only after openChecked accepted the archive, so an over-limit archive
		// fails instead of returning a partial list.
		val result = JSONArray()
		// ZipFile refuses archives with encrypted entries, so every listed entry reads as not encrypted.
		openChecked(zipPath, parseLimits(limitsJson)).use { zip ->
			zip.entries().asSequence().forEach { entry ->
				result.put(
					JSONObject()
						.put("path", entry.name)
						.put("compressedBytes", entry.compressedSize)
						.put("uncompressedBytes", entry.size)
						.put("directory", entry.isDirectory)
						.put("encrypted", false)
				)
			}
		}
		return result.toString()
	}

	/**
	 * Unlike the limits-based methods, these open the archive directly and bound only the bytes of
	 * the one entry they read. Decoding is strict, so invalid UTF-8 fails instead of being
	 * replaced.
	 */
	@JvmStatic
	fun readUtf8ZipEntry(zipPath: String, entryPath: String, maxBytes: Long): String =
		ZipFile(zipPath).use { zip -> utf8(readCapped(entryStream(zip, entryPath), maxBytes)) }

	/**
	 * The entry is held in memory before hashing, so maxBytes also bounds memory use.
	 */
	@JvmStatic
	fun sha256ZipEntry(zipPath: String, entryPath: String, maxBytes: Long): String =
		ZipFile(zipPath).use { zip -> hex(readCapped(entryStream(zip, entryPath), maxBytes).let(::sha256)) }

	/**
	 * The entry's bytes are themselves a zlib stream, inflated after the ZIP layer; inflateEntry
	 * applies both caps.
	 */
	@JvmStatic
	fun readZlibUtf8ZipEntry(zipPath: String, entryPath: String, maxCompressedBytes: Long, maxDecompressedBytes: Long): String =
		utf8(inflateEntry(zipPath, entryPath, maxCompressedBytes, maxDecompressedBytes))

	/**
	 * The entry is zlib-compressed JSON: {"performances": [...]}, where a performance may carry
	 * "embeddedMedia": {kind: base64}; each medium is written as "<index>-<kind>.media" (format picked here).
	 */
	@JvmStatic
	fun readIOSAndroidDataEntry(
		zipPath: String,
		entryPath: String,
		destinationDirectoryPath: String,
		maxCompressedBytes: Long,
		maxDecompressedBytes: Long,
		maxMediaBytes: Long
	): String {
		// The whole inflated document is parsed in memory and is bounded by maxDecompressedBytes.
		val data = JSONObject(utf8(inflateEntry(zipPath, entryPath, maxCompressedBytes, maxDecompressedBytes)))
		val performances = data.getJSONArray("performances")
		val directory = File(destinationDirectoryPath)
		directory.mkdirs()
		val media = JSONArray()
		// Counts base64 characters, not decoded bytes, summed over every medium of every
		// performance; maxMediaBytes caps this sum.
		var encodedTotal = 0L
		for (index in 0 until performances.length()) {
			val performance = performances.getJSONObject(index)
			// Performances without media are left as they are. Otherwise the key is removed in
			// place, so dataJson no longer holds the base64 text.
			val embedded = performance.optJSONObject("embeddedMedia") ?: continue
			performance.remove("embeddedMedia")
			for (kind in embedded.keys()) {
				// Only letters, digits, _ and - are accepted, so a kind cannot add a separator or
				// a dot to the file name.
				require(kind.matches(Regex("[A-Za-z0-9_-]+"))) { "媒体类型无效" }
				val encoded = embedded.getString(kind)
				encodedTotal += encoded.length
				// The check runs before decoding, so an over-limit medium is never decoded, though
				// files already written for earlier media stay on disk. Example: one 5-byte medium
				// encodes to 8 characters, so maxMediaBytes 7 fails.
				require(encodedTotal <= maxMediaBytes) { "iOS 数据中的媒体超过上限" }
				// Example: the poster of performance 1 becomes 1-poster.media. An existing file
				// with that name is overwritten.
				val file = File(directory, "$index-$kind.media")
				// The basic decoder throws on line breaks or any other character outside the
				// base64 alphabet.
				file.writeBytes(Base64.getDecoder().decode(encoded))
				media.put(
					JSONObject()
						.put("performanceIndex", index)
						.put("kind", kind)
						.put("path", file.absolutePath)
						.put("encodedBytes", encoded.length)
				)
			}
		}
		return JSONObject()
			.put("dataJson", data.toString())
			.put("embeddedMedia", media)
			.put("embeddedEncodedBytes", encodedTotal)
			.toString()
	}

	@JvmStatic
	fun extractZipEntries(zipPath: String, destinationDirectoryPath: String, expectedEntriesJson: String, limitsJson: String) {
		// Each item needs path, byteSize and sha256; a missing key throws JSONException.
		val expected = JSONArray(expectedEntriesJson)
		val limits = parseLimits(limitsJson)
		openChecked(zipPath, limits).use { zip ->
			var total = 0L
			// Items are handled in the given order. The running total makes each entry's cap the
			// smaller of maxEntryBytes and what maxExtractedBytes still leaves.
			for (index in 0 until expected.length()) {
				val item = expected.getJSONObject(index)
				val path = item.getString("path")
				val (size, digest) = extractEntry(zip, path, File(destinationDirectoryPath), limits, total)
				total += size
				// The hash is compared ignoring case, so uppercase hex from the caller also
				// matches. On a mismatch only this entry's file is deleted: entries extracted
				// before it stay, and later items are not processed.
				if (size != item.getLong("byteSize") || !digest.equals(item.getString("sha256"), ignoreCase = true)) {
					safeTarget(File(destinationDirectoryPath), path).delete()
					throw IllegalStateException("ZIP 条目校验失败：$path")
				}
			}
		}
	}

	/**
	 * Works like extractZipEntries with nothing to compare; it reports each entry's size and
	 * lowercase hex SHA-256 in the order given.
	 */
	@JvmStatic
	fun extractAndHashZipEntries(zipPath: String, destinationDirectoryPath: String, entryPathsJson: String, limitsJson: String): String {
		val paths = JSONArray(entryPathsJson)
		val limits = parseLimits(limitsJson)
		val result = JSONArray()
		openChecked(zipPath, limits).use { zip ->
			var total = 0L
			for (index in 0 until paths.length()) {
				val path = paths.getString(index)
				val (size, digest) = extractEntry(zip, path, File(destinationDirectoryPath), limits, total)
				total += size
				result.put(JSONObject().put("path", path).put("byteSize", size).put("sha256", digest))
			}
		}
		return result.toString()
	}

	@JvmStatic
	fun sha256File(path: String): String = File(path).inputStream().use { input ->
		val digest = MessageDigest.getInstance("SHA-256")
		// Reads in 64 KiB chunks, so file size does not bound memory; no cap applies here.
		val buffer = ByteArray(65536)
		while (true) {
			val count = input.read(buffer)
			if (count < 0) break
			digest.update(buffer, 0, count)
		}
		hex(digest.digest())
	}

	@JvmStatic
	fun decodeBase64ToFile(encoded: String, destinationPath: String, maxDecodedBytes: Long) {
		// Estimates the decoded size before decoding. Example: 12 characters ending in two '='
		// give 12 / 4 * 3 - 2 = 7 bytes, so a limit of 6 fails without decoding.
		val padding = encoded.takeLast(2).count { it == '=' }
		require(encoded.length / 4L * 3L - padding <= maxDecodedBytes) { "解码后的文件超过上限" }
		val bytes = Base64.getDecoder().decode(encoded)
		// The exact size is checked again because unpadded input can decode to more than the
		// estimate, e.g. 10 characters are estimated at 6 bytes but decode to 7.
		require(bytes.size <= maxDecodedBytes) { "解码后的文件超过上限" }
		val file = File(destinationPath)
		file.parentFile?.mkdirs()
		file.writeBytes(bytes)
	}

	/**
	 * Returns {"tables": {name: [row, ...]}, "covers": [path, ...]}; covers are the archive's
	 * entries under "covers/" (layout picked here), blobs are returned as base64.
	 */
	@JvmStatic
	fun readLegacyBackupSqlite(zipPath: String, dbEntryPath: String, destinationDbPath: String, coversDirectoryPath: String, limitsJson: String): String {
		val limits = parseLimits(limitsJson)
		val covers = JSONArray()
		val databaseFile = File(destinationDbPath)
		openChecked(zipPath, limits).use { zip ->
			databaseFile.parentFile?.mkdirs()
			// The database entry is capped by maxEntryBytes only. Its length then seeds the shared
			// total, so the covers get whatever maxExtractedBytes has left.
			entryStream(zip, dbEntryPath).use { writeCapped(it, databaseFile, limits.entry) }
			var total = databaseFile.length()
			// Every non-folder entry under covers/ at any depth is flattened to its last path
			// segment, e.g. covers/a/1.jpg is written as 1.jpg in the covers folder.
			zip.entries().asSequence().filter { !it.isDirectory && it.name.startsWith("covers/") }.forEach { entry ->
				val name = entry.name.substringAfterLast('/')
				val (size, _) = extractEntry(zip, entry.name, File(coversDirectoryPath), limits, total, name)
				total += size
				covers.put(File(coversDirectoryPath, name).absolutePath)
			}
		}
		val tables = JSONObject()
		// The database is opened read-only after the ZIP is closed, and each table listed in
		// sqlite_master that passes the name filter is dumped in name order.
		SQLiteDatabase.openDatabase(databaseFile.path, null, SQLiteDatabase.OPEN_READONLY).use { database ->
			val names = database.rawQuery(
				"SELECT name FROM sqlite_master WHERE type = ? AND name NOT LIKE ? ORDER BY name",
				arrayOf("table", "sqlite_%")
			).use { cursor -> generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toList() }
			for (name in names) {
				val rows = JSONArray()
				// The name comes from sqlite_master. Doubling any quote keeps a name that contains
				// a quote as one identifier.
				database.rawQuery("SELECT * FROM \"" + name.replace("\"", "\"\"") + "\"", null).use { cursor ->
					while (cursor.moveToNext()) {
						val row = JSONObject()
						for (column in 0 until cursor.columnCount) {
							// Each SQLite storage type maps to a JSON type: INTEGER to Long, REAL
							// to Double, BLOB to base64 text and anything else to String. For
							// example, a REAL 280.5 stays 280.5.
							row.put(cursor.getColumnName(column), when (cursor.getType(column)) {
								Cursor.FIELD_TYPE_NULL -> JSONObject.NULL
								Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(column)
								Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(column)
								Cursor.FIELD_TYPE_BLOB -> Base64.getEncoder().encodeToString(cursor.getBlob(column))
								else -> cursor.getString(column)
							})
						}
						rows.put(row)
					}
				}
				tables.put(name, rows)
			}
		}
		return JSONObject().put("tables", tables).put("covers", covers).toString()
	}

	@JvmStatic
	fun decryptLegacyCryptoJsAes(encryptedBase64: String, password: String): String {
		// The MIME decoder skips line breaks, so wrapped base64 is accepted. The layout is the 8
		// ASCII bytes Salted__, an 8-byte salt, then ciphertext from byte 16.
		val data = Base64.getMimeDecoder().decode(encryptedBase64)
		require(data.size > 16 && String(data, 0, 8, Charsets.US_ASCII) == "Salted__") { "旧版数据格式无效" }
		val salt = data.copyOfRange(8, 16)
		// OpenSSL EVP_BytesToKey with MD5 and one round: 32 key bytes, then 16 IV bytes.
		val derived = ByteArray(48)
		// Each round hashes the previous block, the password and the salt, and the first round
		// starts from an empty block. Three 16-byte MD5 blocks fill the 48 bytes: blocks 1 and 2
		// form the key and block 3 the IV.
		var block = ByteArray(0)
		var filled = 0
		val md5 = MessageDigest.getInstance("MD5")
		while (filled < derived.size) {
			md5.update(block)
			md5.update(password.toByteArray(Charsets.UTF_8))
			md5.update(salt)
			block = md5.digest()
			val count = minOf(block.size, derived.size - filled)
			System.arraycopy(block, 0, derived, filled, count)
			filled += count
		}
		val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
		cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(derived.copyOfRange(0, 32), "AES"), IvParameterSpec(derived.copyOfRange(32, 48)))
		// A wrong password shows up either as a padding exception from doFinal or, if the padding
		// happens to check out, possibly as invalid UTF-8 from utf8.
		return utf8(cipher.doFinal(data, 16, data.size - 16))
	}

	@JvmStatic
	fun cleanupStaleBackupArtifacts(mediaRootPath: String, workRootPath: String, referencedMediaPathsJson: String, cutoffMs: Long) {
		val referencedJson = JSONArray(referencedMediaPathsJson)
		val referenced = (0 until referencedJson.length())
			.map { File(referencedJson.getString(it).removePrefix("file://")).canonicalPath }
			.toSet()
		// Media files are deleted only when they are older than cutoffMs and not referenced. The
		// walk is collected into a list before any deletion, and folders are never removed.
		File(mediaRootPath).walkTopDown()
			.filter { it.isFile && it.lastModified() < cutoffMs && it.canonicalPath !in referenced }
			.toList()
			.forEach { it.delete() }
		// Work files are deleted by age alone; with cutoff 1_000_000, a file last modified at
		// 1_000 goes and one written just now stays.
		File(workRootPath).walkTopDown()
			.filter { it.isFile && it.lastModified() < cutoffMs }
			.toList()
			.forEach { it.delete() }
	}

	@JvmStatic
	fun readOrderDocument(context: Context, uri: String): String {
		// The whole document is read into memory with no byte cap and decoded as strict UTF-8.
		val input = context.contentResolver.openInputStream(Uri.parse(uri)) ?: error("订单文件读取失败")
		return input.use { utf8(it.readBytes()) }
	}

	/** Writes payload.json and media.json into the folder (names picked here). */
	@JvmStatic
	fun writeUniversalData(payloadJson: String, mediaJson: String, directoryPath: String) {
		// Parsing the first value of each text makes malformed JSON such as "{" throw before
		// either file is written.
		JSONTokener(payloadJson).nextValue()
		JSONTokener(mediaJson).nextValue()
		val directory = File(directoryPath)
		directory.mkdirs()
		File(directory, "payload.json").writeText(payloadJson, Charsets.UTF_8)
		File(directory, "media.json").writeText(mediaJson, Charsets.UTF_8)
	}

	private fun parseLimits(json: String): Limits {
		// All four keys are required, and getLong throws on a missing one. Numbers such as 1e7 are
		// read as whole longs.
		val value = JSONObject(json)
		return Limits(
			value.getLong("maxArchiveBytes"),
			value.getLong("maxEntryCount"),
			value.getLong("maxEntryBytes"),
			value.getLong("maxExtractedBytes")
		)
	}

	/** Opens the archive after checking it against all four limits. */
	private fun openChecked(zipPath: String, limits: Limits): ZipFile {
		// The file length is checked before opening, so an oversized archive is never parsed as a
		// ZIP.
		require(File(zipPath).length() <= limits.archive) { "ZIP 文件超过大小上限" }
		val zip = ZipFile(zipPath)
		try {
			require(zip.size() <= limits.entryCount) { "ZIP 条目数量超过上限" }
			var total = 0L
			// These are declared sizes: an entry of unknown size (-1) fails the range check.
			// Example: with 299 per entry, a 300-byte entry fails; with a total of 301, entries of
			// 2 and 300 bytes fail at 302.
			zip.entries().asSequence().forEach { entry ->
				require(entry.size in 0..limits.entry) { "ZIP 条目超过大小上限：${entry.name}" }
				total += entry.size
				require(total <= limits.extracted) { "ZIP 解压总大小超过上限" }
			}
			return zip
		} catch (error: Throwable) {
			zip.close()
			throw error
		}
	}

	private fun entryStream(zip: ZipFile, entryPath: String): InputStream {
		// A missing entry and a folder entry fail the same way.
		val entry = zip.getEntry(entryPath)?.takeIf { !it.isDirectory } ?: throw IllegalArgumentException("ZIP 条目不存在：$entryPath")
		return zip.getInputStream(entry)
	}

	private fun inflateEntry(zipPath: String, entryPath: String, maxCompressedBytes: Long, maxDecompressedBytes: Long): ByteArray =
		ZipFile(zipPath).use { zip ->
			val compressed = readCapped(entryStream(zip, entryPath), maxCompressedBytes)
			readCapped(InflaterInputStream(compressed.inputStream()), maxDecompressedBytes)
		}

	/** Streams one entry into a file inside the folder, within the per-entry and total caps. */
	private fun extractEntry(zip: ZipFile, path: String, directory: File, limits: Limits, extractedSoFar: Long, name: String = path): Pair<Long, String> {
		// The file lands at name inside directory. name defaults to the entry path, while
		// readLegacyBackupSqlite passes only the last segment.
		val target = safeTarget(directory, name)
		target.parentFile?.mkdirs()
		val digest = MessageDigest.getInstance("SHA-256")
		// Example: with maxEntryBytes 1_000_000, maxExtractedBytes 10_000_000 and 9_999_990
		// already extracted, this entry may hold only 10 bytes.
		val cap = minOf(limits.entry, limits.extracted - extractedSoFar)
		// The digest is updated from each chunk just before writeCapped writes it, so the returned
		// size and hash describe the same bytes.
		val size = entryStream(zip, path).use { input ->
			writeCapped(input, target, cap) { buffer, count -> digest.update(buffer, 0, count) }
		}
		return size to hex(digest.digest())
	}

	private fun safeTarget(directory: File, path: String): File {
		// Both paths are canonical, so .. segments and symbolic links are resolved before the
		// check. The target must lie strictly below the root, so ../x and an empty path both fail.
		val root = directory.canonicalFile
		val target = File(root, path).canonicalFile
		require(target.path.startsWith(root.path + File.separator)) { "ZIP 条目路径无效：$path" }
		return target
	}

	/** Copies at most maxBytes into the file; a larger source fails and leaves no file behind. */
	private fun writeCapped(input: InputStream, file: File, maxBytes: Long, each: (ByteArray, Int) -> Unit = { _, _ -> }): Long {
		file.parentFile?.mkdirs()
		// Bytes go to a sibling .part file first. The real file is replaced only after the whole
		// stream fit, so an earlier file at that path survives a failed copy.
		val partial = File(file.path + ".part")
		var total = 0L
		try {
			partial.outputStream().use { output: OutputStream ->
				val buffer = ByteArray(65536)
				while (true) {
					val count = input.read(buffer)
					if (count < 0) break
					total += count
					// The check runs before writing, so the .part file never holds more than
					// maxBytes. With maxBytes 99, a 100-byte source fails on the chunk that
					// reaches 100.
					require(total <= maxBytes) { "文件超过大小上限" }
					each(buffer, count)
					output.write(buffer, 0, count)
				}
			}
			// An existing target is deleted before the rename, and failure to delete stops the
			// copy.
			check(!file.exists() || file.delete()) { "无法覆盖目标文件" }
			check(partial.renameTo(file)) { "无法写入目标文件" }
			return total
		} finally {
			// After a successful rename the .part file no longer exists, so this only removes what
			// a failed copy left behind.
			partial.delete()
		}
	}

	private fun readCapped(input: InputStream, maxBytes: Long): ByteArray = input.use {
		// Asks for one byte more than allowed, so an oversize source shows up: with maxBytes 6,
		// getting 7 bytes fails. The request is kept below Int.MAX_VALUE so it fits an array
		// length.
		val bytes = it.readNBytes((minOf(maxBytes, Int.MAX_VALUE - 9L) + 1).toInt())
		require(bytes.size <= maxBytes) { "内容超过大小上限" }
		bytes
	}

	private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

	/**
	 * Lowercase with two digits per byte, so a SHA-256 digest gives 64 characters.
	 */
	private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

	/**
	 * Malformed or unmappable bytes throw instead of being replaced with U+FFFD.
	 */
	private fun utf8(bytes: ByteArray): String = Charsets.UTF_8.newDecoder()
		.onMalformedInput(CodingErrorAction.REPORT)
		.onUnmappableCharacter(CodingErrorAction.REPORT)
		.decode(ByteBuffer.wrap(bytes))
		.toString()
}
