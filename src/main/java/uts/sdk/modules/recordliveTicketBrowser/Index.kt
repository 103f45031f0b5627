/*
 * Exposes the ticket browser bridge to the script layer by forwarding calls with Android's app
 * context, and the ByJs variants wrap UTSCallback objects as Kotlin lambdas.
 */
package uts.sdk.modules.recordliveTicketBrowser

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

val command = fun(id: String, options: String, success: (String) -> Unit, fail: (String) -> Unit) {
  // With no app context, fail is called at once and nothing reaches the bridge.
  val context = UTSAndroid.appContext ?: return fail("Android 环境不可用")
  TicketBrowserBridge.command(context, id, options, success, fail)
}

val close = fun(id: String) { TicketBrowserBridge.close(id) }

fun commandByJs(id: String, options: String, success: UTSCallback, fail: UTSCallback) =
  command(id, options, { success.invoke(it) }, { fail.invoke(it) })

fun closeByJs(id: String) = close(id)
