/*
 * Medium widget contents: a total count, the performances listed, and a flag for whether more
 * remain.
 */
package uts.sdk.modules.recordliveWidget

internal data class MediumWidgetSnapshot(
	val total: Int,
	val performances: List<WidgetPerformance>,
	val hasMore: Boolean,
)
