/*
 * Immutable record of one performance, with per-field equality and copy generated by the data
 * class.
 */
package uts.sdk.modules.recordliveWidget

data class WidgetPerformance(
	val id: String,
	val name: String,
	val startedAtMs: Long,
	val lifecycle: String,
	val city: String,
	val venue: String,
	val posterPath: String = "",
	val posterOriginalPath: String = ""
)
