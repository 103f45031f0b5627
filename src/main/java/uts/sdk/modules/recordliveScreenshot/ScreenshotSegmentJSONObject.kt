/*
 * Declares the JSON-object form of a screenshot segment, with required path and scroll offset.
 */
package uts.sdk.modules.recordliveScreenshot

import io.dcloud.uts.UTSJSONObject

open class ScreenshotSegmentJSONObject : UTSJSONObject() {
	lateinit var path: String
	lateinit var scrollOffset: Number
}
