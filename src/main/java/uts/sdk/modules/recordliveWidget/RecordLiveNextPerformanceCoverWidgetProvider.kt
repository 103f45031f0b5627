/*
 * Shows the soonest upcoming performance from a stored widget snapshot on a home-screen widget,
 * with a countdown, name, date, location and a poster cropped to a fixed size. Both onUpdate and
 * updateAll pass each widget id through safelyUpdateWidget into updateOne. updateOne checks
 * entitlement first, then reads the snapshot, picks one performance and fills a single
 * RemoteViews. Poster pixels come from decodeCenterCrop, which samples the file down and draws it
 * into a rounded 252×336 bitmap. A tap opens RecordLiveWidgetLaunchActivity through a
 * PendingIntent keyed by the chosen performance id, or by "root" when none is shown.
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
import android.text.format.DateUtils
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

class RecordLiveNextPerformanceCoverWidgetProvider : RecordLiveAsyncWidgetProvider() {
    /**
     * Each id the system passes gets its own safelyUpdateWidget call, so each update is wrapped on
     * its own.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            safelyUpdateWidget(context, appWidgetId) {
                updateOne(context, appWidgetManager, appWidgetId)
            }
        }
    }

    /**
     * Android calls onEnabled when the first instance of this provider is placed, and here that
     * also refreshes every placed instance.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        updateAll(context)
    }

    companion object {
        /**
         * Fixed output size of the poster bitmap in pixels, a 3:4 ratio. decodeCenterCrop also
         * uses it as the target when choosing a sample size.
         */
        private const val POSTER_WIDTH_PX = 252
        private const val POSTER_HEIGHT_PX = 336
        /**
         * This is scaled by display density where it is used, so on a density-3 screen it becomes
         * 12 px.
         */
        private const val POSTER_CORNER_RADIUS_DP = 4f

        /**
         * Finds every widget id bound to this provider class and updates each one. It works the
         * same as onUpdate but needs no ids from the system.
         */
        fun updateAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val appWidgetIds = manager.getAppWidgetIds(
                ComponentName(context, RecordLiveNextPerformanceCoverWidgetProvider::class.java),
            )
            for (appWidgetId in appWidgetIds) {
                safelyUpdateWidget(context, appWidgetId) {
                    updateOne(context, manager, appWidgetId)
                }
            }
        }

        private fun updateOne(context: Context, manager: AppWidgetManager, appWidgetId: Int) {
            // Without pro entitlement the locked layout is shown, and the snapshot is never read.
            if (!WidgetEntitlementStore.isPro(context)) {
                updateLockedWidget(
                    context,
                    manager,
                    appWidgetId,
                    "next-performance-cover",
                )
                return
            }
            // now is read once, so the filter and the countdown work from the same moment.
            val now = System.currentTimeMillis()
            val snapshot = readSnapshot(context)
            // Only performances with lifecycle "upcoming" that start strictly after now qualify.
            // Ties on start time are broken by id, so the pick is stable: two shows at the same
            // time with ids "a" and "b" give "a".
            val next = snapshot.performances
                .asSequence()
                .filter { it.startedAtMs > now && it.lifecycle == "upcoming" }
                .sortedWith(compareBy<WidgetPerformance> { it.startedAtMs }.thenBy { it.id })
                .firstOrNull()
            val views = RemoteViews(context.packageName, R.layout.recordlive_next_performance_cover_widget)
            // Empty state: with hasMore set it shows the refresh title and description, otherwise
            // the same empty-state string serves as both text and description. A tap launches with
            // no target id.
            if (next == null) {
                views.setViewVisibility(R.id.recordlive_cover_content, View.GONE)
                views.setViewVisibility(R.id.recordlive_cover_empty, View.VISIBLE)
                views.setTextViewText(
                    R.id.recordlive_cover_empty_text,
                    context.getString(
                        if (snapshot.hasMore) R.string.recordlive_widget_refresh_title
                        else R.string.recordlive_want_see_medium_empty,
                    ),
                )
                val emptyDescription = context.getString(
                    if (snapshot.hasMore) R.string.recordlive_widget_refresh_description
                    else R.string.recordlive_want_see_medium_empty,
                )
                views.setContentDescription(R.id.recordlive_cover_root, emptyDescription)
                views.setOnClickPendingIntent(R.id.recordlive_cover_root, launchPendingIntent(context, null))
            } else {
                views.setViewVisibility(R.id.recordlive_cover_content, View.VISIBLE)
                views.setViewVisibility(R.id.recordlive_cover_empty, View.GONE)
                views.setTextViewText(R.id.recordlive_cover_next, "Next: " + countdownText(next.startedAtMs, now))
                views.setTextViewText(R.id.recordlive_cover_name, next.name)
                views.setTextViewText(R.id.recordlive_cover_date, dateText(next.startedAtMs))
                // Blank parts are dropped and duplicates merged before joining with " · ", so city
                // "X" with venue "X" shows "X" once. When both are blank the whole location row is
                // hidden.
                val location = listOf(next.city, next.venue)
                    .filter { it.isNotBlank() }
                    .distinct()
                    .joinToString(" · ")
                views.setViewVisibility(
                    R.id.recordlive_cover_location_row,
                    if (location.isBlank()) View.GONE else View.VISIBLE,
                )
                views.setTextViewText(R.id.recordlive_cover_location, location)
                // 任何候选解码为 null 都走 drawable 占位。
                val posterBitmap = firstReadablePoster(
                    listOf(next.posterPath, next.posterOriginalPath),
                ) { path ->
                    decodeCenterCrop(
                        path,
                        POSTER_CORNER_RADIUS_DP * context.resources.displayMetrics.density,
                    )
                }
                // If no candidate path decodes to a bitmap, the drawable placeholder is used.
                if (posterBitmap == null) {
                    views.setImageViewResource(
                        R.id.recordlive_cover_poster,
                        R.drawable.recordlive_widget_poster_placeholder,
                    )
                } else {
                    views.setImageViewBitmap(R.id.recordlive_cover_poster, posterBitmap)
                }
                // The accessibility description is built from the same name and formatted date
                // that are shown on screen.
                views.setContentDescription(
                    R.id.recordlive_cover_root,
                    "下一场待观看：" + next.name + "，" + dateText(next.startedAtMs),
                )
                views.setOnClickPendingIntent(
                    R.id.recordlive_cover_root,
                    launchPendingIntent(context, next.id),
                )
            }
            // Each id receives a complete RemoteViews, which replaces whatever the widget showed
            // before.
            manager.updateAppWidget(appWidgetId, views)
        }

        /**
         * id, name, startedAtMs and lifecycle are read with org.json getters, which throw when the
         * field is missing. The remaining fields use optString and optBoolean, so absent values
         * become blank or false.
         */
        private fun readSnapshot(context: Context): CoverWidgetSnapshot {
            val root = readRequiredWidgetSnapshot(context, "next-performance-cover")
            val performances = root.getJSONArray("performances")
            return CoverWidgetSnapshot(
                performances = buildList(performances.length()) {
                    for (index in 0 until performances.length()) {
                        val item = performances.getJSONObject(index)
                        add(
                            WidgetPerformance(
                                id = item.getString("id"),
                                name = item.getString("name"),
                                startedAtMs = item.getLong("startedAtMs"),
                                lifecycle = item.getString("lifecycle"),
                                city = item.optString("city"),
                                venue = item.optString("venue"),
                                posterPath = item.optString("posterRelativePath"),
                                posterOriginalPath = item.optString("posterOriginalRelativePath"),
                            ),
                        )
                    }
                },
                hasMore = root.optBoolean("hasMore"),
            )
        }

        // 先读真实像素边界再采样，避免直接创建远大于 widget 目标尺寸的 Bitmap。
        private fun decodeCenterCrop(path: String, cornerRadiusPx: Float): Bitmap? {
            // The early returns inside the lambda leave the whole function with null. Any thrown
            // exception is logged by class name only, and the function then returns null.
            return runCatching {
                val safePath = readablePosterPath(path) ?: return null
                // This first pass only fills outWidth and outHeight. No pixel memory is allocated.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(safePath, bounds)
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                    Log.w("RecordLiveWidget", "poster decode bounds failed")
                    return null
                }

                // Doubles the sample size while one more halving would still keep both sides at or
                // above the target. Example: for a 2000×3000 image, 1 becomes 2 (1000×1500), then
                // 4 (500×750), and it stops because 2000/8 = 250 < 252.
                var sampleSize = 1
                while (bounds.outWidth / (sampleSize * 2) >= POSTER_WIDTH_PX &&
                    bounds.outHeight / (sampleSize * 2) >= POSTER_HEIGHT_PX
                ) {
                    sampleSize *= 2
                }
                // Second bound: keeps doubling until the estimated decoded area is at most
                // 1,048,576 pixels. For the 500×750 example the area is 375,000, so nothing
                // changes.
                val maxPixels = 1_048_576L
                while ((bounds.outWidth / sampleSize).toLong() * (bounds.outHeight / sampleSize) > maxPixels) {
                    sampleSize *= 2
                }
                val sampled = BitmapFactory.decodeFile(
                    safePath,
                    BitmapFactory.Options().apply { inSampleSize = sampleSize },
                )
                if (sampled == null) {
                    Log.w("RecordLiveWidget", "poster pixel decode failed")
                    return null
                }

                // The larger of the two ratios makes the image cover both target sides, and the
                // overflow is split evenly. Example: 500×750 gives scale max(0.504, 0.448) =
                // 0.504, which is 252×378, so dx = 0 and dy = −21 crops 21 px top and bottom.
                val scale = maxOf(
                    POSTER_WIDTH_PX / sampled.width.toFloat(),
                    POSTER_HEIGHT_PX / sampled.height.toFloat(),
                )
                val dx = (POSTER_WIDTH_PX - sampled.width * scale) / 2f
                val dy = (POSTER_HEIGHT_PX - sampled.height * scale) / 2f
                val output = Bitmap.createBitmap(
                    POSTER_WIDTH_PX,
                    POSTER_HEIGHT_PX,
                    Bitmap.Config.ARGB_8888,
                )
                // The shader's local matrix scales first and then translates the sampled image.
                // Drawing a rounded rect filled by that shader clips the corners, and the paint
                // flags smooth both the edges and the scaled pixels.
                val shader = BitmapShader(sampled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                val matrix = Matrix().apply {
                    postScale(scale, scale)
                    postTranslate(dx, dy)
                }
                shader.setLocalMatrix(matrix)
                Canvas(output).drawRoundRect(
                    RectF(0f, 0f, POSTER_WIDTH_PX.toFloat(), POSTER_HEIGHT_PX.toFloat()),
                    cornerRadiusPx,
                    cornerRadiusPx,
                    Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                        this.shader = shader
                    },
                )
                // The sampled bitmap is recycled once its pixels are drawn into output, and output
                // is the returned value.
                if (sampled !== output) sampled.recycle()
                output
            }.onFailure {
                Log.w("RecordLiveWidget", "poster decode failed (${it.javaClass.simpleName})")
            }.getOrNull()
        }

        /**
         * Formats the start time in the device's current zone, with Simplified Chinese weekday
         * names. A new formatter is built on each call.
         */
        private fun dateText(startedAtMs: Long): String {
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm EEE", Locale.SIMPLIFIED_CHINESE)
                .withZone(ZoneId.systemDefault())
            return formatter.format(Instant.ofEpochMilli(startedAtMs))
        }

        /**
         * When the gap is under one whole day, integer division gives 0 and it shows truncated
         * whole hours, so 23h59m shows "23 h后". Otherwise it counts calendar days between local
         * dates: 23:00 today to 01:00 two days later is 26 hours but shows 2.
         */
        private fun countdownText(startedAtMs: Long, now: Long): String {
            val durationMs = startedAtMs - now
            return if (durationMs / DateUtils.DAY_IN_MILLIS == 0L) {
                "${durationMs / DateUtils.HOUR_IN_MILLIS} h后"
            } else {
                val zone = ZoneId.systemDefault()
                val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
                val event = Instant.ofEpochMilli(startedAtMs).atZone(zone).toLocalDate()
                val days = ChronoUnit.DAYS.between(today, event)
                "$days 天后"
            }
        }

        /**
         * The data URI differs per target, so intents for different performances do not compare
         * equal. The request code is a hash of the kind plus the target. FLAG_UPDATE_CURRENT
         * refreshes the extras of a matching existing PendingIntent.
         */
        private fun launchPendingIntent(context: Context, targetId: String?): PendingIntent {
            val uniqueTarget = targetId ?: "root"
            val intent = Intent(
                context,
                RecordLiveWidgetLaunchActivity::class.java,
            ).setData(
                Uri.parse("recordlive://widget/next-performance-cover/$uniqueTarget"),
            ).putExtra("recordlive_widget_kind", "next-performance-cover")
            // The target id extra is set only when a performance is shown, and the empty state
            // sends only the kind.
            if (targetId != null) {
                intent.putExtra("recordlive_widget_target_id", targetId)
            }
            return PendingIntent.getActivity(
                context,
                "next-performance-cover$uniqueTarget".hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
    }
}
