package uts.sdk.modules.recordliveWidget

/**
 * Private to this file, so only code here can build or read it.
 */
private data class WeekCalendarWidgetSnapshot(
    val weekStartDate: String,
    val total: Int,
    val alwaysShowDate: Boolean,
    val showPerformanceTime: Boolean,
    val performances: List<WidgetPerformance>,
)
