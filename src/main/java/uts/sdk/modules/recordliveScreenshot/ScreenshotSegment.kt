package uts.sdk.modules.recordliveScreenshot

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/// 分片截图段
open class ScreenshotSegment (
	@JsonNotNull
	var path: String,
	@JsonNotNull
	var scrollOffset: Number
) : UTSObject()
