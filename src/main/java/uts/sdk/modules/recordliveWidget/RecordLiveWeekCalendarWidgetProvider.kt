/*
 * Draws a home-screen widget for the current Monday-to-Sunday week, showing up to four
 * performances per day as poster images, or as names when no poster decodes. The data is a JSON
 * snapshot read from shared preferences, and it is used only when its weekStartDate equals this
 * week's Monday; otherwise every day is empty and the total reads "--". Both onUpdate and
 * updateAll send each widget id through safelyUpdateWidget into updateOne. updateOne checks the
 * pro entitlement before doing anything else and draws the locked widget for non-pro users.
 */
package uts.sdk.modules.recordliveWidget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.view.View
import android.widget.RemoteViews
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import org.json.JSONObject

class RecordLiveWeekCalendarWidgetProvider : RecordLiveAsyncWidgetProvider() {
	/**
	 * Updates only the ids the system passes in, while updateAll looks up every placed instance
	 * itself.
	 */
	override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
		appWidgetIds.forEach { id ->
			safelyUpdateWidget(context, id) {
				updateOne(context, appWidgetManager, id)
			}
		}
	}

	/**
	 * Placing the first instance triggers a refresh of every instance of this provider.
	 */
	override fun onEnabled(context: Context) {
		super.onEnabled(context)
		updateAll(context)
	}

	companion object {
		private const val WEEK_CELL_BITMAP_WIDTH_PX = 128
		private const val WEEK_CELL_BITMAP_HEIGHT_PX = 160
		private val weekdayLabels = listOf("一", "二", "三", "四", "五", "六", "日")
		private val weekdayViewIds = intArrayOf(
			R.id.recordlive_week_calendar_weekday_1,
			R.id.recordlive_week_calendar_weekday_2,
			R.id.recordlive_week_calendar_weekday_3,
			R.id.recordlive_week_calendar_weekday_4,
			R.id.recordlive_week_calendar_weekday_5,
			R.id.recordlive_week_calendar_weekday_6,
			R.id.recordlive_week_calendar_weekday_7
		)

		fun updateAll(context: Context) {
			val manager = AppWidgetManager.getInstance(context)
			val ids = manager.getAppWidgetIds(
				ComponentName(context, RecordLiveWeekCalendarWidgetProvider::class.java)
			)
			ids.forEach { id ->
				safelyUpdateWidget(context, id) {
					updateOne(context, manager, id)
				}
			}
		}

		private fun updateOne(context: Context, manager: AppWidgetManager, appWidgetId: Int) {
			if (!WidgetEntitlementStore.isPro(context)) {
				updateLockedWidget(context, manager, appWidgetId, "week-calendar")
				return
			}
			val today = LocalDate.now(ZoneId.systemDefault())
			// dayOfWeek.value runs from 1 (Monday) to 7 (Sunday), so subtracting value minus 1
			// days lands on Monday; for example, a Thursday (4) steps back 3 days.
			val weekStart = today.minusDays(today.dayOfWeek.value.toLong() - 1)
			val snapshot = readSnapshot(context)
			// LocalDate.toString gives ISO yyyy-MM-dd, so the stored string must use that exact
			// form to match. The fallback snapshot's empty weekStartDate never matches.
			val valid = snapshot.weekStartDate == weekStart.toString()
			val performances = if (valid) snapshot.performances else emptyList()
			val total = if (valid) snapshot.total.toString() else "--"
			// Each key is a day offset from Monday in the system zone. Performances outside this
			// week get keys below 0 or above 6, which the 0 until 7 loop never reads.
			val grouped = performances.groupBy { performance ->
				val date = Instant.ofEpochMilli(performance.startedAtMs).atZone(ZoneId.systemDefault()).toLocalDate()
				ChronoUnit.DAYS.between(weekStart, date).toInt()
			}
			val root = RemoteViews(context.packageName, R.layout.recordlive_week_calendar_widget).apply {
				setTextViewText(R.id.recordlive_week_calendar_title, "本周演出 ✘ $total")
				weekdayLabels.forEachIndexed { index, label ->
					setTextViewText(weekdayViewIds[index], label)
				}
				// Clears the row so that it holds only the seven day columns added below.
				removeAllViews(R.id.recordlive_week_calendar_row)
				for (offset in 0 until 7) {
					val date = weekStart.plusDays(offset.toLong())
					val all = grouped[offset] ?: emptyList()
					// Extra performances on a day are dropped, and the content description counts
					// only the visible ones.
					val visible = all.take(4)
					val column = RemoteViews(context.packageName, R.layout.recordlive_month_calendar_day).apply {
						setTextViewText(R.id.recordlive_month_calendar_day_label, if (date == today) "今" else date.dayOfMonth.toString())
						// The date label is hidden only when the day has events and the snapshot
						// does not ask to always show the date.
						setViewVisibility(R.id.recordlive_month_calendar_day_label, if (visible.isNotEmpty() && !snapshot.alwaysShowDate) View.GONE else View.VISIBLE)
						setContentDescription(R.id.recordlive_month_calendar_day_root, if (visible.isEmpty()) "${date.monthValue}月${date.dayOfMonth}日，无演出" else "${date.monthValue}月${date.dayOfMonth}日，${visible.size}场演出")
						// The cell height is shared among the visible events; for example, 3
						// events get 160 / 3 = 53 px each. coerceAtLeast(1) keeps an empty day
						// from dividing by zero.
						val bitmapHeight = WEEK_CELL_BITMAP_HEIGHT_PX / visible.size.coerceAtLeast(1)
						visible.forEach { performance ->
							val event = RemoteViews(context.packageName, R.layout.recordlive_month_calendar_event).apply {
								val poster = decodeWidgetCenterCrop(
									performance.posterPath,
									WEEK_CELL_BITMAP_WIDTH_PX,
									bitmapHeight
								)
								if (poster != null) {
									setImageViewBitmap(R.id.recordlive_month_calendar_event_image, poster)
									setViewVisibility(R.id.recordlive_month_calendar_event_image, View.VISIBLE)
									setViewVisibility(R.id.recordlive_month_calendar_event_name, View.GONE)
								} else {
									setViewVisibility(R.id.recordlive_month_calendar_event_image, View.GONE)
									setViewVisibility(R.id.recordlive_month_calendar_event_name, View.VISIBLE)
									setTextViewText(R.id.recordlive_month_calendar_event_name, performance.name)
								}
								// The time text is set even when the time view is hidden.
								setViewVisibility(R.id.recordlive_month_calendar_event_time, if (snapshot.showPerformanceTime) View.VISIBLE else View.GONE)
								setTextViewText(R.id.recordlive_month_calendar_event_time, timeText(performance.startedAtMs))
							}
							addView(R.id.recordlive_month_calendar_day_events, event)
						}
					}
					addView(R.id.recordlive_week_calendar_row, column)
				}
				setContentDescription(R.id.recordlive_week_calendar_root, if (valid) "本周共${snapshot.total}场演出" else "本周演出日历需要打开记录现场刷新")
				setOnClickPendingIntent(
					R.id.recordlive_week_calendar_root,
					widgetLaunchPendingIntent(context, "week-calendar", null, "imprints")
				)
			}
			manager.updateAppWidget(appWidgetId, root)
		}

		/**
		 * Never throws. A missing key, malformed JSON or any missing required field returns the
		 * default snapshot, whose empty weekStartDate makes updateOne treat it as invalid. Fields
		 * the JSON does not carry are filled with fixed values.
		 */
		private fun readSnapshot(context: Context): WeekCalendarWidgetSnapshot {
			return try {
				val raw = context.getSharedPreferences("recordlive_widgets", Context.MODE_PRIVATE)
					.getString("snapshot.week-calendar", null) ?: return WeekCalendarWidgetSnapshot("", 0, false, true, emptyList())
				val root = JSONObject(raw)
				val array = root.getJSONArray("performances")
				val performances = mutableListOf<WidgetPerformance>()
				for (index in 0 until array.length()) {
					val item = array.getJSONObject(index)
					performances += WidgetPerformance(
						item.getString("id"),
						item.getString("name"),
						item.getLong("startedAtMs"),
						"upcoming",
						"",
						"",
						item.optString("posterRelativePath")
					)
				}
				WeekCalendarWidgetSnapshot(
					root.getString("weekStartDate"),
					root.getInt("total"),
					root.getBoolean("alwaysShowDate"),
					root.getBoolean("showPerformanceTime"),
					performances
				)
			} catch (_: Throwable) {
				WeekCalendarWidgetSnapshot("", 0, false, true, emptyList())
			}
		}

		/**
		 * Formats a 24-hour hour:minute string in the system zone, building a new formatter on
		 * each call.
		 */
		private fun timeText(startedAtMs: Long): String {
			return DateTimeFormatter.ofPattern("HH:mm", Locale.SIMPLIFIED_CHINESE)
				.withZone(ZoneId.systemDefault())
				.format(Instant.ofEpochMilli(startedAtMs))
		}
	}
}
