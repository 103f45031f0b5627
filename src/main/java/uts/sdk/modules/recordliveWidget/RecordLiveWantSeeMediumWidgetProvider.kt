/*
 * Renders a home-screen widget that lists up to two upcoming performances and a count of
 * performances still to watch. onUpdate and onEnabled (through updateAll) pass each widget id
 * through safelyUpdateWidget to updateOne. updateOne shows a locked layout unless
 * WidgetEntitlementStore.isPro reports pro; otherwise it calls renderOne. renderOne reads the
 * "want-see-medium" JSON snapshot, filters and sorts its performances, fills a RemoteViews layout
 * through bindItem and the date and countdown helpers, attaches a launch intent and pushes the
 * views to AppWidgetManager. No state is kept between calls: each update rereads the snapshot and
 * the clock.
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

class RecordLiveWantSeeMediumWidgetProvider : RecordLiveAsyncWidgetProvider() {
  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    for (appWidgetId in appWidgetIds) {
      safelyUpdateWidget(context, appWidgetId) {
        updateOne(context, appWidgetManager, appWidgetId)
      }
    }
  }

  override fun onEnabled(context: Context) {
    super.onEnabled(context)
    // onEnabled runs when the first instance is added, so every existing instance is drawn at once
    // rather than waiting for the next scheduled update.
    updateAll(context)
  }

  companion object {
    fun updateAll(context: Context) {
      val appWidgetManager = AppWidgetManager.getInstance(context)
      // This looks up the ids of all placed instances of this provider, so updateAll can be called
      // from outside a broadcast.
      val appWidgetIds = appWidgetManager.getAppWidgetIds(
        ComponentName(context, RecordLiveWantSeeMediumWidgetProvider::class.java)
      )

      for (appWidgetId in appWidgetIds) {
        safelyUpdateWidget(context, appWidgetId) {
          updateOne(context, appWidgetManager, appWidgetId)
        }
      }
    }

    private fun updateOne(context: Context, manager: AppWidgetManager, appWidgetId: Int) {
      if (!WidgetEntitlementStore.isPro(context)) {
        updateLockedWidget(context, manager, appWidgetId, "want-see-medium")
        return
      }

      renderOne(context, manager, appWidgetId)
    }

    private fun renderOne(context: Context, manager: AppWidgetManager, appWidgetId: Int) {
      val now = System.currentTimeMillis()
      val snapshot = readSnapshot(context)
      // Every entry whose start is at or before now counts as already watched, whatever its
      // lifecycle value.
      val completedWatched = snapshot.performances.count { it.startedAtMs <= now }
      // Only future entries marked "upcoming" are kept. Ties on start time are broken by id, so
      // the two rows shown stay in a stable order.
      val performances = snapshot.performances.asSequence()
        .filter { it.startedAtMs > now && it.lifecycle == "upcoming" }
        .sortedWith(compareBy<WidgetPerformance> { it.startedAtMs }.thenBy { it.id })
        .take(2)
        .toList()
      // Started entries are taken off the snapshot total, but the result never drops below the
      // number of rows shown. For example, total 5 with 4 started and 2 listed gives max(1, 2) =
      // 2.
      val totalWatchCount = maxOf(snapshot.total - completedWatched, performances.size)
      val views = RemoteViews(context.packageName, R.layout.recordlive_want_see_medium_widget)
      val isEmpty = performances.isEmpty()

      // The content and empty panels are mutually exclusive, and both are driven by the same
      // isEmpty flag.
      views.setViewVisibility(R.id.recordlive_medium_content, if (isEmpty) View.GONE else View.VISIBLE)
      views.setViewVisibility(R.id.recordlive_medium_empty, if (isEmpty) View.VISIBLE else View.GONE)
      views.setTextViewText(R.id.recordlive_medium_total, totalWatchCount.toString())
      bindItem(views, 0, performances.getOrNull(0), now)
      bindItem(views, 1, performances.getOrNull(1), now)
      views.setTextViewText(
        R.id.recordlive_medium_empty_text,
        context.getString(
          if (isEmpty && snapshot.hasMore) {
            R.string.recordlive_widget_refresh_title
          } else {
            R.string.recordlive_want_see_medium_empty
          }
        ),
      )
      views.setContentDescription(
        R.id.recordlive_medium_root,
        if (isEmpty) {
          context.getString(
            if (snapshot.hasMore) {
              R.string.recordlive_widget_refresh_description
            } else {
              R.string.recordlive_want_see_medium_empty
            }
          )
        } else {
          "有 $totalWatchCount 场演出待您观看"
        }
      )
      views.setOnClickPendingIntent(R.id.recordlive_medium_root, launchPendingIntent(context))
      manager.updateAppWidget(appWidgetId, views)
    }

    private fun bindItem(
      views: RemoteViews,
      index: Int,
      performance: WidgetPerformance?,
      now: Long
    ) {
      // Index 0 selects the first row's view ids; any other index selects the second row's.
      val itemId = if (index == 0) R.id.recordlive_medium_item_1 else R.id.recordlive_medium_item_2
      val dateId = if (index == 0) R.id.recordlive_medium_date_1 else R.id.recordlive_medium_date_2
      val chipId = if (index == 0) R.id.recordlive_medium_chip_1 else R.id.recordlive_medium_chip_2
      val nameId = if (index == 0) R.id.recordlive_medium_name_1 else R.id.recordlive_medium_name_2

      // Visibility is set before the null check, so a missing performance hides its row. With only
      // one upcoming entry, the second row stays hidden.
      views.setViewVisibility(itemId, if (performance == null) View.GONE else View.VISIBLE)
      if (performance == null) return
      views.setTextViewText(dateId, mediumDateText(performance.startedAtMs))
      views.setTextViewText(chipId, countdownText(performance.startedAtMs, now))
      views.setTextViewText(nameId, performance.name)
    }

    private fun readSnapshot(context: Context): MediumWidgetSnapshot {
      val raw = readRequiredWidgetSnapshot(context, "want-see-medium")
      // Required keys read with get* throw JSONException when they are missing or have the wrong
      // type. The city, venue and hasMore fields use opt* and do not throw; hasMore reads as false
      // when absent.
      val rawPerformances = raw.getJSONArray("performances")
      val performances = mutableListOf<WidgetPerformance>()
      for (index in 0 until rawPerformances.length()) {
        val performance = rawPerformances.getJSONObject(index)
        performances += WidgetPerformance(
          id = performance.getString("id"),
          name = performance.getString("name"),
          startedAtMs = performance.getLong("startedAtMs"),
          lifecycle = performance.getString("lifecycle"),
          city = performance.optString("city"),
          venue = performance.optString("venue")
        )
      }
      return MediumWidgetSnapshot(
        total = raw.getInt("total"),
        performances = performances,
        hasMore = raw.optBoolean("hasMore")
      )
    }

    private fun mediumDateText(startedAtMs: Long): String {
      // Dates use the device's current zone and Chinese weekday names, and the formatter is
      // rebuilt on each call.
      val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm EEE", Locale.SIMPLIFIED_CHINESE)
        .withZone(ZoneId.systemDefault())
      return formatter.format(Instant.ofEpochMilli(startedAtMs))
    }

    // Under one day away: hours left; otherwise calendar days between the two local dates.
    private fun countdownText(startedAtMs: Long, now: Long): String {
      // A start 26 hours away does not count as under a day. At 23:00 on day 1, a start at 01:00
      // on day 3 is two local dates later and gives "2 天后". Integer division truncates, so 23h59m
      // left shows "23 h后".
      val distanceMs = startedAtMs - now
      if (distanceMs / DAY_MS == 0L) {
        return "${distanceMs / HOUR_MS} h后"
      }
      val zone = ZoneId.systemDefault()
      val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
      val startDate = Instant.ofEpochMilli(startedAtMs).atZone(zone).toLocalDate()
      return "${ChronoUnit.DAYS.between(today, startDate)} 天后"
    }

    private fun launchPendingIntent(context: Context): PendingIntent {
      val intent = Intent(context, RecordLiveWidgetLaunchActivity::class.java).apply {
        // The kind-specific data URI and extra let the launch activity tell which widget kind was
        // tapped.
        data = Uri.parse("recordlive://widget/want-see-medium/root")
        putExtra("recordlive_widget_kind", "want-see-medium")
      }
      return PendingIntent.getActivity(
        context,
        "want-see-medium".hashCode(),
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
    }
  }
}
