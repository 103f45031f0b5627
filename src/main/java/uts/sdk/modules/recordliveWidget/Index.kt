/*
 * Passes widget state publishing, pin requests and launch-request reads to RecordLiveWidgetBridge,
 * using the application context. The ByJs functions are the script entry points; each one throws
 * if getAppContext returns null, because of the !! assertion.
 */
package uts.sdk.modules.recordliveWidget

import io.dcloud.uts.UTSAndroid

val publishState: (String) -> Unit = { stateJson ->
	RecordLiveWidgetBridge.publishState(UTSAndroid.getAppContext()!!, stateJson)
}

val requestPin: (String) -> String = { widgetKind ->
	RecordLiveWidgetBridge.requestPin(
		UTSAndroid.getAppContext()!!,
		widgetKind
	)
}

val consumeLaunchRequest: () -> String? = {
	RecordLiveWidgetBridge.consumeLaunchRequest(UTSAndroid.getAppContext()!!)
}

fun publishStateByJs(stateJson: String) {
	publishState(stateJson)
}

fun requestPinByJs(widgetKind: String): String {
	return requestPin(widgetKind)
}

fun consumeLaunchRequestByJs(): String? {
	return consumeLaunchRequest()
}
