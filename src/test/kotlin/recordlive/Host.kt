package recordlive

import android.os.Looper
import io.dcloud.uts.HostActivity
import io.dcloud.uts.UTSCallback
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

fun startHost(): HostActivity = Robolectric.buildActivity(HostActivity::class.java).setup().get()

/** Runs the main looper until done() holds; worker threads post their results there. */
fun awaitMain(timeoutMs: Long = 30_000, done: () -> Boolean) {
	val end = System.currentTimeMillis() + timeoutMs
	while (true) {
		shadowOf(Looper.getMainLooper()).idle()
		if (done()) return
		check(System.currentTimeMillis() < end) { "timed out" }
		Thread.sleep(5)
	}
}

/** The script side of one call: exactly one of its callbacks may fire, on the main thread. */
class Outcome {
	var name: String? = null
	var args: List<Any?> = emptyList()

	private fun callback(label: String) = UTSCallback { values ->
		check(name == null) { "second outcome $label after $name" }
		check(Looper.myLooper() == Looper.getMainLooper()) { "callback off the main thread" }
		name = label
		args = values.toList()
		null
	}

	val success get() = callback("success")
	val fail get() = callback("fail")
	val cancel get() = callback("cancel")

	fun await(): Outcome = apply { awaitMain { name != null } }

	val value: Any? get() = args.firstOrNull()
}
