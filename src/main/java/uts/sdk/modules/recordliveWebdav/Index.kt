/*
 * Runs four WebDAV operations (validate and prepare, list images, upload image, delete image) for
 * script callers through RecordLiveWebDav. Each operation runs on a new background thread, and its
 * result is posted to the main thread. Each lambda-typed value wraps one RecordLiveWebDav call in
 * run and turns its outcome into a success or fail callback. The ByJs functions turn UTSCallback
 * objects into Kotlin lambdas by filling fnJS when it is missing, then pass those lambdas to the
 * matching wrapper.
 */
package uts.sdk.modules.recordliveWebdav

import android.os.Handler
import android.os.Looper

import io.dcloud.uts.UTSCallback

/**
 * Handler on the main looper, so callbacks posted through it run on the UI thread whichever worker
 * thread finished.
 */
val mainHandler = Handler(Looper.getMainLooper())

// Runs work on a background thread and reports the outcome on the main thread.
fun run(
	work: () -> String?,
	success: (String?) -> Unit,
	fail: (String) -> Unit
) {
	// Each call starts its own thread, so operations started together run at the same time and may
	// finish in any order.
	Thread {
		try {
			val result = work()
			mainHandler.post { success(result) }
		} catch (error: Throwable) {
			// Any Throwable is caught; a null message falls back to fixed text, so fail always
			// receives a non-null string.
			val message = error.message ?: "WebDAV 操作失败"
			mainHandler.post { fail(message) }
		}
	}.start()
}

val validateAndPrepare: (String, String, () -> Unit, (String) -> Unit) -> Unit =
	{ configJson, rootName, onSuccess, onFail ->
		run(
			{
				RecordLiveWebDav.validateAndPrepare(configJson, rootName)
				// Returns null only to fit run's String? producer; the success lambda ignores it.
				null
			},
			{ onSuccess() },
			onFail
		)
	}

val listImages: (String, String, String, String, (String) -> Unit, (String) -> Unit) -> Unit =
	{ configJson, rootName, performanceId, cacheDirectory, onSuccess, onFail ->
		run(
			{
				// A null result reaches onSuccess as "[]", an empty JSON array, so callers always
				// get a string.
				RecordLiveWebDav.listImages(configJson, rootName, performanceId, cacheDirectory)
			},
			{ resultJson -> onSuccess(resultJson ?: "[]") },
			onFail
		)
	}

val uploadImage: (String, String, String, String, String, () -> Unit, (String) -> Unit) -> Unit =
	{ configJson, rootName, performanceId, absolutePath, fileName, onSuccess, onFail ->
		run(
			{
				RecordLiveWebDav.uploadImage(
					configJson,
					rootName,
					performanceId,
					absolutePath,
					fileName
				)
				null
			},
			{ onSuccess() },
			onFail
		)
	}

val deleteImage: (String, String, () -> Unit, (String) -> Unit) -> Unit =
	{ configJson, remotePath, onSuccess, onFail ->
		run(
			{
				RecordLiveWebDav.deleteImage(configJson, remotePath)
				null
			},
			{ onSuccess() },
			onFail
		)
	}

fun validateAndPrepareByJs(
	configJson: String,
	rootName: String,
	success: UTSCallback,
	fail: UTSCallback
) {
	// An existing fnJS is kept; the cast below requires it to be a zero-argument function, or the
	// cast fails here on the caller's thread before any work starts.
	if (success.fnJS == null) {
		success.fnJS = { success.invoke() }
	}
	if (fail.fnJS == null) {
		fail.fnJS = { message: String -> fail.invoke(message) }
	}
	validateAndPrepare(
		configJson,
		rootName,
		success.fnJS as () -> Unit,
		fail.fnJS as (String) -> Unit
	)
}

fun listImagesByJs(
	configJson: String,
	rootName: String,
	performanceId: String,
	cacheDirectory: String,
	success: UTSCallback,
	fail: UTSCallback
) {
	if (success.fnJS == null) {
		// The list success adapter takes one argument, the JSON string that listImages delivers.
		success.fnJS = { resultJson: String -> success.invoke(resultJson) }
	}
	if (fail.fnJS == null) {
		fail.fnJS = { message: String -> fail.invoke(message) }
	}
	listImages(
		configJson,
		rootName,
		performanceId,
		cacheDirectory,
		success.fnJS as (String) -> Unit,
		fail.fnJS as (String) -> Unit
	)
}

fun uploadImageByJs(
	configJson: String,
	rootName: String,
	performanceId: String,
	absolutePath: String,
	fileName: String,
	success: UTSCallback,
	fail: UTSCallback
) {
	if (success.fnJS == null) {
		success.fnJS = { success.invoke() }
	}
	if (fail.fnJS == null) {
		fail.fnJS = { message: String -> fail.invoke(message) }
	}
	uploadImage(
		configJson,
		rootName,
		performanceId,
		absolutePath,
		fileName,
		success.fnJS as () -> Unit,
		fail.fnJS as (String) -> Unit
	)
}

fun deleteImageByJs(
	configJson: String,
	remotePath: String,
	success: UTSCallback,
	fail: UTSCallback
) {
	if (success.fnJS == null) {
		success.fnJS = { success.invoke() }
	}
	if (fail.fnJS == null) {
		fail.fnJS = { message: String -> fail.invoke(message) }
	}
	deleteImage(
		configJson,
		remotePath,
		success.fnJS as () -> Unit,
		fail.fnJS as (String) -> Unit
	)
}
