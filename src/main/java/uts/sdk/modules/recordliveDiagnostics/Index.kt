/*
 * Exposes diagnostics calls to JavaScript; initialize, event recording, foreground state and
 * heartbeat pass straight to RecordLiveDiagnostics. exportLog opens the Android save-file picker
 * and registers an activity-result listener keyed to EXPORT_REQUEST_CODE. When the user picks a
 * target, the log is written on a background thread and the outcome is posted back to the main
 * thread. The module-level exporting flag allows one export at a time and is cleared on every
 * success, cancel or failure path. The ByJs wrappers turn UTSCallback objects into plain Kotlin
 * functions.
 */
package uts.sdk.modules.recordliveDiagnostics

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import io.dcloud.uts.Date
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.toString

val EXPORT_REQUEST_CODE: Int = 24639

/**
 * Set when an export starts; while it is true, another exportLog call fails at once.
 */
var exporting = false

val mainHandler = Handler(Looper.getMainLooper())

val initialize = fun() {
	RecordLiveDiagnostics.initialize(UTSAndroid.appContext!!, UTSAndroid.uniActivity)
}

val recordEvent = fun(event: String, detail: String) {
	RecordLiveDiagnostics.recordEvent(event, detail)
}

val setForeground = fun(foreground: Boolean) {
	RecordLiveDiagnostics.setForeground(foreground)
}

val heartbeat = fun() {
	RecordLiveDiagnostics.heartbeat()
}

val exportLog = fun(success: () -> Unit, cancel: () -> Unit, fail: (message: String) -> Unit) {
	val activity = UTSAndroid.uniActivity
	if (activity == null || exporting) {
		fail("诊断日志暂时无法导出")
		return
	}
	exporting = true

	// Declared lateinit so the lambda can pass itself to offAppActivityResult.
	lateinit var callback: (Int, Int, Intent?) -> Unit
	callback = { requestCode, resultCode, data ->
		if (requestCode == EXPORT_REQUEST_CODE) {
			// Unregisters on the first matching result; results with other request codes are
			// ignored and leave the listener in place.
			UTSAndroid.offAppActivityResult(callback)
			val uri = data?.data
			if (resultCode == Activity.RESULT_OK && uri != null) {
				val target = uri.toString()
				// The write runs off the main thread, and its outcome is posted through
				// mainHandler, so the flag reset and callbacks run on the main thread.
				Thread {
					try {
						RecordLiveDiagnostics.exportToUri(UTSAndroid.appContext!!, target)
						mainHandler.post {
							exporting = false
							success()
						}
					} catch (error: Throwable) {
						mainHandler.post {
							exporting = false
							fail("诊断日志保存失败")
						}
					}
				}.start()
			} else {
				// A non-OK result or a missing URI counts as a cancellation, not a failure.
				exporting = false
				cancel()
			}
		}
	}

	// Registered before the picker starts so the result cannot arrive before a listener exists.
	UTSAndroid.onAppActivityResult(callback)
	try {
		val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
			addCategory(Intent.CATEGORY_OPENABLE)
			type = "text/plain"
			putExtra(Intent.EXTRA_TITLE, "RecordLive-diagnostics-" + Date.now().toString(10) + ".txt")
			putExtra(Intent.EXTRA_LOCAL_ONLY, true)
		}
		activity.startActivityForResult(intent, EXPORT_REQUEST_CODE)
	} catch (error: Throwable) {
		// If the picker cannot start, the listener and flag are undone so later exports are not
		// blocked.
		UTSAndroid.offAppActivityResult(callback)
		exporting = false
		fail("无法打开 Android 文件保存器")
	}
}

fun initializeByJs() {
	initialize()
}

fun recordEventByJs(event: String, detail: String) {
	recordEvent(event, detail)
}

fun setForegroundByJs(foreground: Boolean) {
	setForeground(foreground)
}

fun heartbeatByJs() {
	heartbeat()
}

// Each callback keeps its native function in fnJS so later calls reuse it
@Suppress("UNCHECKED_CAST")
fun exportLogByJs(success: UTSCallback, cancel: UTSCallback, fail: UTSCallback) {
	exportLog(
		(success.fnJS ?: run {
			success.fnJS = fun() { success.invoke() }
			success.fnJS
		}) as () -> Unit,
		(cancel.fnJS ?: run {
			cancel.fnJS = fun() { cancel.invoke() }
			cancel.fnJS
		}) as () -> Unit,
		(fail.fnJS ?: run {
			fail.fnJS = fun(message: String) { fail.invoke(message) }
			fail.fnJS
		}) as (message: String) -> Unit
	)
}
