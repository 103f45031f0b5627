package recordlive

import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import java.nio.file.Files
import java.security.Principal
import org.apache.catalina.realm.GenericPrincipal
import org.apache.catalina.realm.RealmBase
import org.apache.catalina.servlets.WebdavServlet
import org.apache.catalina.startup.Tomcat
import org.apache.catalina.authenticator.BasicAuthenticator
import org.apache.tomcat.util.descriptor.web.LoginConfig
import org.apache.tomcat.util.descriptor.web.SecurityCollection
import org.apache.tomcat.util.descriptor.web.SecurityConstraint
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.recordliveWebdav.deleteImageByJs
import uts.sdk.modules.recordliveWebdav.listImagesByJs
import uts.sdk.modules.recordliveWebdav.uploadImageByJs
import uts.sdk.modules.recordliveWebdav.validateAndPrepareByJs

/** Runs the WebDAV jobs against embedded Tomcat's WebdavServlet with basic authentication on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class WebDavTest {
	private lateinit var tomcat: Tomcat
	private lateinit var store: File
	private lateinit var work: File
	private var port = 0

	@Before
	fun startServer() {
		work = Files.createTempDirectory("webdav").toFile()
		store = File(work, "store").apply { mkdirs() }
		tomcat = Tomcat().apply {
			setBaseDir(File(work, "tomcat").path)
			setHostname("127.0.0.1")
			// Port 0 lets the OS pick a free port, and the actual port is read from localPort
			// after start.
			connector.port = 0
		}
		val context = tomcat.addContext("", store.path)
		Tomcat.addServlet(context, "webdav", WebdavServlet()).apply {
			// readonly false lets the module create folders and write files, and listings true
			// enables directory listings.
			addInitParameter("readonly", "false")
			addInitParameter("listings", "true")
		}
		context.addServletMappingDecoded("/*", "webdav")
		context.addSecurityRole("dav")
		// Every path requires the dav role, so any request without valid credentials is refused.
		context.addConstraint(SecurityConstraint().apply {
			addAuthRole("dav")
			addCollection(SecurityCollection().apply { addPattern("/*") })
		})
		context.loginConfig = LoginConfig().apply { authMethod = "BASIC"; realmName = "RecordLive" }
		context.pipeline.addValve(BasicAuthenticator())
		// Only user live with password s3cret authenticates, since getPassword returns null for
		// anyone else. Every principal gets the dav role, so the constraint then passes.
		context.realm = object : RealmBase() {
			override fun getPassword(username: String?) = if (username == "live") "s3cret" else null
			override fun getPrincipal(username: String?): Principal = GenericPrincipal(username, listOf("dav"))
		}
		tomcat.start()
		port = tomcat.connector.localPort
		startHost()
	}

	@After
	fun stopServer() {
		tomcat.stop()
		tomcat.destroy()
		work.deleteRecursively()
	}

	/**
	 * The password is spliced into the JSON unescaped, so test values must not contain quotes or
	 * backslashes.
	 */
	private fun config(password: String = "s3cret") =
		"""{"address":"http://127.0.0.1:$port/","account":"live","password":"$password"}"""

	private fun image(name: String, color: Int): String {
		val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
		return File(work, name).apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }.path
	}

	/**
	 * Uploads go under folder RecordLive and subfolder p1, and the stored file is expected at
	 * RecordLive/p1/<name>.
	 */
	private fun upload(path: String, name: String) = Outcome().also { uploadImageByJs(config(), "RecordLive", "p1", path, name, it.success, it.fail) }.await()

	private fun list(cache: File): JSONArray {
		val listed = Outcome()
		listImagesByJs(config(), "RecordLive", "p1", cache.path, listed.success, listed.fail)
		assertEquals("success", listed.await().name)
		return JSONArray(listed.value as String)
	}

	@Test
	fun validatesAndPreparesTheFolder() {
		val prepared = Outcome()
		validateAndPrepareByJs(config(), "RecordLive", prepared.success, prepared.fail)
		assertEquals("success", prepared.await().name)
		assertTrue(File(store, "RecordLive").isDirectory)
	}

	@Test
	fun uploadsListsDownloadsAndDeletesImages() {
		assertEquals("success", upload(image("b.png", Color.BLUE), "b.jpg").name)
		assertEquals("success", upload(image("a.png", Color.RED), "a.jpg").name)
		// PNG sources are expected to be stored as JPEG, which the FF D8 start bytes show.
		val stored = File(store, "RecordLive/p1/a.jpg").readBytes()
		assertEquals(0xFF.toByte() to 0xD8.toByte(), stored[0] to stored[1])

		val cache = File(work, "cache")
		val images = list(cache)
		// b was uploaded first but a is listed first, so the listing is expected in name order.
		assertEquals(listOf("a.jpg", "b.jpg"), (0 until images.length()).map { images.getJSONObject(it).getString("name") })
		assertEquals("/RecordLive/p1/a.jpg", images.getJSONObject(0).getString("remotePath"))
		val local = (0..1).map { File(images.getJSONObject(it).getString("localPath")) }
		// Each listed image gets its own file in the cache folder. The first one's bytes must
		// equal the stored upload.
		assertNotEquals(local[0].name, local[1].name)
		assertTrue(stored.contentEquals(local[0].readBytes()))

		val deleted = Outcome()
		deleteImageByJs(config(), "/RecordLive/p1/a.jpg", deleted.success, deleted.fail)
		assertEquals("success", deleted.await().name)
		// After a.jpg is deleted, a fresh listing holds one entry.
		assertEquals(1, list(cache).length())
	}

	@Test
	fun wrongPasswordFailsWithTheAuthenticationMessage() {
		val refused = Outcome()
		validateAndPrepareByJs(config("guess"), "RecordLive", refused.success, refused.fail)
		assertEquals("fail", refused.await().name)
		// The fail message is expected to begin with a fixed prefix.
		assertTrue((refused.value as String).startsWith("\u8d26\u53f7\u6216\u5e94\u7528\u5bc6\u7801\u65e0\u6548"))
	}
}
