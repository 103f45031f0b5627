/*
 * Maps seven widget kind strings to their AppWidgetProvider classes and refreshes providers by
 * kind. The kind list drives both reverse lookup and bulk refresh. providerClass and update each
 * repeat the same seven strings in their own when branches, so adding a kind means editing all
 * three places. Unknown kinds yield null or no update.
 */
package uts.sdk.modules.recordliveWidget

import android.appwidget.AppWidgetProvider
import android.content.Context
import android.util.Log

object WidgetProviderRegistry {
	/**
	 * This order is the order in which updateAll refreshes kinds and getWidgetKinds reports them.
	 */
	private val widgetKinds = listOf(
		"next-performance",
		"next-performance-compact",
		"next-performance-cover",
		"next-performance-small-cover",
		"want-see-medium",
		"month-calendar",
		"week-calendar"
	)

	fun getWidgetKinds(): List<String> {
		return widgetKinds
	}

	/**
	 * Reverse lookup by comparing each kind's provider class name. For example, the fully
	 * qualified name of RecordLiveWeekCalendarWidgetProvider gives week-calendar, while a null or
	 * unmatched name returns null.
	 */
	fun widgetKind(providerClassName: String?): String? {
		return widgetKinds.firstOrNull { widgetKind ->
			providerClass(widgetKind)?.name == providerClassName
		}
	}

	fun providerClass(widgetKind: String): Class<out AppWidgetProvider>? {
		return when (widgetKind) {
			"next-performance" -> RecordLiveNextPerformanceWidgetProvider::class.java
			"next-performance-compact" -> RecordLiveNextPerformanceCompactWidgetProvider::class.java
			"next-performance-cover" -> RecordLiveNextPerformanceCoverWidgetProvider::class.java
			"next-performance-small-cover" -> RecordLiveNextPerformanceSmallCoverWidgetProvider::class.java
			"want-see-medium" -> RecordLiveWantSeeMediumWidgetProvider::class.java
			"month-calendar" -> RecordLiveMonthCalendarWidgetProvider::class.java
			"week-calendar" -> RecordLiveWeekCalendarWidgetProvider::class.java
			else -> null
		}
	}

	/**
	 * Unknown kinds match no branch and do nothing, without raising an error.
	 */
	fun update(context: Context, widgetKind: String) {
		when (widgetKind) {
			"next-performance" -> RecordLiveNextPerformanceWidgetProvider.updateAll(context)
			"next-performance-compact" -> RecordLiveNextPerformanceCompactWidgetProvider.updateAll(context)
			"next-performance-cover" -> RecordLiveNextPerformanceCoverWidgetProvider.updateAll(context)
			"next-performance-small-cover" -> RecordLiveNextPerformanceSmallCoverWidgetProvider.updateAll(context)
			"want-see-medium" -> RecordLiveWantSeeMediumWidgetProvider.updateAll(context)
			"month-calendar" -> RecordLiveMonthCalendarWidgetProvider.updateAll(context)
			"week-calendar" -> RecordLiveWeekCalendarWidgetProvider.updateAll(context)
		}
	}

	// A failing provider is logged and does not stop the remaining updates.
	fun updateAll(context: Context) {
		for (widgetKind in widgetKinds) {
			// runCatching catches any Throwable from update. Only the error's simple class name is
			// logged, not its message.
			runCatching { update(context, widgetKind) }.onFailure { error ->
				Log.e("RecordLiveWidget", "provider update failed: $widgetKind (${error.javaClass.simpleName})")
			}
		}
	}
}
