/*
 * Exercises the JS-facing backup functions under Robolectric through a started HostActivity.
 * Coverage includes document pickers, copies, ZIP creation, inspection and extraction, hashing,
 * base64, legacy backups, decryption and cleanup. Each call receives an Outcome's callbacks; the
 * test awaits it, then checks by name which callback fired and the value it passed. Every test
 * works inside a fresh backup-test folder. The zip helper builds archives with createZipByJs, so
 * each read test also relies on the archive writer.
 */
package recordlive

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import io.dcloud.uts.HostActivity
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.zip.DeflaterOutputStream
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.recordliveBackup.*

@RunWith(RobolectricTestRunner::class)
class BackupTest {
	private lateinit var activity: HostActivity
	private lateinit var root: File

	@Before
	fun setUp() {
		activity = startHost()
		// The folder is wiped and recreated before each test, so no file from one test reaches the
		// next.
		root = File(activity.filesDir, "backup-test").apply { deleteRecursively(); mkdirs() }
	}

	// The defaults (1e7 archive bytes, 100 entries, 1e6 bytes per entry, 1e7 in total) are loose
	// for these small archives; a test overrides one value to trip one check.
	private fun limits(archive: Number = 1e7, count: Number = 100, entry: Number = 1e6, total: Number = 1e7) =
		ZipLimitsJSONObject().apply {
			maxArchiveBytes = archive; maxEntryCount = count; maxEntryBytes = entry; maxExtractedBytes = total
		}

	// Produces the same lowercase hex form as the code under test, so hashes compare as plain
	// strings.
	private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

	// DeflaterOutputStream writes a zlib stream, the format that the zlib and iOS entry readers
	// inflate.
	private fun zlib(text: String): ByteArray = ByteArrayOutputStream().also { out ->
		DeflaterOutputStream(out).use { it.write(text.toByteArray()) }
	}.toByteArray()

	/** A real backup zip made with createZipByJs from the given files. */
	private fun zip(vararg files: Pair<String, ByteArray>): String {
		// Each call rebuilds the source folder and writes the same backup.zip, so only one archive
		// exists at a time.
		val source = File(root, "source").apply { deleteRecursively() }
		files.forEach { (path, bytes) -> File(source, path).apply { parentFile!!.mkdirs(); writeBytes(bytes) } }
		val target = File(root, "backup.zip").path
		val outcome = Outcome()
		createZipByJs(source.path, target, outcome.success, outcome.fail)
		assertEquals("success", outcome.await().name)
		return target
	}

	private fun pickedResult(intent: Intent, resultCode: Int, data: Intent?) {
		shadowOf(activity).receiveResult(intent, resultCode, data)
	}

