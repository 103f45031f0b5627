/*
 * Detects stalls when the main-thread or JS heartbeat is older than thresholdMs while the app is
 * visible. Callers feed timestamps through mainBeat and jsBeat, and visibility resets both
 * baselines. sample reports only transitions: one Sample when a stall starts and one with
 * recovered true when it ends.
 */
package uts.sdk.modules.recordliveDiagnostics

class DiagnosticWatchdog(private val thresholdMs: Long = 8_000) {
	data class Sample(
		val mainGapMs: Long, val jsGapMs: Long, val stalled: Boolean, val recovered: Boolean,
	)

	private var mainAt = 0L
	private var jsAt = 0L
	private var reported = false
	private var visible = false

	@Synchronized
	fun visibility(value: Boolean, now: Long) {
		visible = value
		// 切回前台后重新建立基线，避免后台静止时间被误判为主线程停顿。
		mainAt = now
		jsAt = now
		reported = false
	}

	@Synchronized
	fun jsBeat(now: Long) { jsAt = now }

	@Synchronized
	fun mainBeat(now: Long) { mainAt = now }

	@Synchronized
	fun health(now: Long): Sample? {
		if (!visible) return null
		val main = (now - mainAt).coerceAtLeast(0L)
		val js = (now - jsAt).coerceAtLeast(0L)
		val stalled = main >= thresholdMs || js >= thresholdMs
		return Sample(main, js, stalled, recovered = false)
	}

	@Synchronized
	fun sample(now: Long): Sample? {
		val current = health(now) ?: return null
		// An unchanged state returns null, so a long stall is reported once.
		if (current.stalled == reported) return null
		val recovered = reported && !current.stalled
		reported = current.stalled
		return current.copy(recovered = recovered)
	}
}
