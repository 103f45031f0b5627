// Stand-in for the uni-app x host's activity: the app's launcher activity. It hands itself and the
// app context to UTSAndroid and forwards activity and permission results to its listeners.
package io.dcloud.uts

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class HostActivity : Activity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		UTSAndroid.appContext = applicationContext
		UTSAndroid.uniActivity = this
	}

	@Deprecated("Activity result API of the platform")
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		UTSAndroid.dispatchActivityResult(requestCode, resultCode, data)
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		UTSAndroid.dispatchPermissionResult(requestCode, permissions, grantResults)
	}
}
