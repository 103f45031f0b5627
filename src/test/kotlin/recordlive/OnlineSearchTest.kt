/*
 * Runs the online search module against OnlineSearchServer. The server is started with a keystore
 * named by the stub.keystore system property, a JSON catalogue resource and a temp folder holding
 * one generated image. Each test calls requestByJs with an id and a JSON options string and waits
 * for success or fail. Image answers name files under cacheDir/online-search, which
 * removeImageByJs deletes.
 */
package recordlive

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import recordlive.hosts.OnlineSearchServer
import uts.sdk.modules.recordliveOnlineSearch.cancelByJs
import uts.sdk.modules.recordliveOnlineSearch.removeImageByJs
import uts.sdk.modules.recordliveOnlineSearch.requestByJs

@RunWith(RobolectricTestRunner::class)
class OnlineSearchTest {
	private lateinit var server: OnlineSearchServer
	private val context: Context get() = RuntimeEnvironment.getApplication()

	@Before
	fun startServer() {
		val images = Files.createTempDirectory("images").toFile()
		// The source is 3000 pixels wide, so the widths of 2048 and 480 expected below show the
		// long side being scaled down in both modes.
		val poster = Bitmap.createBitmap(3000, 1500, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(20, 120, 220)) }
		File(images, "poster.png").outputStream().use { poster.compress(Bitmap.CompressFormat.PNG, 100, it) }
		val catalogue = File(javaClass.getResource("/online-search/catalogue.json")!!.toURI())
		server = OnlineSearchServer(File(System.getProperty("stub.keystore")), "changeit", catalogue, images).start()
		startHost()
	}

	@After
	fun stopServer() = server.stop()

	private fun request(id: String, options: String) = Outcome().also { requestByJs(id, options, it.success, it.fail) }

	@Test
	fun searchReturnsTheCatalogueItemsThatMatch() {
		val body = JSONObject().put("keyword", "周杰伦").toString()
		val search = request("s1", JSONObject().put("url", "https://www.motianlun.cn/api/search").put("body", body).toString()).await()
		assertEquals("success", search.name)
		val items = JSONObject(search.value as String).getJSONArray("items")
		// Only items mtl-1 and mtl-3 are expected for this keyword, in this order.
		assertEquals(listOf("mtl-1", "mtl-3"), (0 until items.length()).map { items.getJSONObject(it).getString("id") })
	}

	@Test
	fun imagesComeBackShrunkAsJpegAndCanBeRemoved() {
		for ((thumbnail, longSide) in listOf(false to 2048, true to 480)) {
			val options = JSONObject().put("url", "https://img2.tking.cn/poster.png").put("image", true).put("thumbnail", thumbnail)
			val image = request("i-$thumbnail", options.toString()).await()
			val result = JSONObject(image.value as String)
			val path = result.getString("sourcePath")
			val file = File(path.removePrefix("file://"))
			// The file must sit directly in cacheDir/online-search. Canonical paths keep symlinks
			// and relative parts from affecting the comparison.
			assertEquals(File(context.cacheDir, "online-search").canonicalFile, file.parentFile!!.canonicalFile)
			val bytes = file.readBytes()
			// FF D8 opens every JPEG stream, which shows the PNG source was re-encoded.
			assertEquals(0xFF.toByte() to 0xD8.toByte(), bytes[0] to bytes[1])
			assertEquals(longSide, BitmapFactory.decodeFile(file.path).width)
			removeImageByJs(path)
			assertFalse(file.exists())
		}
		val outside = File(context.filesDir, "keep.jpg").apply { writeText("x") }
		// A file outside that folder must survive removeImageByJs.
		removeImageByJs("file://" + outside.path)
		assertTrue(outside.exists())
	}

	@Test
	fun unlistedHostsPlainHttpAndCancelledRequestsGetNoAnswer() {
		for (url in listOf("https://example.com/poster.png", "http://img1.tking.cn/poster.png")) {
			assertEquals("fail", request(url, JSONObject().put("url", url).put("image", true).toString()).await().name)
		}
		val cancelled = request("c1", JSONObject().put("url", "https://img1.tking.cn/poster.png").put("image", true).toString())
		// After cancelling, the test sleeps 1.5 s and drains the main looper once. No callback may
		// have fired by then.
		cancelByJs("c1")
		Thread.sleep(1500)
		awaitMain { true }
		assertNull(cancelled.name)
	}
}
