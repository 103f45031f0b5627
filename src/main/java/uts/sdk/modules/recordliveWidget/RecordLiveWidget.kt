/*
 * Shared plumbing for the home-screen widgets. Constants name the private SharedPreferences file,
 * the snapshot kinds with their versions and item caps, and the launch-intent extras. Snapshots,
 * the entitlement envelope and the per-widget rendered flags all live in that one preferences
 * file. Taps on any widget go through PendingIntents built by widgetLaunchPendingIntent, which
 * RecordLiveWidgetLaunchActivity reads back. Poster bitmaps are checked by readablePosterPath and
 * cropped by decodeWidgetCenterCrop.
 */
package uts.sdk.modules.recordliveWidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

internal const val PREFS_NAME = "recordlive_widgets"

private const val SNAPSHOT_KEY_PREFIX = "snapshot."

private const val LAUNCH_REQUEST_KEY = "launch_request"

internal const val EXTRA_WIDGET_KIND = "recordlive_widget_kind"

internal const val EXTRA_DESTINATION = "recordlive_widget_destination"

internal const val EXTRA_TARGET_ID = "recordlive_widget_target_id"

internal const val DESTINATION_CONTENT = "content"

internal const val DESTINATION_MEMBERSHIP = "membership"

internal const val DESTINATION_IMPRINTS = "imprints"

internal const val HOUR_MS = 60L * 60L * 1000L

internal const val DAY_MS = 24L * HOUR_MS

private const val WANT_SEE_MEDIUM_KIND = "want-see-medium"

internal const val WANT_SEE_MEDIUM_VERSION = 1

internal const val WANT_SEE_MEDIUM_MAX_ITEMS = 64

private const val PUBLICATION_VERSION = 1

internal const val ENTITLEMENT_KEY = "entitlement.launcher-widgets"

internal const val ENTITLEMENT_VERSION = 1

private const val NEXT_PERFORMANCE_KIND = "next-performance"

internal const val NEXT_PERFORMANCE_VERSION = 2

internal const val NEXT_PERFORMANCE_MAX_ITEMS = 64

private const val NEXT_PERFORMANCE_COVER_KIND = "next-performance-cover"

internal const val NEXT_PERFORMANCE_COVER_VERSION = 1

internal const val NEXT_PERFORMANCE_COVER_MAX_ITEMS = 64

private const val NEXT_PERFORMANCE_COMPACT_KIND = "next-performance-compact"

internal const val NEXT_PERFORMANCE_COMPACT_VERSION = 1

internal const val NEXT_PERFORMANCE_COMPACT_MAX_ITEMS = 64

private const val NEXT_PERFORMANCE_SMALL_COVER_KIND = "next-performance-small-cover"

internal const val NEXT_PERFORMANCE_SMALL_COVER_VERSION = 1

internal const val NEXT_PERFORMANCE_SMALL_COVER_MAX_ITEMS = 64

private const val MONTH_CALENDAR_KIND = "month-calendar"

internal const val MONTH_CALENDAR_VERSION = 1

internal const val MONTH_CALENDAR_MAX_ITEMS = 124

private const val WEEK_CALENDAR_KIND = "week-calendar"

internal const val WEEK_CALENDAR_VERSION = 1

internal const val WEEK_CALENDAR_MAX_ITEMS = 28

/**
 * A single thread, so widget work submitted here runs one task at a time in submission order.
 */
internal val widgetWorker: ExecutorService = Executors.newSingleThreadExecutor()

/**
 * True while a refresh task is queued but has not yet started.
 */
private val publicationRefreshQueued = AtomicBoolean(false)

internal fun enqueuePublicationRefresh(context: Context) {
    // Coalesces bursts: only the caller that flips false to true submits a task, and the others
    // return at once.
    if (!publicationRefreshQueued.compareAndSet(false, true)) return
    widgetWorker.execute {
        // Cleared before updateAll rather than after, so a request that arrives during an update
        // queues one more run instead of being dropped.
        publicationRefreshQueued.set(false)
        WidgetProviderRegistry.updateAll(context)
    }
}

