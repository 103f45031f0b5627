// Stand-in for the uni-app x runtime's UTSAndroid (the host): it owns the app context and the
// current activity, and relays activity results and permission results to registered listeners.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

object UTSAndroid {
	@get:JvmName("appContextValue")
	var appContext: Context? = null

	@get:JvmName("uniActivityValue")
	var uniActivity: Activity? = null

	private val activityResultListeners = mutableListOf<(Int, Int, Intent?) -> Unit>()
	private val permissionListeners = mutableMapOf<Int, (Array<out String>, IntArray) -> Unit>()
	private var nextPermissionRequestCode = 0x5A00

	fun getAppContext(): Context? = appContext

	fun getUniActivity(): Activity? = uniActivity

	fun onAppActivityResult(callback: (Int, Int, Intent?) -> Unit) {
		activityResultListeners.add(callback)
	}

	fun offAppActivityResult(callback: (Int, Int, Intent?) -> Unit) {
		activityResultListeners.remove(callback)
	}

	fun checkSystemPermissionGranted(context: Context, permissions: List<String>): Boolean =
		permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

	/** success(allGranted, granted) when every permission is granted, else fail(doNotAskAgain, granted). */
	fun requestSystemPermission(
		activity: Activity,
		permissions: List<String>,
		success: (Boolean, List<String>) -> Unit,
		fail: (Boolean, List<String>) -> Unit,
	) {
		val requestCode = nextPermissionRequestCode++
		permissionListeners[requestCode] = { names, results ->
			val granted = names.filterIndexed { index, _ -> results.getOrNull(index) == PackageManager.PERMISSION_GRANTED }
			if (granted.size == permissions.size && permissions.all { it in granted }) success(true, granted)
			else fail(false, granted)
		}
		activity.requestPermissions(permissions.toTypedArray(), requestCode)
	}

	/** Called by the host activity for every activity result. */
	fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		activityResultListeners.toList().forEach { it(requestCode, resultCode, data) }
	}

	/** Called by the host activity for every permission result. */
	fun dispatchPermissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		permissionListeners.remove(requestCode)?.invoke(permissions, grantResults)
	}
}
