/*
 * Holds one compact-widget performance: its id, its name and its start time.
 */
package uts.sdk.modules.recordliveWidget

internal data class CompactWidgetPerformance(
	val id: String,
	val name: String,
	val startedAtMs: Long,
)
