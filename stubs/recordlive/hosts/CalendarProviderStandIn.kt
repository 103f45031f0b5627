// Stand-in for the device's calendar provider (CalendarContract): calendars and events kept in an
// in-memory SQLite database. Register it under CalendarContract.AUTHORITY (Robolectric.setupContentProvider).
package recordlive.hosts

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

/**
 * Keeps calendars and events in an in-memory SQLite database; update and delete always return 0
 * and change nothing, unlike the platform calendar provider, which changes the matching rows.
 */
class CalendarProviderStandIn : ContentProvider() {
	private lateinit var database: SQLiteDatabase

	override fun onCreate(): Boolean {
		database = SQLiteDatabase.create(null)
		database.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, visible INTEGER DEFAULT 1, calendar_access_level INTEGER, isPrimary INTEGER DEFAULT 0)")
		database.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, description TEXT)")
		return true
	}

	private fun table(uri: Uri): String = when (uri.pathSegments.firstOrNull()) {
		"calendars" -> "calendars"
		"events" -> "events"
		else -> throw IllegalArgumentException("Unknown calendar URI $uri")
	}

	override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
		database.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)

	override fun insert(uri: Uri, values: ContentValues?): Uri? {
		val id = database.insert(table(uri), null, values)
		return if (id < 0) null else ContentUris.withAppendedId(uri, id)
	}

	override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

	override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

	override fun getType(uri: Uri): String? = null
}
