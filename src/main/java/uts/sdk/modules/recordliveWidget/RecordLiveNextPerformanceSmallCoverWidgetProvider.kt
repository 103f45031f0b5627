/*
 * Drives a home-screen widget that shows the earliest upcoming performance, either as a rounded
 * square poster or as a text card. updateOne checks the pro entitlement, then reads a JSON
 * snapshot from shared preferences and picks the next performance. It tries to decode that
 * performance's poster, then builds the cover layout or the text fallback and pushes it to the
 * manager. The system callbacks and updateAll both route every widget id through
 * safelyUpdateWidget. Every layout's root opens RecordLiveWidgetLaunchActivity with a deep link
 * naming the shown performance, or "root" when there is none.
 */
package uts.sdk.modules.recordliveWidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

import org.json.JSONObject

class RecordLiveNextPerformanceSmallCoverWidgetProvider : RecordLiveAsyncWidgetProvider() {
	override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
		// Each id is updated on its own, so one widget's update does not depend on another's.
		for (id in appWidgetIds) safelyUpdateWidget(context, id) { updateOne(context, appWidgetManager, id) }
	}
	override fun onEnabled(context: Context) {
		super.onEnabled(context)
		// Refreshes every placed instance as soon as the first one is enabled, without waiting for
		// a scheduled update.
		updateAll(context)
	}

	companion object {
		/**
		 * Side length in pixels of the square poster bitmap, and the smallest size the
		 * downsampling loop lets either side shrink to.
		 */
		private const val COVER_SIZE_PX = 432
		/**
		 * Converted to pixels with the display density, so a density of 2.75 gives a 66px radius.
		 */
		private const val WIDGET_CORNER_RADIUS_DP = 24f
		fun updateAll(context: Context) {
			val manager = AppWidgetManager.getInstance(context)
			val ids = manager.getAppWidgetIds(ComponentName(context, RecordLiveNextPerformanceSmallCoverWidgetProvider::class.java))
			for (id in ids) safelyUpdateWidget(context, id) { updateOne(context, manager, id) }
		}
		private fun updateOne(context: Context, manager: AppWidgetManager, appWidgetId: Int) {
			// Locked widgets return before the snapshot is read, so no performance data is shown.
			if (!WidgetEntitlementStore.isPro(context)) {
				updateLockedWidget(context, manager, appWidgetId, "next-performance-small-cover")
				return
			}
			val now = System.currentTimeMillis()
			val snapshot = readSnapshot(context)
			// Only performances strictly after now with lifecycle "upcoming" count; ties on start
			// time are broken by id so the same one is picked on every update.
			val next = snapshot.performances
				.filter { it.startedAtMs > now && it.lifecycle == "upcoming" }
				.sortedWith(compareBy<WidgetPerformance> { it.startedAtMs }.thenBy { it.id })
				.firstOrNull()
			// Passes posterPath then posterOriginalPath, in that order, to firstReadablePoster
			// with decodeCenterCrop as the decoder; no performance means no cover.
			val cover = next?.let { performance ->
				firstReadablePoster(listOf(performance.posterPath, performance.posterOriginalPath)) { path ->
					decodeCenterCrop(path, WIDGET_CORNER_RADIUS_DP * context.resources.displayMetrics.density)
				}
			}
			// The cover layout needs both a performance and a decoded poster; a missing poster
			// falls back to the text card, which also covers the no-performance case.
			val views = if (next != null && cover != null) {
				buildCoverViews(context, next, cover, now)
			} else {
				buildFallbackViews(context, next, snapshot.hasMore, now)
			}
			manager.updateAppWidget(appWidgetId, views)
		}
		private fun buildCoverViews(context: Context, performance: WidgetPerformance, poster: Bitmap, now: Long): RemoteViews {
			val views = RemoteViews(context.packageName, R.layout.recordlive_next_performance_small_cover_widget)
			views.setImageViewBitmap(R.id.recordlive_small_cover_poster, poster)
			// Footer reads like "05/01 19:30 · 3 天后".
			views.setTextViewText(R.id.recordlive_small_cover_footer, "${dateText(performance.startedAtMs)} · ${countdownText(performance.startedAtMs, now)}")
			views.setContentDescription(R.id.recordlive_small_cover_root, "下一场待观看：${performance.name}，${dateText(performance.startedAtMs)}")
			views.setOnClickPendingIntent(R.id.recordlive_small_cover_root, launchPendingIntent(context, performance.id))
			return views
		}
		private fun buildFallbackViews(context: Context, performance: WidgetPerformance?, hasMore: Boolean, now: Long): RemoteViews {
			val views = RemoteViews(context.packageName, R.layout.recordlive_next_performance_widget)
			// With no performance the empty state is shown; hasMore switches to the refresh
			// strings, meaning the snapshot has more data even though nothing upcoming passed the
			// filter.
			if (performance == null) {
				views.setViewVisibility(R.id.recordlive_widget_content, View.GONE)
				views.setViewVisibility(R.id.recordlive_widget_empty, View.VISIBLE)
				views.setContentDescription(
					R.id.recordlive_widget_root,
					context.getString(if (hasMore) R.string.recordlive_widget_refresh_description else R.string.recordlive_widget_empty_description)
				)
				views.setTextViewText(
					R.id.recordlive_widget_empty_title,
					context.getString(if (hasMore) R.string.recordlive_widget_refresh_title else R.string.recordlive_widget_empty_title)
				)
				views.setTextViewText(
					R.id.recordlive_widget_empty_subtitle,
					context.getString(if (hasMore) R.string.recordlive_widget_refresh_subtitle else R.string.recordlive_widget_empty_subtitle)
				)
				views.setOnClickPendingIntent(R.id.recordlive_widget_root, launchPendingIntent(context, null))
				return views
			}
			views.setViewVisibility(R.id.recordlive_widget_content, View.VISIBLE)
			views.setViewVisibility(R.id.recordlive_widget_empty, View.GONE)
			views.setTextViewText(R.id.recordlive_widget_chip, countdownText(performance.startedAtMs, now))
			views.setTextViewText(R.id.recordlive_widget_date, fallbackDateText(performance.startedAtMs))
			views.setTextViewText(R.id.recordlive_widget_name, performance.name)
			// Blank parts are dropped and an identical city and venue appear once, so the line can
			// be one name, two joined by " · ", or empty.
			val location = listOf(performance.city, performance.venue).filter { it.isNotBlank() }.distinct().joinToString(" · ")
			// An empty location hides its row rather than leaving a blank line.
			views.setViewVisibility(R.id.recordlive_widget_location, if (location.isNotBlank()) View.VISIBLE else View.GONE)
			views.setTextViewText(R.id.recordlive_widget_location, location)
			views.setContentDescription(R.id.recordlive_widget_root, "下一场待观看：${performance.name}，${fallbackDateText(performance.startedAtMs)}")
			views.setOnClickPendingIntent(R.id.recordlive_widget_root, launchPendingIntent(context, performance.id))
			return views
		}
		/**
		 * A missing key, bad JSON or any item lacking id, name, startedAtMs or lifecycle discards
		 * the whole snapshot and yields an empty list with hasMore false; optional fields default
		 * to empty strings.
		 */
		private fun readSnapshot(context: Context): CoverWidgetSnapshot = runCatching {
			val text = context.getSharedPreferences("recordlive_widgets", Context.MODE_PRIVATE)
				.getString("snapshot.next-performance-small-cover", null) ?: return CoverWidgetSnapshot(emptyList(), false)
			val source = JSONObject(text)
			val array = source.getJSONArray("performances")
			val items = mutableListOf<WidgetPerformance>()
			for (index in 0 until array.length()) {
				val item = array.getJSONObject(index)
				items += WidgetPerformance(
					id = item.getString("id"),
					name = item.getString("name"),
					startedAtMs = item.getLong("startedAtMs"),
					lifecycle = item.getString("lifecycle"),
					city = item.optString("city"),
					venue = item.optString("venue"),
					posterPath = item.optString("posterRelativePath"),
					posterOriginalPath = item.optString("posterOriginalRelativePath")
				)
			}
			CoverWidgetSnapshot(items, source.optBoolean("hasMore"))
		}.getOrElse { CoverWidgetSnapshot(emptyList(), false) }
		private fun decodeCenterCrop(path: String, cornerRadiusPx: Float): Bitmap? = runCatching {
			val posterPath = readablePosterPath(path) ?: return null
			// The first pass reads only the dimensions, so the sample size is chosen before any
			// pixels are allocated.
			val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
			BitmapFactory.decodeFile(posterPath, bounds)
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
				Log.w("RecordLiveWidget", "poster decode bounds failed")
				return null
			}
			// Downsample while both sides stay at least the cover size, then cap the decoded pixel count.
			var sampleSize = 1
			// Example: for 3000x2000 the size goes to 2 and then 4 (750x500); 8 would give 375 <
			// 432, so it stops at 4.
			while (bounds.outWidth / (sampleSize * 2) >= COVER_SIZE_PX && bounds.outHeight / (sampleSize * 2) >= COVER_SIZE_PX) {
				sampleSize *= 2
			}
			// For 20000x500 the first loop leaves 1, then this loop raises it to 4 (5000x125,
			// 625,000 pixels) to stay within 1,048,576 pixels.
			while ((bounds.outWidth / sampleSize).toLong() * (bounds.outHeight / sampleSize).toLong() > 1_048_576L) sampleSize *= 2
			val source = BitmapFactory.decodeFile(posterPath, BitmapFactory.Options().apply { inSampleSize = sampleSize })
			if (source == null) {
				Log.w("RecordLiveWidget", "poster pixel decode failed")
				return null
			}
			// The larger scale makes the image cover the square, so the overflow is cropped
			// equally on both sides.
			val scale = maxOf(COVER_SIZE_PX.toFloat() / source.width, COVER_SIZE_PX.toFloat() / source.height)
			// Example: 750x500 scales by 0.864 to 648x432, so dx is -108 and dy is 0.
			val dx = (COVER_SIZE_PX - source.width * scale) / 2f
			val dy = (COVER_SIZE_PX - source.height * scale) / 2f
			val output = Bitmap.createBitmap(COVER_SIZE_PX, COVER_SIZE_PX, Bitmap.Config.ARGB_8888)
			val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
				setLocalMatrix(Matrix().apply {
					postScale(scale, scale)
					postTranslate(dx, dy)
				})
			}
			// The rounded rectangle fills the output; pixels outside the corners stay transparent
			// because the new ARGB_8888 bitmap starts transparent.
			Canvas(output).drawRoundRect(RectF(0f, 0f, COVER_SIZE_PX.toFloat(), COVER_SIZE_PX.toFloat()), cornerRadiusPx, cornerRadiusPx, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { this.shader = shader })
			// The decoded source is freed once its pixels have been drawn into output.
			if (source !== output) source.recycle()
			output
		}.getOrElse { error ->
			Log.w("RecordLiveWidget", "poster decode failed (${error.javaClass.simpleName})")
			null
		}
		private fun dateText(startedAtMs: Long): String = DateTimeFormatter.ofPattern("MM/dd HH:mm", Locale.SIMPLIFIED_CHINESE)
			.withZone(ZoneId.systemDefault())
			.format(Instant.ofEpochMilli(startedAtMs))
		/**
		 * Adds the abbreviated weekday in Simplified Chinese to the plain date format, in the
		 * device's time zone.
		 */
		private fun fallbackDateText(startedAtMs: Long): String = DateTimeFormatter.ofPattern("MM/dd HH:mm EEE", Locale.SIMPLIFIED_CHINESE)
			.withZone(ZoneId.systemDefault())
			.format(Instant.ofEpochMilli(startedAtMs))
		private fun countdownText(startedAtMs: Long, now: Long): String {
			val delta = startedAtMs - now
			// Under one DAY_MS the result is whole hours truncated, so 90 minutes gives "1 h后" and
			// 30 minutes gives "0 h后".
			if (delta / DAY_MS == 0L) return "${delta / HOUR_MS} h后"
			val zone = ZoneId.systemDefault()
			val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
			val target = Instant.ofEpochMilli(startedAtMs).atZone(zone).toLocalDate()
			// Beyond that it counts calendar days in the system zone: from 23:00 to 01:00 two days
			// later (26 hours) it gives "2 天后".
			return "${ChronoUnit.DAYS.between(today, target)} 天后"
		}
		private fun launchPendingIntent(context: Context, targetId: String?): PendingIntent {
			val suffix = targetId ?: "root"
			val intent = Intent(context, RecordLiveWidgetLaunchActivity::class.java)
				.setData(Uri.parse("recordlive://widget/next-performance-small-cover/$suffix"))
				.putExtra("recordlive_widget_kind", "next-performance-small-cover")
			if (targetId != null) intent.putExtra("recordlive_widget_target_id", targetId)
			// Each target has its own data URI and request code, so intents for different
			// performances stay separate; FLAG_UPDATE_CURRENT replaces the extras of an existing
			// one.
			return PendingIntent.getActivity(context, "next-performance-small-cover$suffix".hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
		}
	}
}
