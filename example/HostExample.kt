// The start: does the uni-app x host's part under Robolectric and makes the calls that the app makes
// when it launches. Run with: mvn -q test -Dtest=HostExample
import android.provider.CalendarContract
import io.dcloud.uts.HostActivity
import io.dcloud.uts.UTSAndroid
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import recordlive.hosts.CalendarProviderStandIn

@RunWith(RobolectricTestRunner::class)
class HostExample {
	@Test
	fun start() {
		Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, CalendarContract.AUTHORITY)
		val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
		println("host: app=${UTSAndroid.getAppContext()?.packageName} activity=${activity.javaClass.simpleName}")

		uts.sdk.modules.recordliveDiagnostics.initializeByJs()
		println("initializeByJs -> done")
		println("consumeLaunchRequestByJs -> " + uts.sdk.modules.recordliveWidget.consumeLaunchRequestByJs())
		val freeTier = """{"schemaVersion":1,"entitlement":{"schemaVersion":1,"feature":"launcher-widgets",""" +
			""""effectiveTier":"free","generatedAtMs":${System.currentTimeMillis()},"expiresAtMs":null},"snapshots":{}}"""
		uts.sdk.modules.recordliveWidget.publishStateByJs(freeTier)
		shadowOf(Looper.getMainLooper()).idle()
		println("publishStateByJs(free tier) -> done")
	}
}
