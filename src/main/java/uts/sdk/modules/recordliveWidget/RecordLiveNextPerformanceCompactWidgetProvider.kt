/*
 * Renders a compact home-screen widget showing the soonest upcoming performance from a JSON
 * snapshot kept in shared preferences. Both system callbacks and the companion's updateAll route
 * each widget id through safelyUpdateWidget into updateOne. updateOne shows the locked layout
 * unless WidgetEntitlementStore reports pro access, and otherwise renders from the snapshot. If
 * rendering throws, it draws a refresh prompt instead. A missing or unparsable snapshot reads as
 * empty, so it produces the empty state rather than an error.
 */
package uts.sdk.modules.recordliveWidget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

class RecordLiveNextPerformanceCompactWidgetProvider : RecordLiveAsyncWidgetProvider() {
  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    appWidgetIds.forEach { widgetId ->
      safelyUpdateWidget(context, widgetId) { updateOne(context, appWidgetManager, widgetId) }
    }
  }

  override fun onEnabled(context: Context) {
    super.onEnabled(context)
    // After super runs, every placed instance is redrawn at once rather than waiting for the next
    // onUpdate.
    updateAll(context)
  }

  companion object {
    fun updateAll(context: Context) {
      val appWidgetManager = AppWidgetManager.getInstance(context)
      // Ids are looked up for this provider class, so the method can be called from outside a
      // widget callback and still reach every instance.
      val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, RecordLiveNextPerformanceCompactWidgetProvider::class.java))
      ids.forEach { widgetId -> safelyUpdateWidget(context, widgetId) { updateOne(context, appWidgetManager, widgetId) } }
    }

    private fun updateOne(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
      // Non-pro users get the locked layout and the snapshot is never read.
      if (!WidgetEntitlementStore.isPro(context)) {
        updateCompactLockedWidget(context, appWidgetManager, appWidgetId)
        return
      }
      // Any exception from renderOne, including RemoteViews or resource failures, still leaves the
      // widget with a refresh prompt instead of stale content.
      if (!runCatching({ renderOne(context, appWidgetManager, appWidgetId) }).isSuccess) {
        renderRefreshFallback(context, appWidgetManager, appWidgetId)
      }
    }

    private fun renderOne(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
      val now = System.currentTimeMillis()
      val snapshot = readSnapshot(context)
      val performance = snapshot.performances
        .asSequence()
        .filter { it.startedAtMs > now }
        .sortedWith(compareBy<CompactWidgetPerformance> { it.startedAtMs }.thenBy { it.id })
        .firstOrNull()
      val views = RemoteViews(context.packageName, R.layout.recordlive_next_performance_compact_widget)
      if (performance != null) {
        val dateText = compactDateText(performance.startedAtMs)
        views.setTextViewText(R.id.recordlive_compact_name, performance.name)
        views.setTextViewText(R.id.recordlive_compact_time, "Next: $dateText")
        views.setContentDescription(R.id.recordlive_compact_root, "下一场待观看：${performance.name}，$dateText")
        views.setOnClickPendingIntent(R.id.recordlive_compact_root, widgetLaunchPendingIntent(context, "next-performance-compact", performance.id))
      } else {
        // With nothing upcoming, hasMore decides between the refresh texts and the empty texts.
        // The click intent then carries no performance id.
        val hasMore = snapshot.hasMore
        views.setTextViewText(R.id.recordlive_compact_time, context.getString(if (hasMore) R.string.recordlive_widget_refresh_title else R.string.recordlive_compact_widget_empty_title))
        views.setTextViewText(R.id.recordlive_compact_name, context.getString(if (hasMore) R.string.recordlive_compact_widget_refresh_subtitle else R.string.recordlive_compact_widget_empty_subtitle))
        views.setContentDescription(R.id.recordlive_compact_root, context.getString(if (hasMore) R.string.recordlive_widget_refresh_description else R.string.recordlive_widget_empty_description))
        views.setOnClickPendingIntent(R.id.recordlive_compact_root, widgetLaunchPendingIntent(context, "next-performance-compact"))
      }
      appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Uses the same texts as the hasMore branch of renderOne. It needs no snapshot, so it cannot
     * fail on bad data.
     */
    private fun renderRefreshFallback(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
      val views = RemoteViews(context.packageName, R.layout.recordlive_next_performance_compact_widget)
      views.setTextViewText(R.id.recordlive_compact_time, context.getString(R.string.recordlive_widget_refresh_title))
      views.setTextViewText(R.id.recordlive_compact_name, context.getString(R.string.recordlive_compact_widget_refresh_subtitle))
      views.setContentDescription(R.id.recordlive_compact_root, context.getString(R.string.recordlive_widget_refresh_description))
      views.setOnClickPendingIntent(R.id.recordlive_compact_root, widgetLaunchPendingIntent(context, "next-performance-compact"))
      appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    private fun readSnapshot(context: Context): CompactWidgetSnapshot {
      return runCatching {
        val raw = context.getSharedPreferences("recordlive_widgets", Context.MODE_PRIVATE)
          .getString("snapshot.next-performance-compact", null)
          ?: return CompactWidgetSnapshot(emptyList(), false)
        val json = JSONObject(raw)
        // A missing array or any malformed item throws, and getOrElse then discards the whole
        // snapshot, not just the bad entry.
        val payload = json.getJSONArray("performances")
        val performances = buildList {
          for (index in 0 until payload.length()) {
            val item = payload.getJSONObject(index)
            add(
              CompactWidgetPerformance(
                id = item.getString("id"),
                name = item.getString("name"),
                startedAtMs = item.getLong("startedAtMs"),
              )
            )
          }
        }
        // optBoolean yields false when hasMore is absent.
        CompactWidgetSnapshot(performances, json.optBoolean("hasMore"))
      }.getOrElse { CompactWidgetSnapshot(emptyList(), false) }
    }

    private fun compactDateText(startedAtMs: Long): String {
      val formatter = DateTimeFormatter.ofPattern("MM/dd HH:mm", Locale.SIMPLIFIED_CHINESE)
      // Formatting uses the device's default zone, so epoch 0 renders as "01/01 00:00" under UTC
      // but "01/01 08:00" under UTC+8.
      return formatter.withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(startedAtMs))
    }
  }
}
