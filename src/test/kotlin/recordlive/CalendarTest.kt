/*
 * Checks addEventByJs against a content provider registered under CalendarContract.AUTHORITY in
 * Robolectric. Each test seeds calendar rows through the activity's content resolver and may grant
 * both calendar permissions. It then calls the module and runs the main looper until one Outcome
 * callback fires. The provider must be registered in setUp before the host activity starts,
 * because the results are read back from that same provider.
 */
package recordlive

import android.Manifest
import android.content.ContentValues
import android.content.pm.PackageManager
import android.provider.CalendarContract
import io.dcloud.uts.HostActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import recordlive.hosts.CalendarProviderStandIn
import uts.sdk.modules.recordliveCalendar.addEventByJs

@RunWith(RobolectricTestRunner::class)
class CalendarTest {
	private lateinit var activity: HostActivity
	private val event = """{"title":"五月天演唱会","location":"鸟巢","startedAtMs":1800000000000,"endedAtMs":1800010800000,"notes":"内场"}"""

	@Before
	fun setUp() {
		Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, CalendarContract.AUTHORITY)
		activity = startHost()
	}

	/**
	 * The first test inserts a read-only calendar and then an owner calendar, and it expects the
	 * event under calendar_id "2". The order of these inserts therefore matters.
	 */
	private fun addCalendar(accessLevel: Int) {
		activity.contentResolver.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply {
			put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "个人")
			put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, accessLevel)
		})
	}

	private fun grant() = shadowOf(activity.application).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)

	/**
	 * The Outcome exists before the call so its callbacks can be passed in. The answer arrives
	 * later on the main looper and is read through await().
	 */
	private fun add(json: String) = Outcome().also { addEventByJs(json, it.success, it.fail) }

	@Test
	fun addsTheEventToTheFirstWritableCalendar() {
		grant()
		addCalendar(CalendarContract.Calendars.CAL_ACCESS_READ)
		addCalendar(CalendarContract.Calendars.CAL_ACCESS_OWNER)
		assertEquals("added", add(event).await().value)
		activity.contentResolver.query(CalendarContract.Events.CONTENT_URI, null, null, null, null)!!.use { cursor ->
			cursor.moveToFirst()
			fun column(name: String) = cursor.getString(cursor.getColumnIndexOrThrow(name))
			assertEquals(
				listOf("2", "五月天演唱会", "鸟巢", "1800000000000", "1800010800000", java.util.TimeZone.getDefault().id, "内场"),
				listOf("calendar_id", "title", "eventLocation", "dtstart", "dtend", "eventTimezone", "description").map(::column),
			)
		}
		// The same call without a title is expected to end in fail rather than add a second row.
		assertEquals("fail", add("""{"location":"鸟巢","startedAtMs":1,"endedAtMs":2}""").await().name)
	}

	@Test
	fun withoutAWritableCalendarFailSaysSo() {
		grant()
		addCalendar(CalendarContract.Calendars.CAL_ACCESS_READ)
		assertEquals("系统日历中没有可写入的日历", add(event).await().value)
	}

	@Test
	fun deniedPermissionAnswersPermissionDenied() {
		addCalendar(CalendarContract.Calendars.CAL_ACCESS_OWNER)
		val outcome = add(event)
		// No permission was granted, so the module is expected to have asked for one. Answering
		// that request with DENIED for both entries drives the permission-denied answer.
		val request = shadowOf(activity).lastRequestedPermission
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
		assertEquals("permission-denied", outcome.await().value)
	}
}
