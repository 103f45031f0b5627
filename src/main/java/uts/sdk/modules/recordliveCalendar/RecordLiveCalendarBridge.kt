/*
 * Inserts a calendar event through the Calendar content provider. addEvent first picks a target
 * calendar with findWritableCalendarId. It then maps the JSON fields title, location, startedAtMs,
 * endedAtMs and notes onto event columns, using the device default time zone. It returns false
 * when no calendar qualifies or the insert yields no URI.
 */
package uts.sdk.modules.recordliveCalendar

import android.content.ContentValues
import android.content.Context
import android.provider.CalendarContract
import java.util.TimeZone
import org.json.JSONObject

internal object RecordLiveCalendarBridge {
	fun addEvent(context: Context, eventJson: String): Boolean {
		val calendarId = findWritableCalendarId(context) ?: return false
		val payload = JSONObject(eventJson)
		val values = ContentValues()
		values.put(CalendarContract.Events.CALENDAR_ID, calendarId)
		// getString and getLong throw when title or a time field is missing, and addEvent in Index
		// reports that through fail; the optString fields location and notes do not throw when
		// absent.
		values.put(CalendarContract.Events.TITLE, payload.getString("title"))
		values.put(CalendarContract.Events.EVENT_LOCATION, payload.optString("location"))
		values.put(CalendarContract.Events.DTSTART, payload.getLong("startedAtMs"))
		values.put(CalendarContract.Events.DTEND, payload.getLong("endedAtMs"))
		values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
		values.put(CalendarContract.Events.DESCRIPTION, payload.optString("notes"))
		return context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values) != null
	}

	private fun findWritableCalendarId(context: Context): Long? {
		val projection = arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.IS_PRIMARY)
		// Only visible calendars with at least contributor access qualify. The sort order puts a
		// primary calendar first, then the lowest id, so moveToFirst picks that one.
		val selection = "${CalendarContract.Calendars.VISIBLE} = 1 AND ${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL} >= ?"
		val cursor = context.contentResolver.query(
			CalendarContract.Calendars.CONTENT_URI,
			projection,
			selection,
			arrayOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR.toString()),
			"${CalendarContract.Calendars.IS_PRIMARY} DESC, ${CalendarContract.Calendars._ID} ASC",
		)
		cursor?.use { result ->
			if (result.moveToFirst()) return result.getLong(result.getColumnIndexOrThrow(CalendarContract.Calendars._ID))
		}
		return null
	}
}
