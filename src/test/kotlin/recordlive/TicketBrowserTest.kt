/*
 * Drives the ticket browser bridge through commandByJs actions on one id: open for a host, load a
 * URL on it, evaluate a script, then close. TicketBrowserBridge's private sessions map and each
 * session's view field are read by reflection. That lets the test inspect the shadow WebView and
 * fire its evaluation callback by hand.
 */
package recordlive

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.recordliveTicketBrowser.TicketBrowserBridge
import uts.sdk.modules.recordliveTicketBrowser.closeByJs
import uts.sdk.modules.recordliveTicketBrowser.commandByJs

/** Android's WebView shadow stands in for the renderer: it records loads and hands back the script callback. */
@RunWith(RobolectricTestRunner::class)
class TicketBrowserTest {
	@Before
	fun setUp() {
		startHost()
	}

	private fun command(id: String, options: String) = Outcome().also { commandByJs(id, options, it.success, it.fail) }.await()

	private fun view(id: String): WebView {
		// This lookup breaks if the private field names sessions or view change.
		val sessions = TicketBrowserBridge::class.java.getDeclaredField("sessions").apply { isAccessible = true }.get(TicketBrowserBridge) as Map<*, *>
		val session = sessions[id]!!
		return session.javaClass.getDeclaredField("view").apply { isAccessible = true }.get(session) as WebView
	}

	@Test
	fun opensLoadsEvaluatesAndCloses() {
		assertEquals("null", command("t1", """{"action":"open","host":"www.urbtix.hk"}""").value)
		assertEquals("null", command("t1", """{"action":"load","url":"https://www.urbtix.hk/event/42"}""").value)
		assertEquals("https://www.urbtix.hk/event/42", shadowOf(view("t1")).lastLoadedUrl)
		val evaluated = Outcome()
		commandByJs("t1", """{"action":"evaluate","script":"document.title"}""", evaluated.success, evaluated.fail)
		// The script reaches the view asynchronously, so the looper runs until the shadow records
		// it. Only then does the callback exist to be answered.
		awaitMain { shadowOf(view("t1")).lastEvaluatedJavascript == "document.title" }
		shadowOf(view("t1")).lastEvaluatedJavascriptCallback.onReceiveValue("\"城市售票网\"")
		assertEquals("\"城市售票网\"", evaluated.await().value)
		closeByJs("t1")
		assertEquals("fail", command("t1", """{"action":"load","url":"https://www.urbtix.hk/"}""").name)
	}

	@Test
	fun unlistedHostsForeignUrlsAndReusedIdsFail() {
		assertEquals("fail", command("t2", """{"action":"open","host":"example.com"}""").name)
		command("t3", """{"action":"open","host":"www.popticket.hk"}""")
		// A URL on a different host than the session was opened for fails, and so does opening an
		// id that is already live.
		assertEquals("fail", command("t3", """{"action":"load","url":"https://www.urbtix.hk/"}""").name)
		assertEquals("fail", command("t3", """{"action":"open","host":"www.popticket.hk"}""").name)
		closeByJs("t3")
	}
}
