/*
 * Appends text to a bounded log per stream, kept as a current file .0 and two archives, .1 and .2.
 * Text longer than limit is cut to limit bytes. When an append would push the current file past
 * limit, each file shifts down one slot and the old .2 is dropped.
 */
package uts.sdk.modules.recordliveDiagnostics

import java.io.File
import java.io.FileOutputStream

// 当前文件 + 最近归档 + 更早归档，形成有界取证窗口。
class DiagnosticFiles(private val root: File) {
	fun append(stream: String, limit: Int, text: String) {
		require(stream == "events" || stream == "incidents")
		check(root.isDirectory || root.mkdirs())
		val current = File(root, "$stream.0.txt")
		val bytes = text.toByteArray(Charsets.UTF_8)
		val payload = if (bytes.size > limit) bytes.copyOf(limit) else bytes
		// 超出上限前先轮转归档，磁盘占用始终有界。
		if (current.length() + payload.size > limit) {
			val old = File(root, "$stream.2.txt")
			if (old.exists()) check(old.delete())
			File(root, "$stream.1.txt").takeIf(File::exists)?.let { check(it.renameTo(old)) }
			if (current.exists()) check(current.renameTo(File(root, "$stream.1.txt")))
		}
		FileOutputStream(current, true).use { output -> output.write(payload) }
	}
}
