/*
 * Base provider for the app's widgets. Each broadcast runs on widgetWorker and goes to the
 * standard AppWidgetProvider callbacks there, and deleting widgets drops their rendered keys from
 * recordlive_widgets.
 */
package uts.sdk.modules.recordliveWidget

import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.util.Log

/** 广播在后台线程处理，通过 goAsync 保持广播存活直到处理结束。 */
open class RecordLiveAsyncWidgetProvider : AppWidgetProvider() {
  // 删除小组件时清除其渲染记录。
  override fun onDeleted(context: Context, appWidgetIds: IntArray) {
    val editor = context.getSharedPreferences("recordlive_widgets", Context.MODE_PRIVATE).edit()
    for (id in appWidgetIds) { editor.remove("rendered.$id") }
    editor.apply()
  }
  override fun onReceive(context: Context, intent: Intent) {
    val pendingResult = goAsync()
    widgetWorker.execute {
      // The finally block finishes the pending result even when a callback throws, so the
      // broadcast is released either way.
      try { super.onReceive(context, intent) } catch (error: Exception) {
        // 只记录异常类型，不记录 Intent 内容。
        Log.e("RecordLiveWidget", "broadcast failed (${error.javaClass.simpleName})")
      } finally { pendingResult.finish() }
    }
  }
}
