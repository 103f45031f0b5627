/*
 * Draws a month calendar widget from a JSON snapshot stored in the recordlive_widgets preferences.
 * onUpdate and updateAll pass each widget id through safelyUpdateWidget into updateOne, and
 * onEnabled calls updateAll. updateOne checks the Pro entitlement first, then builds a grid of six
 * rows of seven cells out of nested RemoteViews. Performances appear only when the snapshot's
 * yearMonth equals the current month in the system zone; otherwise the grid has no events and the
 * count reads "--". Tapping the widget opens the app with destination imprints.
 */
package uts.sdk.modules.recordliveWidget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import org.json.JSONObject

class RecordLiveMonthCalendarWidgetProvider : RecordLiveAsyncWidgetProvider() {
  override fun onUpdate(
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetIds: IntArray
  ) {
    appWidgetIds.forEach { widgetId ->
      safelyUpdateWidget(context, widgetId) { updateOne(context, appWidgetManager, widgetId) }
    }
  }
  override fun onEnabled(context: Context) {
    super.onEnabled(context)
    // Draws every existing instance of this provider as soon as it is enabled.
    updateAll(context)
  }

  companion object {
    /**
     * Monday-first order, which matches leadingBlanks below and pairs with weekdayViewIds by
     * index.
     */
    private val weekdayLabels = listOf("一", "二", "三", "四", "五", "六", "日")
    /**
     * Six rows of seven cells hold the 42 cells built in updateOne.
     */
    private val rowViewIds = intArrayOf(
      R.id.recordlive_month_calendar_row_1,
      R.id.recordlive_month_calendar_row_2,
      R.id.recordlive_month_calendar_row_3,
      R.id.recordlive_month_calendar_row_4,
      R.id.recordlive_month_calendar_row_5,
      R.id.recordlive_month_calendar_row_6
    )
    private val weekdayViewIds = intArrayOf(
      R.id.recordlive_month_calendar_weekday_1,
      R.id.recordlive_month_calendar_weekday_2,
      R.id.recordlive_month_calendar_weekday_3,
      R.id.recordlive_month_calendar_weekday_4,
      R.id.recordlive_month_calendar_weekday_5,
      R.id.recordlive_month_calendar_weekday_6,
      R.id.recordlive_month_calendar_weekday_7
    )

    /**
     * Public entry point that finds every widget id of this provider and updates each one.
     */
    fun updateAll(context: Context) {
      val manager = AppWidgetManager.getInstance(context)
      manager
        .getAppWidgetIds(
          ComponentName(
            context,
            RecordLiveMonthCalendarWidgetProvider::class.java
          )
        )
        .forEach { widgetId ->
          safelyUpdateWidget(context, widgetId) {
            updateOne(context, manager, widgetId)
          }
        }
    }

    private fun updateOne(context: Context, manager: AppWidgetManager, appWidgetId: Int) {
      // Non-Pro users get the locked layout, and the snapshot is never read.
      if (!WidgetEntitlementStore.isPro(context)) {
        updateLockedWidget(context, manager, appWidgetId, "month-calendar")
        return
      }
      val month = YearMonth.now(ZoneId.systemDefault())
      val snapshot = readSnapshot(context)
      // A snapshot whose yearMonth differs from the current month's toString text, including the
      // fallback from readSnapshot, shows no events and "--" instead of the total.
      val performances = if (snapshot.yearMonth == month.toString()) snapshot.performances else emptyList()
      val stats = if (snapshot.yearMonth == month.toString()) snapshot.total.toString() else "--"
      val views = RemoteViews(context.packageName, R.layout.recordlive_month_calendar_widget)
      views.setTextViewText(
        R.id.recordlive_month_calendar_title,
        "$month ✘ $stats"
      )
      weekdayLabels.forEachIndexed { index, label ->
        views.setTextViewText(weekdayViewIds[index], label)
      }
      // Only the day of month, in the system zone, is the key, so events are matched to cells by
      // day number alone.
      val eventsByDay = performances.groupBy {
        Instant.ofEpochMilli(it.startedAtMs).atZone(ZoneId.systemDefault()).dayOfMonth
      }
      // 周一为每周第一天，计算月初前的空白格数
      val leadingBlanks = month.atDay(1).dayOfWeek.value - 1
      val today = LocalDate.now(ZoneId.systemDefault())
      // Clears any children the rows already hold before the 42 cells are appended.
      rowViewIds.forEach(views::removeAllViews)
      for (cellIndex in 0 until 42) {
        // For a month starting on Wednesday, dayOfWeek.value is 3, so leadingBlanks is 2 and
        // cellIndex 2 gives day 1. Cells before day 1 or past lengthOfMonth get hasDay false.
        val day = cellIndex - leadingBlanks + 1
        val hasDay = day in 1..month.lengthOfMonth()
        // Only the first four events of a day are drawn, and the spoken count below uses this
        // capped list.
        val dayEvents = if (hasDay) eventsByDay[day].orEmpty().take(4) else emptyList()
        val cell = RemoteViews(context.packageName, R.layout.recordlive_month_calendar_day)
        if (hasDay) {
          val isToday =
            today.year == month.year &&
              today.monthValue == month.monthValue &&
              today.dayOfMonth == day
          cell.setTextViewText(
            R.id.recordlive_month_calendar_day_label,
            if (isToday) "今" else day.toString()
          )
          // On days with events the number is hidden unless alwaysShowDate is set, which leaves
          // the cell to the posters.
          cell.setViewVisibility(
            R.id.recordlive_month_calendar_day_label,
            if (dayEvents.isNotEmpty() && !snapshot.alwaysShowDate) android.view.View.GONE else android.view.View.VISIBLE
          )
          cell.setContentDescription(
            R.id.recordlive_month_calendar_day_root,
            if (dayEvents.isEmpty()) {
              "${month.monthValue}月${day}日，无演出"
            } else {
              "${month.monthValue}月${day}日，${dayEvents.size}场演出"
            }
          )
          // The edge shrinks with the event count: 96 px over 3 events gives 32 px each.
          // coerceAtLeast keeps the divisor at 1 for an empty day.
          val posterEdge = (CALENDAR_CELL_BITMAP_SIZE_PX / dayEvents.size.coerceAtLeast(1))
          dayEvents.forEach { performance ->
            val event = RemoteViews(
              context.packageName,
              R.layout.recordlive_month_calendar_event
            )
            val poster = decodeWidgetCenterCrop(
              performance.posterPath,
              CALENDAR_CELL_BITMAP_SIZE_PX,
              posterEdge
            )
            // When no bitmap comes back, the performance name is shown in place of the image.
            if (poster != null) {
              event.setImageViewBitmap(R.id.recordlive_month_calendar_event_image, poster)
              event.setViewVisibility(
                R.id.recordlive_month_calendar_event_image,
                android.view.View.VISIBLE
              )
              event.setViewVisibility(
                R.id.recordlive_month_calendar_event_name,
                android.view.View.GONE
              )
            } else {
              event.setViewVisibility(
                R.id.recordlive_month_calendar_event_image,
                android.view.View.GONE
              )
              event.setViewVisibility(
                R.id.recordlive_month_calendar_event_name,
                android.view.View.VISIBLE
              )
              event.setTextViewText(
                R.id.recordlive_month_calendar_event_name,
                performance.name
              )
            }
            cell.addView(R.id.recordlive_month_calendar_day_events, event)
          }
        } else {
          // INVISIBLE, unlike GONE, keeps the label's space in blank cells.
          cell.setViewVisibility(
            R.id.recordlive_month_calendar_day_label,
            android.view.View.INVISIBLE
          )
        }
        // Integer division maps cells 0–6 to the first row, 7–13 to the second, and so on.
        views.addView(rowViewIds[cellIndex / 7], cell)
      }
      views.setContentDescription(
        R.id.recordlive_month_calendar_root,
        if (snapshot.yearMonth == month.toString()) {
          "${month.year}年${month.monthValue}月，共${snapshot.total}场演出"
        } else {
          "本月演出日历需要打开记录现场刷新"
        }
      )
      views.setOnClickPendingIntent(
        R.id.recordlive_month_calendar_root,
        widgetLaunchPendingIntent(context, "month-calendar", destination = "imprints")
      )
      manager.updateAppWidget(appWidgetId, views)
    }
    /**
     * A missing key, wrong type or malformed JSON makes runCatching return the same empty snapshot
     * used when nothing is stored.
     */
    private fun readSnapshot(context: Context): MonthCalendarWidgetSnapshot = runCatching {
      val raw = context.getSharedPreferences(
        "recordlive_widgets",
        Context.MODE_PRIVATE
      ).getString("snapshot.month-calendar", null)
        ?: return MonthCalendarWidgetSnapshot("", 0, false, emptyList())
      val json = JSONObject(raw)
      val items = json.getJSONArray("performances")
      val result = mutableListOf<WidgetPerformance>()
      for (i in 0 until items.length()) {
        val item = items.getJSONObject(i)
        // Lifecycle, venue and city are fixed because the stored JSON does not carry them. A missing
        // posterRelativePath becomes "".
        result.add(
          WidgetPerformance(
            id = item.getString("id"),
            name = item.getString("name"),
            startedAtMs = item.getLong("startedAtMs"),
            lifecycle = "upcoming",
            venue = "",
            city = "",
            posterPath = item.optString("posterRelativePath")
          )
        )
      }
      MonthCalendarWidgetSnapshot(
        yearMonth = json.getString("yearMonth"),
        total = json.getInt("total"),
        alwaysShowDate = json.getBoolean("alwaysShowDate"),
        performances = result
      )
    }.getOrDefault(MonthCalendarWidgetSnapshot("", 0, false, emptyList()))
    /**
     * Passed to decodeWidgetCenterCrop with each poster, and split evenly among a day's events to
     * give the poster edge.
     */
    private const val CALENDAR_CELL_BITMAP_SIZE_PX = 96
  }
}
