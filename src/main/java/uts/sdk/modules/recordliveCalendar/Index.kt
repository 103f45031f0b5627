/*
 * Writes one event into the system calendar from a JSON string, first requesting calendar read and
 * write permissions when they are not yet granted. addEvent runs the write either at once or from
 * the grant callback, and addEventByJs adapts JS callbacks into the Kotlin function types addEvent
 * takes.
 */
package uts.sdk.modules.recordliveCalendar

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA

val CALENDAR_PERMISSIONS = _uA(
	"android.permission.READ_CALENDAR",
	"android.permission.WRITE_CALENDAR",
)

val addEvent = fun(
	eventJson: String,
	success: (result: String) -> Unit,
	fail: (message: String) -> Unit,
) {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		fail("当前 Android 页面不可用")
		return
	}
	val writeEvent = {
		try {
			if (RecordLiveCalendarBridge.addEvent(activity, eventJson)) success("added")
			else fail("系统日历中没有可写入的日历")
		} catch (error: Throwable) {
			fail(error.message ?: "无法写入系统日历")
		}
	}
	if (UTSAndroid.checkSystemPermissionGranted(activity, CALENDAR_PERMISSIONS)) {
		writeEvent()
		return
	}
	// At most one result is reported across the two permission callbacks. A grant with allRight
	// false reports nothing, and a denial calls success with "permission-denied" rather than fail.
	var finished = false
	UTSAndroid.requestSystemPermission(activity, CALENDAR_PERMISSIONS, {
		allRight, _ ->
		if (!finished && allRight) {
			finished = true
			writeEvent()
		}
	}, {
		_, _ ->
		if (!finished) {
			finished = true
			success("permission-denied")
		}
	})
}

// 将 JS 回调包装为 Kotlin 函数并缓存在 fnJS 中，便于重复调用时复用
fun addEventByJs(eventJson: String, success: UTSCallback, fail: UTSCallback) {
	addEvent(eventJson, (success.fnJS ?: run {
		success.fnJS = { result: String -> success(result) }
		success.fnJS
	}) as (result: String) -> Unit, (fail.fnJS ?: run {
		fail.fnJS = { message: String -> fail(message) }
		fail.fnJS
	}) as (message: String) -> Unit)
}
