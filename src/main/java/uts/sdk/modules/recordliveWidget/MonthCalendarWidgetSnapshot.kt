/*
 * Immutable snapshot of one month's performances for the calendar widget.
 */
package uts.sdk.modules.recordliveWidget

internal data class MonthCalendarWidgetSnapshot(
  val yearMonth: String,
  val total: Int,
  val alwaysShowDate: Boolean,
  val performances: List<WidgetPerformance>
)