internal fun safelyUpdateWidget(context: Context, widgetId: Int, render: () -> Unit) {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    // One flag per widget id, e.g. "rendered.42", stored next to the snapshots.
    val key = "rendered.$widgetId"
    // Passes the stored flag, the render lambda and three callbacks: one records this widget as
    // rendered, one logs a failure by exception class name only, and one pushes a fallback view.
    recoverWidgetUpdate(
        prefs.getBoolean(key, false),
        render,
        {
            // apply writes asynchronously, so the flag may not be on disk yet when this returns.
            prefs.edit().putBoolean(key, true).apply()
            Log.d("RecordLiveWidget", "submitted widget=$widgetId")
        },
        { error ->
            Log.e(
                "RecordLiveWidget",
                "render failed widget=$widgetId (${error.javaClass.simpleName})",
            )
        },
        {
            // The fallback borrows the want-see-medium layout. It hides the content, shows the
            // refresh title in the empty state and makes the whole root open the app.
            val fallback = RemoteViews(context.packageName, R.layout.recordlive_want_see_medium_widget)
            fallback.setViewVisibility(R.id.recordlive_medium_content, View.GONE)
            fallback.setViewVisibility(R.id.recordlive_medium_empty, View.VISIBLE)
            fallback.setTextViewText(
                R.id.recordlive_medium_empty_text,
                context.getString(R.string.recordlive_widget_refresh_title),
            )
            fallback.setOnClickPendingIntent(
                R.id.recordlive_medium_root,
                widgetLaunchPendingIntent(context, WANT_SEE_MEDIUM_KIND),
            )
            AppWidgetManager.getInstance(context).updateAppWidget(widgetId, fallback)
        },
    )
}

/**
 * Key is the prefix plus the kind, e.g. "month-calendar" reads "snapshot.month-calendar". Callers
 * get either validated, parsed JSON or an exception, never null.
 */
internal fun readRequiredWidgetSnapshot(context: Context, kind: String): JSONObject {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val payload = prefs.getString(SNAPSHOT_KEY_PREFIX + kind, null)
    if (payload == null) {
        Log.w("RecordLiveWidget", "snapshot missing kind=$kind")
        throw IllegalStateException("Widget snapshot missing")
    }
    try {
        // The bridge validates the raw string before it is parsed. Any exception from either step
        // is logged and rethrown unchanged.
        RecordLiveWidgetBridge.validateSnapshot(kind, payload)
        return JSONObject(payload)
    } catch (error: Exception) {
        Log.e("RecordLiveWidget", "snapshot invalid kind=$kind (${error.javaClass.simpleName})")
        throw error
    }
}

internal fun readablePosterPath(path: String): String? {
    if (path.isBlank()) return null
    val normalized = if (path.startsWith("file://")) {
        Uri.parse(path).path ?: return null
    } else {
        path
    }
    val file = File(normalized)
    if (!file.isFile || !file.canRead()) {
        Log.w("RecordLiveWidget", "poster file unavailable")
        return null
    }
    return normalized
}

