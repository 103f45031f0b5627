package uts.sdk.modules.recordliveWidget

/**
 * Read by RecordLiveWeekCalendarWidgetProvider.
 */
internal data class WeekCalendarWidgetSnapshot(
    val weekStartDate: String,
    val total: Int,
    val alwaysShowDate: Boolean,
    val showPerformanceTime: Boolean,
    val performances: List<WidgetPerformance>,
)