	@Test
	fun pickersAnswerThroughTheHostActivity() {
		// The picked file's content is irrelevant; only its URI is handed back.
		val document = File(root, "picked.zip").apply { writeBytes(ByteArray(10)) }
		val created = Outcome()
		createLocalDocumentByJs("RecordLive.zip", created.success, created.cancel, created.fail)
		val createIntent = shadowOf(activity).nextStartedActivityForResult.intent
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, createIntent.action)
		// Answering the create request with a URI resolves it as success, carrying a LocalDocument
		// with that URI.
		pickedResult(createIntent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(document)))
		assertEquals(Uri.fromFile(document).toString(), (created.await().value as LocalDocument).uri)

		val cancelled = Outcome()
		openLocalSpreadsheetDocumentByJs(cancelled.success, cancelled.cancel, cancelled.fail)
		val openIntent = shadowOf(activity).nextStartedActivityForResult.intent
		assertTrue((openIntent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES) ?: emptyArray()).contains("text/csv"))
		// RESULT_CANCELED must reach the cancel callback.
		pickedResult(openIntent, Activity.RESULT_CANCELED, null)
		assertEquals("cancel", cancelled.await().name)

		val dropped = Outcome()
		openLocalBackupDocumentByJs(dropped.success, dropped.cancel, dropped.fail)
		val backupIntent = shadowOf(activity).nextStartedActivityForResult.intent
		assertEquals("application/zip", backupIntent.type)
		// Pending requests are cancelled before the result arrives, so the late result must call
		// nothing. The sleep and the main-looper wait give any stray delivery time to show.
		cancelPendingDocumentRequestsByJs()
		pickedResult(backupIntent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(document)))
		Thread.sleep(50)
		awaitMain { true }
		assertNull(dropped.name)

		val order = Outcome()
		openLocalOrderDocumentByJs(order.success, order.cancel, order.fail)
		// RESULT_OK with no data URI is reported as cancel, not success.
		pickedResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
		assertEquals("cancel", order.await().name)
	}

	@Test
	fun copiesDocumentsWithinTheCap() {
		val picked = File(root, "picked.bin").apply { writeBytes(ByteArray(100) { it.toByte() }) }
		val copied = Outcome()
		// A cap equal to the 100-byte size passes. A cap of 99 fails and leaves neither the target
		// nor its .part file.
		copyUriToSandboxByJs(Uri.fromFile(picked).toString(), File(root, "in/copy.bin").path, 100, copied.success, copied.fail)
		assertEquals("success", copied.await().name)
		assertTrue(picked.readBytes().contentEquals(File(root, "in/copy.bin").readBytes()))

		val tooBig = Outcome()
		copyUriToSandboxByJs(Uri.fromFile(picked).toString(), File(root, "in/big.bin").path, 99, tooBig.success, tooBig.fail)
		assertEquals("fail", tooBig.await().name)
		assertFalse(File(root, "in/big.bin").exists() || File(root, "in/big.bin.part").exists())

		val out = File(root, "exported.bin")
		val exported = Outcome()
		copySandboxToUriByJs(picked.path, Uri.fromFile(out).toString(), exported.success, exported.fail)
		assertEquals("success", exported.await().name)
		assertTrue(picked.readBytes().contentEquals(out.readBytes()))
	}

	@Test
	fun zipsAFolderAndInspectsItAgainstTheLimits() {
		// data.json holds 2 bytes and media/a.jpg 300, and entries come back in path order.
		val zip = zip("data.json" to "{}".toByteArray(), "media/a.jpg" to ByteArray(300))
		val inspected = Outcome()
		inspectZipByJs(zip, limits(), inspected.success, inspected.fail)
		@Suppress("UNCHECKED_CAST")
		val entries = inspected.await().value as UTSArray<ZipEntryInfo>
		assertEquals(listOf("data.json", "media/a.jpg"), entries.map { it.path })
		assertEquals(300L, entries[1].uncompressedBytes.toLong())

		// Each limit trips a different check: a 10-byte archive cap, one entry allowed for two,
		// 299 bytes per entry against a 300-byte entry, and 301 in total against 302 bytes.
		for (tight in listOf(limits(archive = 10), limits(count = 1), limits(entry = 299), limits(total = 301))) {
			val refused = Outcome()
			inspectZipByJs(zip, tight, refused.success, refused.fail)
			assertEquals("fail", refused.await().name)
		}
	}

	@Test
	fun readsTextAndZlibEntriesWithinCaps() {
		val zip = zip("notes.txt" to "现场".toByteArray(), "data.z" to zlib("{\"a\":1}"))
		val text = Outcome()
		// The two characters take three UTF-8 bytes each, so a cap of 6 fits exactly.
		readUtf8ZipEntryByJs(zip, "notes.txt", 6, text.success, text.fail)
		assertEquals("现场", text.await().value)
		val inflated = Outcome()
		readZlibUtf8ZipEntryByJs(zip, "data.z", 100, 100, inflated.success, inflated.fail)
		assertEquals("{\"a\":1}", inflated.await().value)

		val overCap = Outcome()
		// The inflated text {"a":1} is 7 bytes, so a decompressed cap of 6 fails.
		readZlibUtf8ZipEntryByJs(zip, "data.z", 100, 6, overCap.success, overCap.fail)
		assertEquals("fail", overCap.await().name)
		val missing = Outcome()
		readUtf8ZipEntryByJs(zip, "absent.txt", 100, missing.success, missing.fail)
		assertEquals("fail", missing.await().name)
	}

	@Test
	fun readsTheIOSDataEntryAndWritesItsMedia() {
		val poster = byteArrayOf(1, 2, 3, 4, 5)
		val encoded = Base64.getEncoder().encodeToString(poster)
		// Only the second performance carries media, so the written file reports index 1.
		val data = """{"performances":[{"name":"A"},{"name":"B","embeddedMedia":{"poster":"$encoded"}}]}"""
		val zip = zip("ios-android.z" to zlib(data))
		val media = File(root, "media")
		val read = Outcome()
		readIOSAndroidDataEntryByJs(zip, "ios-android.z", media.path, 1e5, 1e5, 1e5, read.success, read.fail)
		val result = read.await().value as IOSAndroidDataEntryResult
		// The base64 text is gone from the returned data, while the other fields remain.
		assertFalse(result.dataJson.contains(encoded))
		assertEquals("B", JSONObject(result.dataJson).getJSONArray("performances").getJSONObject(1).getString("name"))
		val file = result.embeddedMedia.single()
		assertEquals(1, file.performanceIndex.toInt())
		assertEquals("poster", file.kind)
		assertTrue(poster.contentEquals(File(file.path).readBytes()))
		assertEquals(encoded.length, result.embeddedEncodedBytes.toInt())

		val overMedia = Outcome()
		// Five bytes encode to eight characters, so a media cap one below that must fail.
		readIOSAndroidDataEntryByJs(zip, "ios-android.z", media.path, 1e5, 1e5, encoded.length - 1, overMedia.success, overMedia.fail)
		assertEquals("fail", overMedia.await().name)
	}

	@Test
	fun extractsEntriesCheckingSizeAndHash() {
		val bytes = "payload".toByteArray()
		val zip = zip("data/payload.json" to bytes, "other.txt" to "x".toByteArray())
		val target = File(root, "out")
		val expected = ZipExpectedEntryJSONObject().apply { path = "data/payload.json"; byteSize = bytes.size; sha256 = sha256(bytes) }
		val extracted = Outcome()
		extractZipEntriesByJs(zip, target.path, _uA(expected), limits(), extracted.success, extracted.fail)
		assertEquals("success", extracted.await().name)
		assertTrue(bytes.contentEquals(File(target, "data/payload.json").readBytes()))

		// The size matches but the hash belongs to other bytes, so extraction fails and deletes
		// the file it wrote.
		val wrongHash = ZipExpectedEntryJSONObject().apply { path = "other.txt"; byteSize = 1; sha256 = sha256(bytes) }
		val refused = Outcome()
		extractZipEntriesByJs(zip, target.path, _uA(wrongHash), limits(), refused.success, refused.fail)
		assertEquals("fail", refused.await().name)
		assertFalse(File(target, "other.txt").exists())

		val hashed = Outcome()
		// Reports size and hash without any expectation; other.txt holds one byte.
		extractAndHashZipEntriesByJs(zip, File(root, "hashed").path, _uA("other.txt"), limits(), hashed.success, hashed.fail)
		@Suppress("UNCHECKED_CAST")
		val entry = (hashed.await().value as UTSArray<ZipExtractedEntry>).single()
		assertEquals(sha256("x".toByteArray()), entry.sha256)
		assertEquals(1, entry.byteSize.toInt())
	}

	@Test
	fun hashesFilesAndEntriesAndDecodesBase64() {
		val bytes = "hash me".toByteArray()
		val file = File(root, "h.bin").apply { writeBytes(bytes) }
		val fileHash = Outcome()
		sha256FileByJs(file.path, fileHash.success, fileHash.fail)
		assertEquals(sha256(bytes), fileHash.await().value)
		val entryHash = Outcome()
		sha256ZipEntryByJs(zip("h.bin" to bytes), "h.bin", 100, entryHash.success, entryHash.fail)
		assertEquals(sha256(bytes), entryHash.await().value)

		val decoded = Outcome()
		// hash me is 7 bytes. Its base64 has 12 characters with two padding signs, giving an
		// estimate of 7, so a cap of 6 fails.
		decodeBase64ToFileByJs(Base64.getEncoder().encodeToString(bytes), File(root, "d.bin").path, bytes.size, decoded.success, decoded.fail)
		assertEquals("success", decoded.await().name)
		assertTrue(bytes.contentEquals(File(root, "d.bin").readBytes()))
		val tooLarge = Outcome()
		decodeBase64ToFileByJs(Base64.getEncoder().encodeToString(bytes), File(root, "e.bin").path, bytes.size - 1, tooLarge.success, tooLarge.fail)
		assertEquals("fail", tooLarge.await().name)
	}

	@Test
	fun readsALegacyAndroidBackup() {
		val dbFile = File(root, "legacy.db")
		// Builds a small real SQLite file with one row, to pack as the legacy database entry.
		SQLiteDatabase.openOrCreateDatabase(dbFile, null).use { db ->
			db.execSQL("CREATE TABLE performance (id INTEGER, name TEXT, price REAL)")
			db.execSQL("INSERT INTO performance VALUES (1, 'Live', 280.5)")
		}
		val zip = zip("database/recordlive.db" to dbFile.readBytes(), "covers/1.jpg" to byteArrayOf(9, 9))
		val read = Outcome()
		readLegacyBackupSqliteByJs(zip, "database/recordlive.db", File(root, "restored.db").path, File(root, "covers").path, limits(), read.success, read.fail)
		val result = JSONObject(read.await().value as String)
		val row = result.getJSONObject("tables").getJSONArray("performance").getJSONObject(0)
		assertEquals("Live", row.getString("name"))
		assertEquals(280.5, row.getDouble("price"), 0.0)
		// The cover entry covers/1.jpg is extracted into the covers folder and listed by absolute
		// path.
		assertEquals(File(root, "covers/1.jpg").absolutePath, result.getJSONArray("covers").getString(0))
	}

	@Test
	fun decryptsCryptoJsPassphraseData() {
		val salt = byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8)
		val md5 = MessageDigest.getInstance("MD5")
		// Derives key and IV by hand in the same way: each digest chains the previous one with the
		// password and salt. d1 and d2 form the 32-byte key and d3 the IV.
		val d1 = md5.digest("secret".toByteArray() + salt)
		val d2 = md5.digest(d1 + "secret".toByteArray() + salt)
		val d3 = md5.digest(d2 + "secret".toByteArray() + salt)
		val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(d1 + d2, "AES"), IvParameterSpec(d3))
		// Prefixes Salted__ and the salt, as the decoder expects.
		val encrypted = Base64.getEncoder().encodeToString("Salted__".toByteArray() + salt + cipher.doFinal("[{\"name\":\"旧数据\"}]".toByteArray()))
		val decrypted = Outcome()
		decryptLegacyCryptoJsAesByJs(encrypted, "secret", decrypted.success, decrypted.fail)
		assertEquals("[{\"name\":\"旧数据\"}]", decrypted.await().value)
		val wrong = Outcome()
		// A wrong password must reach the fail callback.
		decryptLegacyCryptoJsAesByJs(encrypted, "guess", wrong.success, wrong.fail)
		assertEquals("fail", wrong.await().name)
	}

	@Test
	fun reportsFreeSpaceAndCleansStaleArtifacts() {
		val space = Outcome()
		availableBytesByJs(root.path, space.success, space.fail)
		// Only checks that some positive number of free bytes is reported.
		assertTrue((space.await().value as Number).toDouble() > 0)

		val media = File(root, "media").apply { mkdirs() }
		val work = File(root, "work").apply { mkdirs() }
		val kept = File(media, "kept.jpg").apply { writeText("k"); setLastModified(1_000) }
		val stale = File(media, "stale.jpg").apply { writeText("s"); setLastModified(1_000) }
		val fresh = File(media, "fresh.jpg").apply { writeText("f") }
		val oldWork = File(work, "old.zip").apply { writeText("w"); setLastModified(1_000) }
		val cleaned = Outcome()
		cleanupStaleBackupArtifactsByJs(media.path, work.path, _uA("file://" + kept.path), 1_000_000, cleaned.success, cleaned.fail)
		assertEquals("success", cleaned.await().name)
		// Old unreferenced media and old work files are gone; referenced or recent files remain.
		assertEquals(listOf(true, false, true, false), listOf(kept, stale, fresh, oldWork).map { it.exists() })
	}

	@Test
	fun readsAndDecryptsAnOrderAndWritesUniversalData() {
		val order = File(root, "order.liveexport").apply { writeText("{\"version\":2}") }
		val read = Outcome()
		readOrderDocumentByJs(Uri.fromFile(order).toString(), read.success, read.fail)
		assertEquals("{\"version\":2}", read.await().value)

		val salt = ByteArray(16) { it.toByte() }
		val nonce = ByteArray(12) { (it + 1).toByte() }
		// PBKDF2 with 600000 iterations gives a 256-bit key, used for AES-GCM with a 12-byte
		// nonce.
		val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
			.generateSecret(PBEKeySpec("<LIVE_EXPORT_PASSWORD>".toCharArray(), salt, 600_000, 256)).encoded
		val cipher = Cipher.getInstance("AES/GCM/NoPadding")
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
		// The associated data names version 2, and the same ciphertext must fail when
		// decryptOrderDataByJs is told version 1.
		cipher.updateAAD("liveexport-encrypted|2|AES-256-GCM|PBKDF2-HMAC-SHA256|600000".toByteArray())
		val sealed = cipher.doFinal("{\"orders\":[]}".toByteArray())
		val b64 = Base64.getEncoder()
		// Java appends the 16-byte GCM tag to the ciphertext, so it is split off to be passed
		// separately.
		val ciphertext = b64.encodeToString(sealed.copyOfRange(0, sealed.size - 16))
		val tag = b64.encodeToString(sealed.copyOfRange(sealed.size - 16, sealed.size))
		val decrypted = Outcome()
		decryptOrderDataByJs(2, b64.encodeToString(salt), b64.encodeToString(nonce), ciphertext, tag, decrypted.success, decrypted.fail)
		assertEquals("{\"orders\":[]}", decrypted.await().value)
		val tampered = Outcome()
		decryptOrderDataByJs(1, b64.encodeToString(salt), b64.encodeToString(nonce), ciphertext, tag, tampered.success, tampered.fail)
		assertEquals("fail", tampered.await().name)

		val folder = File(root, "universal")
		val written = Outcome()
		writeUniversalDataByJs("{\"orders\":[]}", "[]", folder.path, written.success, written.fail)
		assertEquals("success", written.await().name)
		assertEquals("{\"orders\":[]}", File(folder, "payload.json").readText())
		val malformed = Outcome()
		// Malformed payload JSON must reach the fail callback.
		writeUniversalDataByJs("{", "[]", folder.path, malformed.success, malformed.fail)
		assertEquals("fail", malformed.await().name)
	}
}
