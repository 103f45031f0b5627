/*
 * Exercises the diagnostics module from start to export. setUp seeds one ANR exit record carrying
 * a thread dump in the shadow ActivityManager and then initialises the module. The tests find that
 * record as incident lines under filesDir/diagnostics, next to recorded events, an uncaught
 * worker-thread exception and a watchdog stall. Export runs through the document picker: the test
 * answers the CREATE_DOCUMENT intent it started, then checks which entries the exported text
 * keeps.
 */
package recordlive

import android.app.Activity
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import io.dcloud.uts.HostActivity
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowSystemClock
import uts.sdk.modules.recordliveDiagnostics.RecordLiveDiagnostics
import uts.sdk.modules.recordliveDiagnostics.exportLogByJs
import uts.sdk.modules.recordliveDiagnostics.heartbeatByJs
import uts.sdk.modules.recordliveDiagnostics.initializeByJs
import uts.sdk.modules.recordliveDiagnostics.recordEventByJs
import uts.sdk.modules.recordliveDiagnostics.setForegroundByJs

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
	private lateinit var activity: HostActivity

	@Before
	fun setUp() {
		activity = startHost()
		// Only the "main" thread's frames are expected in the incident. The test asserts "thread
		// main" and its two "  at" lines, while the lock line and the Signal Catcher thread are
		// dropped.
		val trace = "----- pid 4242 -----\n\n\"main\" prio=5 tid=1 Blocked\n  | group=\"main\"\n" +
			"  at recordlive.Store.load(Store.kt:42)\n  - waiting to lock <0x0a1b>\n  at android.os.Looper.loop(Looper.java:288)\n" +
			"\n\"Signal Catcher\" daemon prio=10 tid=2 Runnable\n  at other.Thread.run(Thread.java:1)\n"
		shadowOf(activity.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
			ApplicationExitInfoBuilder.newBuilder().setReason(ApplicationExitInfo.REASON_ANR).setTimestamp(1_700_000_000_000)
				.setTraceInputStream(trace.byteInputStream()).build()
		)
		initializeByJs()
	}

	/** Waits on the worker's own clock, without running the main looper (whose beat would end a stall). */
	private fun waitForFile(name: String, text: String) {
		// Waits at most 20 s of real time, polling every 50 ms. The check fails the test and names
		// the awaited text once the deadline passes.
		val end = System.currentTimeMillis() + 20_000
		while (File(activity.filesDir, "diagnostics/$name").let { !it.exists() || !it.readText().contains(text) }) {
			check(System.currentTimeMillis() < end) { "$text never reached $name" }
			Thread.sleep(50)
		}
	}

	private fun export(): Outcome {
		val outcome = Outcome()
		exportLogByJs(outcome.success, outcome.cancel, outcome.fail)
		return outcome
	}

	@Test
	fun exportKeepsIncidentsWithTheirStacksAndDropsPlainEvents() {
		val frames = listOf("thread main", "  at recordlive.Store.load(Store.kt:42)", "  at android.os.Looper.loop(Looper.java:288)")
		val incidents = File(activity.filesDir, "diagnostics/incidents.0.txt").readLines()
		val anr = incidents.indexOfFirst { it.contains("\"system.anr-frames\"") }
		// The three frame lines must follow the anr-frames marker line directly.
		assertEquals(frames, incidents.subList(anr + 1, anr + 4))
		// A later launch over the same files and exit history: the module re-points as a new process would.
		RecordLiveDiagnostics.initialize(object : ContextWrapper(activity) { override fun getFilesDir() = activity.cacheDir }, null)
		initializeByJs()
		recordEventByJs("operation.fail", "step=restore")
		recordEventByJs("page.show", "page=home")
		// join() returns only after the thread has died, so its uncaught exception has been
		// handled before the stall sequence begins.
		Thread { throw IllegalStateException("boom") }.apply { start(); join() }
		setForegroundByJs(true)
		heartbeatByJs()
		// A heartbeat followed by 9 s on the shadow clock is what should make the watchdog report
		// a suspected stall. The next heartbeat plus an idle main looper should then log recovery.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(9))
		waitForFile("incidents.0.txt", "watchdog.stall-suspected")
		heartbeatByJs()
		shadowOf(android.os.Looper.getMainLooper()).idle()
		waitForFile("events.0.txt", "watchdog.recovered")

		val target = File(activity.filesDir, "exported.txt")
		val outcome = export()
		val request = shadowOf(activity).nextStartedActivityForResult.intent
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
		assertEquals("success", outcome.await().name)

		val lines = target.readLines()
		// Each kept incident appears exactly once, while page.show and watchdog.recovered are
		// plain events the export leaves out.
		assertEquals(1, lines.count { it.contains("\"operation.fail\"") })
		assertEquals(1, lines.count { it.contains("\"system.previous-exit\"") })
		assertEquals(1, lines.count { it.contains("\"system.anr-frames\"") })
		assertEquals(1, lines.count { it == frames[1] })
		assertTrue(lines.any { it.contains("\"native.uncaught\"") })
		assertTrue(lines.contains("type=java.lang.IllegalStateException"))
		val stall = lines.indexOfFirst { it.contains("\"watchdog.stall-suspected\"") }
		assertTrue(lines[stall + 1].startsWith("thread "))
		assertTrue(lines[stall + 2].startsWith("  at "))
		assertFalse(lines.any { it.contains("page.show") || it.contains("watchdog.recovered") })
	}

	@Test
	fun secondExportFailsAndCancelledPickerCancels() {
		val first = export()
		val request = shadowOf(activity).nextStartedActivityForResult.intent
		// A second export while the first picker is still open is expected to fail at once. Its
		// name is checked without await.
		val second = export()
		assertEquals("fail", second.name)
		shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
		assertEquals("cancel", first.await().name)
	}
}
