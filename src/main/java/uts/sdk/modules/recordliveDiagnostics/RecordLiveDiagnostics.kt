/*
 * Keeps a local diagnostic log for the process. Each record is a JSON line, optionally followed by
 * stack lines, appended to the events stream and, when DiagnosticLogPolicy treats it as an
 * incident, to the incidents stream as well. initialize must run first; until it sets files,
 * record drops everything. initialize records the process start and, on API 30 and up, earlier
 * process exits. It then keeps a main-thread beat every second, while a daemon thread asks
 * DiagnosticWatchdog for a sample each second and logs stalls and recoveries. heartbeat and
 * setForeground feed the watchdog from outside.
 */
package uts.sdk.modules.recordliveDiagnostics

import android.app.Activity
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import org.json.JSONObject

object RecordLiveDiagnostics {
	private const val FILE_LIMIT = 256 * 1024
	private const val CHECK_INTERVAL_MS = 1_000L
	/**
	 * Export reads these streams in list order, so incidents come before events.
	 */
	private val streams = listOf("incidents", "events")
	private val watchdog = DiagnosticWatchdog()
	private val main = Handler(Looper.getMainLooper())
	private var root: File? = null
	private var files: DiagnosticFiles? = null

	/**
	 * Reposts itself every CHECK_INTERVAL_MS, so the main thread keeps reporting beats only while
	 * its looper runs messages; a blocked main thread stops them.
	 */
	private val mainBeat = object : Runnable {
		override fun run() {
			watchdog.mainBeat(SystemClock.uptimeMillis())
			main.postDelayed(this, CHECK_INTERVAL_MS)
		}
	}

	@Synchronized
	fun initialize(context: Context, activity: Activity?) {
		val directory = File(context.filesDir, "diagnostics")
		// A repeat call with the same folder does nothing. A different folder swaps the files and
		// repeats the exit scan.
		if (directory == root) return
		val firstStart = root == null
		root = directory
		files = DiagnosticFiles(directory)
		recordEvent("process.start", "sdk=${Build.VERSION.SDK_INT} foreground=${activity != null}")
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			val manager = context.getSystemService(ActivityManager::class.java)
			// Each previous exit is recorded once: later launches skip exits up to the newest one recorded.
			val marker = File(directory, "previous-exit.txt")
			// Long.MIN_VALUE is used when the marker is missing or unreadable, so every returned
			// exit counts as new.
			val recorded = marker.takeIf(File::isFile)?.readText()?.trim()?.toLongOrNull() ?: Long.MIN_VALUE
			// Asks for up to five exits for this package across all process ids.
			val exits = manager?.getHistoricalProcessExitReasons(context.packageName, 0, 5).orEmpty()
				.filter { it.timestamp > recorded }
			exits.forEach { exit ->
				recordEvent("system.previous-exit", "reason=${exit.reason} status=${exit.status} at=${exit.timestamp}")
				if (exit.reason == ApplicationExitInfo.REASON_ANR) {
					record("system.anr-frames", "at=${exit.timestamp}", anrFrames(exit))
				}
			}
			exits.maxOfOrNull { it.timestamp }?.let { marker.writeText(it.toString()) }
		}
		watchdog.mainBeat(SystemClock.uptimeMillis())
		// Removing the callback first keeps a single beat chain when initialize runs again.
		main.removeCallbacks(mainBeat)
		main.postDelayed(mainBeat, CHECK_INTERVAL_MS)
		// The crash handler and the watchdog thread are installed once per process, on the first
		// initialize.
		if (!firstStart) return
		val previous = Thread.getDefaultUncaughtExceptionHandler()
		Thread.setDefaultUncaughtExceptionHandler { thread, error ->
			runCatching {
				record("native.uncaught", "type=${error.javaClass.name}", stackLines(thread, error.stackTrace, error.javaClass.name))
			}
			previous?.uncaughtException(thread, error)
		}
		Thread {
			while (true) {
				Thread.sleep(CHECK_INTERVAL_MS)
				// No sample means nothing to report this round.
				val sample = watchdog.sample(SystemClock.uptimeMillis()) ?: continue
				val detail = "mainGapMs=${sample.mainGapMs} jsGapMs=${sample.jsGapMs}"
				if (sample.recovered) {
					recordEvent("watchdog.recovered", detail)
				} else {
					val thread = Looper.getMainLooper().thread
					record("watchdog.stall-suspected", detail, stackLines(thread, thread.stackTrace, null))
				}
			}
		}.apply { isDaemon = true; name = "RecordLiveDiagnostics" }.start()
	}

	fun recordEvent(event: String, detail: String) {
		record(event, detail, emptyList())
	}

	fun setForeground(foreground: Boolean) {
		watchdog.visibility(foreground, SystemClock.uptimeMillis())
	}

	fun heartbeat() {
		watchdog.jsBeat(SystemClock.uptimeMillis())
	}

	/** Writes the exported incidents of both streams, oldest file first, deduplicated with one set. */
	@Synchronized
	fun exportToUri(context: Context, uri: String) {
		// Fails before opening the target if initialize never ran.
		val directory = root ?: throw IllegalStateException("diagnostics not initialized")
		val seen = mutableSetOf<String>()
		val output = context.contentResolver.openOutputStream(Uri.parse(uri), "wt") ?: error("export target unavailable")
		output.bufferedWriter(Charsets.UTF_8).use { writer ->
			for (stream in streams) {
				for (index in 2 downTo 0) {
					val file = File(directory, "$stream.$index.txt")
					if (!file.isFile) continue
					file.useLines(Charsets.UTF_8) { lines ->
						DiagnosticLogPolicy.filterExport(lines, seen).forEach { writer.write(it); writer.write("\n") }
					}
				}
			}
		}
	}

	@Synchronized
	private fun record(event: String, detail: String, stack: List<String>) {
		// Records made before initialize are dropped without error.
		val target = files ?: return
		val line = JSONObject()
			.put("event", event)
			.put("at", System.currentTimeMillis())
			.put("detail", detail)
			.toString()
		// A record is its JSON line followed by any stack lines, with a closing newline, appended
		// as one block.
		val text = (listOf(line) + stack).joinToString("\n", postfix = "\n")
		target.append("events", FILE_LIMIT, text)
		if (DiagnosticLogPolicy.isIncident(event, detail)) target.append("incidents", FILE_LIMIT, text)
	}

	/** The main thread's frames in an ANR trace: the `"main"` block, up to the blank line after it. */
	private fun anrFrames(exit: ApplicationExitInfo): List<String> {
		// Any failure while reading the trace yields no frames, and the placeholder line is
		// recorded instead.
		val frames = runCatching {
			exit.traceInputStream?.bufferedReader(Charsets.UTF_8)?.useLines { lines ->
				lines.dropWhile { !it.startsWith("\"main\"") }.drop(1).takeWhile(String::isNotBlank)
					.map(String::trim).filter { it.startsWith("at ") }.map { "  $it" }.toList()
			}
		}.getOrNull().orEmpty()
		return if (frames.isEmpty()) listOf("thread-stacks-unavailable") else listOf("thread main") + frames
	}

	private fun stackLines(thread: Thread, frames: Array<StackTraceElement>, type: String?): List<String> {
		val lines = mutableListOf("thread ${thread.name}")
		if (type != null) lines += "type=$type"
		// With no frames only the placeholder is returned, without the thread name or type.
		if (frames.isEmpty()) return listOf("thread-stacks-unavailable")
		frames.forEach { lines += "  at $it" }
		return lines
	}
}
