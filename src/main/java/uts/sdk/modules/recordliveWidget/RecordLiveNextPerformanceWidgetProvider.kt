/*
 * Renders a home-screen widget that shows the soonest upcoming performance, read from a JSON
 * snapshot kept in shared preferences. Both the system onUpdate callback and the static updateAll
 * entry pass each widget id through safelyUpdateWidget into updateOne. updateOne first checks the
 * pro entitlement. Otherwise it reads the snapshot, picks the earliest future performance and
 * fills a single RemoteViews layout. When nothing is upcoming, the layout switches to an empty
 * panel whose wording depends on the snapshot's hasMore flag, and each tap opens
 * RecordLiveWidgetLaunchActivity through a deep-link PendingIntent.
 */
package uts.sdk.modules.recordliveWidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import org.json.JSONObject

class RecordLiveNextPerformanceWidgetProvider : RecordLiveAsyncWidgetProvider() {

  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    appWidgetIds.forEach { appWidgetId ->
      safelyUpdateWidget(context, appWidgetId) { updateOne(context, appWidgetManager, appWidgetId) }
    }
  }

  override fun onEnabled(context: Context) {
    super.onEnabled(context)
    // Refreshes all instances as soon as the provider is enabled, rather than waiting for the next
    // scheduled onUpdate.
    updateAll(context)
  }

  companion object {
    fun updateAll(context: Context) {
      val manager = AppWidgetManager.getInstance(context)
      // Asks the manager for every id bound to this provider class, so callers only need a Context
      // to refresh all placed widgets.
      val ids = manager.getAppWidgetIds(
        ComponentName(context, RecordLiveNextPerformanceWidgetProvider::class.java)
      )
      ids.forEach { appWidgetId -> safelyUpdateWidget(context, appWidgetId) { updateOne(context, manager, appWidgetId) } }
    }

    private fun updateOne(
      context: Context,
      manager: AppWidgetManager,
      appWidgetId: Int,
    ) {
      // The entitlement check runs before the snapshot is read, so a locked widget never receives
      // performance data.
      if (!WidgetEntitlementStore.isPro(context)) {
        updateLockedWidget(context, manager, appWidgetId, "next-performance")
        return
      }
      // The clock is read once so that the upcoming filter and the countdown label use the same
      // instant.
      val currentTimeMs = System.currentTimeMillis()
      val snapshot = readSnapshot(context)
      // Only strictly future starts qualify, so a show starting exactly now is skipped. Ties on
      // start time are broken by id, which makes the same performance win on every refresh.
      val performance = snapshot.performances
        .filter { it.startedAtMs > currentTimeMs }
        .sortedWith(compareBy<WidgetPerformance>({ it.startedAtMs }).thenBy { it.id })
        .firstOrNull()
      val views = RemoteViews(context.packageName, R.layout.recordlive_next_performance_widget)
      // An empty result shows the empty panel. If hasMore is set, the refresh strings are used
      // instead of the plain empty strings, and the tap target carries no id.
      if (performance == null) {
        views.setViewVisibility(R.id.recordlive_widget_content, View.GONE)
        views.setViewVisibility(R.id.recordlive_widget_empty, View.VISIBLE)
        views.setContentDescription(
          R.id.recordlive_widget_root,
          context.getString(
            if (snapshot.hasMore) R.string.recordlive_widget_refresh_description
            else R.string.recordlive_widget_empty_description
          ),
        )
        views.setTextViewText(
          R.id.recordlive_widget_empty_title,
          context.getString(
            if (snapshot.hasMore) R.string.recordlive_widget_refresh_title
            else R.string.recordlive_widget_empty_title
          ),
        )
        views.setTextViewText(
          R.id.recordlive_widget_empty_subtitle,
          context.getString(
            if (snapshot.hasMore) R.string.recordlive_widget_refresh_subtitle
            else R.string.recordlive_widget_empty_subtitle
          ),
        )
        views.setOnClickPendingIntent(
          R.id.recordlive_widget_root,
          launchPendingIntent(context, "next-performance", null),
        )
      } else {
        views.setViewVisibility(R.id.recordlive_widget_content, View.VISIBLE)
        views.setViewVisibility(R.id.recordlive_widget_empty, View.GONE)
        // A pending-sale performance shows a fixed label instead of the countdown.
        views.setTextViewText(
          R.id.recordlive_widget_chip,
          if (performance.lifecycle == "pending-sale") "待开票" else countdownText(performance.startedAtMs, currentTimeMs),
        )
        views.setTextViewText(R.id.recordlive_widget_date, dateText(performance.startedAtMs))
        views.setTextViewText(R.id.recordlive_widget_name, performance.name)
        // Blank parts are dropped and duplicates merged. For example, city "X" with venue "X"
        // yields just "X", and two blank values hide the location row entirely.
        val location = listOf(performance.city, performance.venue)
          .filter { it.isNotBlank() }
          .distinct()
          .joinToString(" · ")
        views.setViewVisibility(
          R.id.recordlive_widget_location,
          if (location.isBlank()) View.GONE else View.VISIBLE,
        )
        views.setTextViewText(R.id.recordlive_widget_location, location)
        views.setContentDescription(
          R.id.recordlive_widget_root,
          "下一场待观看：${performance.name}，${dateText(performance.startedAtMs)}",
        )
        views.setOnClickPendingIntent(
          R.id.recordlive_widget_root,
          launchPendingIntent(context, "next-performance", performance.id),
        )
      }
      manager.updateAppWidget(appWidgetId, views)
    }

    private fun readSnapshot(context: Context): NextPerformanceSnapshot {
      return try {
        // A missing key returns an empty snapshot with generatedAtMs 0 and hasMore false.
        val raw = context
          .getSharedPreferences("recordlive_widgets", Context.MODE_PRIVATE)
          .getString("snapshot.next-performance", null) ?: return NextPerformanceSnapshot(0, emptyList(), false)
        val json = JSONObject(raw)
        val array = json.getJSONArray("performances")
        val items = mutableListOf<WidgetPerformance>()
        for (index in 0 until array.length()) {
          // id, name, startedAtMs and lifecycle are required, so one malformed entry throws and
          // discards the whole list. city and venue fall back to empty strings through optString.
          val item = array.getJSONObject(index)
          items.add(
            WidgetPerformance(
              id = item.getString("id"),
              name = item.getString("name"),
              startedAtMs = item.getLong("startedAtMs"),
              lifecycle = item.getString("lifecycle"),
              city = item.optString("city"),
              venue = item.optString("venue"),
            ),
          )
        }
        NextPerformanceSnapshot(
          generatedAtMs = json.optLong("generatedAtMs"),
          performances = items,
          hasMore = json.optBoolean("hasMore"),
        )
      } catch (e: Throwable) {
        NextPerformanceSnapshot(0, emptyList(), false)
      }
    }

    private fun dateText(startedAtMs: Long): String {
      // Formats as month/day, 24-hour time and weekday, in the device's current zone with
      // Simplified Chinese names.
      return DateTimeFormatter.ofPattern("MM/dd HH:mm EEE", Locale.SIMPLIFIED_CHINESE)
        .withZone(ZoneId.systemDefault())
        .format(Instant.ofEpochMilli(startedAtMs))
    }

    private fun countdownText(startedAtMs: Long, now: Long): String {
      val delta = startedAtMs - now
      // Under one full day the label is whole hours, truncated: 5.9 hours gives "5 h后". A gap of
      // 45 minutes therefore gives 0 hours.
      if (delta / DAY_MS == 0L) {
        return "${delta / HOUR_MS} h后"
      }
      val zone = ZoneId.systemDefault()
      // From one day upward, the count is calendar dates in the local zone, not 24-hour blocks.
      // For example, 23:00 today to 01:00 two days later is 26 hours but counts as 2 days.
      val days = ChronoUnit.DAYS.between(
        Instant.ofEpochMilli(now).atZone(zone).toLocalDate(),
        Instant.ofEpochMilli(startedAtMs).atZone(zone).toLocalDate(),
      )
      return "$days 天后"
    }

    /**
     * Opens the widget launch activity with a deep link for the given widget
     * kind and target.
     */
    private fun launchPendingIntent(
      context: Context,
      widgetKind: String,
      targetId: String?,
    ): PendingIntent {
      // Without an id the deep link and request code use "root", so the empty state gets its own
      // PendingIntent.
      val target = targetId ?: "root"
      val intent = Intent(
        context,
        RecordLiveWidgetLaunchActivity::class.java,
      ).apply {
        data = Uri.parse("recordlive://widget/$widgetKind/$target")
        putExtra("recordlive_widget_kind", widgetKind)
        if (targetId != null) putExtra("recordlive_widget_target_id", targetId)
      }
      // The request code is derived from kind plus target, so intents for different performances
      // get separate request codes. FLAG_UPDATE_CURRENT refreshes the extras of a matching
      // existing PendingIntent.
      return PendingIntent.getActivity(
        context,
        "$widgetKind$target".hashCode(),
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    }
  }
}
