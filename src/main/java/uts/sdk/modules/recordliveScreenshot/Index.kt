/*
 * Bridges JS calls to the screenshot stitcher. Segments are converted to ScreenshotSegment
 * objects, serialized to JSON and stitched on a new background thread. The outcome is posted back
 * to the main looper as either a success or a fail callback. Callback wrappers are stored in each
 * UTSCallback's fnJS and reused on later calls.
 */
package uts.sdk.modules.recordliveScreenshot

import android.os.Handler
import android.os.Looper
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback

val mainHandler = Handler(Looper.getMainLooper())

fun dispatchToMain(callback: () -> Unit) {
  mainHandler.post {
    callback()
  }
}

val stitchScreenshot: (
  segments: UTSArray<ScreenshotSegment>,
  contentHeight: Number,
  cssWidth: Number,
  outputPath: String,
  success: () -> Unit,
  fail: (message: String) -> Unit,
  maximumPixelCount: Number
) -> Unit = { segments, contentHeight, cssWidth, outputPath, success, fail, maximumPixelCount ->
  Thread {
    // The try expression yields null on success or the error text on failure, so exactly one of
    // success or fail runs.
    val failMessage = try {
      val segmentsJson = JSON.stringify(segments)
      RecordLiveScreenshot.stitchSegments(
        segmentsJson,
        contentHeight.toDouble(),
        cssWidth.toDouble(),
        outputPath,
        maximumPixelCount.toDouble()
      )
      null
    } catch (error: Throwable) {
      error.message ?: "Android 长截图拼接失败"
    }
    dispatchToMain {
      if (failMessage == null) {
        success()
      } else {
        fail(failMessage)
      }
    }
  }.start()
}

// 供 JS 调用：转换分片数据，并把 UTSCallback 包装成函数后转交给 stitchScreenshot。
fun stitchScreenshotByJs(
  segments: UTSArray<ScreenshotSegmentJSONObject>,
  contentHeight: Number,
  cssWidth: Number,
  outputPath: String,
  success: UTSCallback,
  fail: UTSCallback,
  maximumPixelCount: Number
) {
  return stitchScreenshot(
    segments.map({ segment: ScreenshotSegmentJSONObject ->
      ScreenshotSegment(segment.path, segment.scrollOffset)
    }),
    contentHeight,
    cssWidth,
    outputPath,
    if (success.fnJS != null) {
      success.fnJS as () -> Unit
    } else {
      success.fnJS = fun() {
        success.invoke()
      }
      success.fnJS as () -> Unit
    },
    if (fail.fnJS != null) {
      fail.fnJS as (message: String) -> Unit
    } else {
      fail.fnJS = fun(message: String) {
        fail.invoke(message)
      }
      fail.fnJS as (message: String) -> Unit
    },
    maximumPixelCount
  )
}
