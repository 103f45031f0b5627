/*
 * Passes JavaScript online-search requests, cancellations by id and image removals to
 * OnlineSearchBridge, supplying the app context. Without a context, request reports through fail,
 * and removeImage does nothing.
 */
package uts.sdk.modules.recordliveOnlineSearch

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

val request = fun(id: String, options: String, success: (value: String) -> Unit, fail: (message: String) -> Unit) {
	val context = UTSAndroid.appContext
	// A missing context is reported through fail instead of throwing, and the bridge is not
	// called.
	if (context == null) {
		fail("Android 环境不可用")
		return
	}
	OnlineSearchBridge.request(
		context,
		id,
		options,
		success,
		fail
	)
}

val cancel = fun(id: String) {
	OnlineSearchBridge.cancel(id)
}

val removeImage = fun(path: String) {
	val context = UTSAndroid.appContext
	// With no context, the removal is skipped with no callback to report it.
	if (context != null) OnlineSearchBridge.removeImage(context, path)
}

// Each callback keeps its native function in fnJS so later calls reuse it
@Suppress("UNCHECKED_CAST")
fun requestByJs(id: String, options: String, success: UTSCallback, fail: UTSCallback) {
	// Callbacks are wrapped the same way as in the diagnostics module.
	request(
		id,
		options,
		(success.fnJS ?: run {
			success.fnJS = fun(value: String) { success.invoke(value) }
			success.fnJS
		}) as (value: String) -> Unit,
		(fail.fnJS ?: run {
			fail.fnJS = fun(message: String) { fail.invoke(message) }
			fail.fnJS
		}) as (message: String) -> Unit
	)
}

fun cancelByJs(id: String) {
	cancel(id)
}

fun removeImageByJs(path: String) {
	removeImage(path)
}
