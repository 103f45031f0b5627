/*
 * Classifies diagnostic log lines as incidents and filters an export down to them. filterExport
 * reads the event name from each JSON line and asks isIncident, which checks previous-exit lines
 * for an abnormal exit reason through isAbnormalExit. The seen set supplied by the caller drops
 * lines already exported, including across calls.
 */
package uts.sdk.modules.recordliveDiagnostics

import android.app.ApplicationExitInfo

object DiagnosticLogPolicy {
	internal val eventPattern = Regex("\"event\"\\s*:\\s*\"([a-z.-]+)\"")
	private val reasonPattern = Regex("\\breason=(\\d+)\\b")

	fun isAbnormalExit(reason: Int): Boolean = reason in setOf(
		ApplicationExitInfo.REASON_SIGNALED, ApplicationExitInfo.REASON_LOW_MEMORY, ApplicationExitInfo.REASON_CRASH,
		ApplicationExitInfo.REASON_CRASH_NATIVE, ApplicationExitInfo.REASON_ANR,
		ApplicationExitInfo.REASON_INITIALIZATION_FAILURE, ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
	)

	fun isIncident(event: String, detail: String = ""): Boolean = when (event) {
		"system.anr-frames", "native.uncaught", "js.error.app", "js.error.vue",
		"js.error.promise", "logger.dropped", "operation.fail",
		"operation.waiting", "watchdog.stall-suspected" -> true
		"system.previous-exit" -> reasonPattern.find(detail)?.groupValues?.get(1)?.toIntOrNull()
			?.let(::isAbnormalExit) == true
		else -> false
	}

	fun filterExport(lines: Sequence<String>, seen: MutableSet<String>): Sequence<String> = sequence {
		var extra = false
		for (line in lines) {
			if (line.startsWith("{")) {
				val event = eventPattern.find(line)?.groupValues?.get(1)
				// 只导出去重后的异常事件行，以及紧随其后的线程栈行。
				extra = event != null && isIncident(event, line) && seen.add(line)
				if (extra) yield(line)
			} else if (extra && (
					line.startsWith("thread ") || line.startsWith("type=") ||
					line.startsWith("  at ") || line == "thread-stacks-unavailable"
				)) {
				yield(line)
			}
		}
	}
}
