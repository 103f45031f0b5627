/*
 * Runs dominant-color extraction for an image path on a new background thread. The hex string or
 * an error message comes back through callbacks posted to the main looper. The JS entry stores a
 * function wrapper in each UTSCallback's fnJS, so repeated calls reuse the same wrapper.
 */
package uts.sdk.modules.recordlivePosterPalette

import android.os.Handler
import android.os.Looper
import io.dcloud.uts.UTSCallback

val mainHandler = Handler(Looper.getMainLooper())

val extractDominantColor: (
  path: String,
  success: (hexColor: String) -> Unit,
  fail: (message: String) -> Unit
) -> Unit = { path, success, fail ->
  Thread {
    try {
      val color = RecordLivePosterPalette.extractDominantColor(path)
      mainHandler.post {
        success(color)
      }
    } catch (error: Throwable) {
      // When the throwable has no message, fail receives a fixed fallback text instead.
      val message = error.message ?: "无法提取海报主色"
      mainHandler.post {
        fail(message)
      }
    }
  }.start()
}

// 供 JS 调用：把 UTSCallback 包装成函数后转交给 extractDominantColor。
fun extractDominantColorByJs(absolutePath: String, success: UTSCallback, fail: UTSCallback) {
  return extractDominantColor(
    absolutePath,
    if (success.fnJS != null) {
      success.fnJS as (hexColor: String) -> Unit
    } else {
      success.fnJS = fun(hexColor: String) {
        success.invoke(hexColor)
      }
      success.fnJS as (hexColor: String) -> Unit
    },
    if (fail.fnJS != null) {
      fail.fnJS as (message: String) -> Unit
    } else {
      fail.fnJS = fun(message: String) {
        fail.invoke(message)
      }
      fail.fnJS as (message: String) -> Unit
    }
  )
}
