/*
 * Immutable snapshot of upcoming performances with a more-items flag.
 */
package uts.sdk.modules.recordliveWidget

internal data class NextPerformanceSnapshot(
  val generatedAtMs: Long,
  val performances: List<WidgetPerformance>,
  val hasMore: Boolean
)
