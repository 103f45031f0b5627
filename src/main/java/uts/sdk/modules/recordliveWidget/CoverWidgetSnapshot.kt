/*
 * Cover widget contents: a list of performances and a flag for whether more exist.
 */
package uts.sdk.modules.recordliveWidget

internal data class CoverWidgetSnapshot(
	val performances: List<WidgetPerformance>,
	val hasMore: Boolean,
)