internal fun widgetLaunchPendingIntent(
    context: Context,
    widgetKind: String,
    targetId: String? = null,
    destination: String = DESTINATION_CONTENT,
): PendingIntent {
    // Membership ignores targetId. Any other destination collapses to the target id or "root", so
    // a non-membership destination such as imprints is carried only by the extra.
    val safeDestination = if (destination == DESTINATION_MEMBERSHIP) {
        DESTINATION_MEMBERSHIP
    } else {
        targetId ?: "root"
    }
    // The data URI differs per kind and destination, so intents for different targets do not match
    // one another and each keeps its own extras.
    val intent = Intent(context, RecordLiveWidgetLaunchActivity::class.java)
        .setData(Uri.parse("recordlive://widget/$widgetKind/$safeDestination"))
        .putExtra(EXTRA_WIDGET_KIND, widgetKind)
        .putExtra(EXTRA_DESTINATION, destination)
    if (targetId != null) {
        intent.putExtra(EXTRA_TARGET_ID, targetId)
    }
    // The request code hashes the same pair, e.g. "week-calendarroot". FLAG_UPDATE_CURRENT
    // refreshes the extras of a matching PendingIntent, and FLAG_IMMUTABLE stops the host from
    // altering it.
    return PendingIntent.getActivity(
        context,
        "$widgetKind$safeDestination".hashCode(),
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
}

/**
 * Shows the Pro lock layout for any widget kind; a tap carries that kind to the membership
 * destination.
 */
internal fun updateLockedWidget(
    context: Context,
    manager: AppWidgetManager,
    appWidgetId: Int,
    widgetKind: String,
) {
    val views = RemoteViews(context.packageName, R.layout.recordlive_widget_pro_locked)
    views.setContentDescription(
        R.id.recordlive_widget_pro_root,
        context.getString(R.string.recordlive_widget_pro_description),
    )
    views.setOnClickPendingIntent(
        R.id.recordlive_widget_pro_root,
        widgetLaunchPendingIntent(context, widgetKind, destination = DESTINATION_MEMBERSHIP),
    )
    manager.updateAppWidget(appWidgetId, views)
}

/**
 * Compact counterpart with its own lock layout; the launch kind is fixed to
 * next-performance-compact.
 */
internal fun updateCompactLockedWidget(
    context: Context,
    manager: AppWidgetManager,
    appWidgetId: Int,
) {
    val views = RemoteViews(
        context.packageName,
        R.layout.recordlive_next_performance_compact_widget_pro_locked,
    )
    views.setContentDescription(
        R.id.recordlive_compact_pro_root,
        context.getString(R.string.recordlive_widget_pro_description),
    )
    views.setOnClickPendingIntent(
        R.id.recordlive_compact_pro_root,
        widgetLaunchPendingIntent(
            context,
            NEXT_PERFORMANCE_COMPACT_KIND,
            destination = DESTINATION_MEMBERSHIP,
        ),
    )
    manager.updateAppWidget(appWidgetId, views)
}

// Downsamples by powers of two while the image still covers the target, then center-crops and scales to the
// target size in one shader pass. Any failure yields null.
internal fun decodeWidgetCenterCrop(path: String, targetWidthPx: Int, targetHeightPx: Int): Bitmap? {
    return runCatching {
        // A return inside runCatching's inline lambda exits decodeWidgetCenterCrop itself, so this
        // null skips getOrNull.
        if (path.isBlank() || targetWidthPx <= 0 || targetHeightPx <= 0) return null
        val bounds = BitmapFactory.Options().also { it.inJustDecodeBounds = true }
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sampleSize = 1
        // For a 4000x3000 file and a 400x200 target, halving passes at 2 (2000x1500) and 4
        // (1000x750) and reaches 8 (500x375). At 16 the width would be 250, below 400, so it stops
        // at 8.
        while (
            bounds.outWidth / (sampleSize * 2) >= targetWidthPx &&
            bounds.outHeight / (sampleSize * 2) >= targetHeightPx
        ) {
            sampleSize *= 2
        }
        val options = BitmapFactory.Options().also {
            it.inSampleSize = sampleSize
            // RGB_565 uses half the memory of ARGB_8888 but has no alpha, so transparent areas are
            // lost.
            it.inPreferredConfig = Bitmap.Config.RGB_565
        }
        val source = BitmapFactory.decodeFile(path, options) ?: return null
        // The larger ratio makes the image cover both sides. For a 500x375 decode into 400x200,
        // max(0.8, 0.533) is 0.8, giving 400x300.
        val scale = maxOf(
            targetWidthPx.toFloat() / source.width,
            targetHeightPx.toFloat() / source.height,
        )
        val visibleWidth = source.width * scale
        val visibleHeight = source.height * scale
        val output = Bitmap.createBitmap(targetWidthPx, targetHeightPx, Bitmap.Config.RGB_565)
        val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
            setLocalMatrix(
                Matrix().apply {
                    postScale(scale, scale)
                    // Centres the overflow. In the example that is (0, -50), trimming 50px from
                    // the top and bottom.
                    postTranslate(
                        (targetWidthPx - visibleWidth) / 2f,
                        (targetHeightPx - visibleHeight) / 2f,
                    )
                },
            )
        }
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            setShader(shader)
        }
        canvas.drawRect(0f, 0f, targetWidthPx.toFloat(), targetHeightPx.toFloat(), paint)
        // The decoded source is no longer needed once drawn into output, so its pixels are
        // released right away.
        if (source !== output) {
            source.recycle()
        }
        output
    }.getOrNull()
}

internal fun launchRecordLiveApp(context: Context) {
    // Does nothing when the package has no launcher intent.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
    // NEW_TASK is needed when the context is not an activity. CLEAR_TOP with SINGLE_TOP brings an
    // existing launcher instance forward instead of stacking a new one.
    intent.addFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TOP or
            Intent.FLAG_ACTIVITY_SINGLE_TOP or
            Intent.FLAG_ACTIVITY_NEW_TASK,
    )
    context.startActivity(intent)
}
