/*
 * Compact widget contents: a list of performances and a flag for whether more exist.
 */
package uts.sdk.modules.recordliveWidget

internal data class CompactWidgetSnapshot(
	val performances: List<CompactWidgetPerformance>,
	val hasMore: Boolean,
)
