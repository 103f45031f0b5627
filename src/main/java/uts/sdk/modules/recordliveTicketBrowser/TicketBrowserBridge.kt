/*
 * Runs hidden WebView sessions keyed by a caller id, limited to two ticket hosts, and driven by
 * JSON commands. command posts each request to the main looper, parses its action and either opens
 * a session, loads an allowed URL, or evaluates a script and returns its result through success.
 * open schedules an expiry Runnable that destroys the session after 125 seconds, and close, a
 * crashed renderer or that expiry all end in destroy. destroy removes the map entry and cancels
 * the expiry.
 */
package uts.sdk.modules.recordliveTicketBrowser

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.URI
import org.json.JSONObject

internal object TicketBrowserBridge {
  private class Session(val view: WebView, val host: String, val expiry: Runnable)

  /**
   * The shown callers touch the sessions map and the WebViews only inside runnables on this
   * handler, so they run on the main thread that WebView needs.
   */
  private val main = Handler(Looper.getMainLooper())
  /**
   * An entry lives from a successful open until destroy removes it.
   */
  private val sessions = mutableMapOf<String, Session>()
  private val hosts = setOf("www.popticket.hk", "www.urbtix.hk")

  // Only HTTPS on the default port and the session's host; when queue is set,
  // popticket sessions may also go to its queue-it waiting room.
  internal fun permitted(value: String, host: String, queue: Boolean = false): Boolean = try {
    val uri = URI(value)
    uri.scheme == "https" &&
      uri.rawUserInfo == null &&
      (uri.port == -1 || uri.port == 443) &&
      (uri.host == host || (queue && host == "www.popticket.hk" && uri.host == "popticket.queue-it.net"))
  } catch (_: Exception) {
    // Unparseable URLs are refused rather than thrown.
    false
  }

  fun command(
    context: Context,
    id: String,
    options: String,
    success: (String) -> Unit,
    fail: (String) -> Unit
  ) {
    // success and fail are called later, on the main thread, and never from this call directly.
    main.post {
      try {
        val payload = JSONObject(options)
        when (payload.getString("action")) {
          "open" -> {
            // Reusing a live id throws, which reaches the catch below and leaves the existing
            // session untouched.
            require(!sessions.containsKey(id))
            val host = payload.getString("host")
            require(host in hosts)
            val view = WebView(context)
            val density = context.resources.displayMetrics.density
            // The view is sized without being attached to a window, for example to 1170x2532
            // pixels at density 3.
            view.layout(0, 0, (390 * density).toInt(), (844 * density).toInt())
            // This same Runnable object is kept in the session so that destroy can cancel it with
            // removeCallbacks.
            val expiry = Runnable { destroy(id) }
            sessions[id] = Session(view, host, expiry)
            view.settings.apply {
              javaScriptEnabled = true
              domStorageEnabled = true
              allowFileAccess = false
              allowContentAccess = false
              javaScriptCanOpenWindowsAutomatically = false
              setSupportMultipleWindows(false)
              mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
              cacheMode = android.webkit.WebSettings.LOAD_NO_CACHE
            }
            CookieManager.getInstance().setAcceptThirdPartyCookies(view, false)
            view.webViewClient = object : WebViewClient() {
              override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail
              ): Boolean {
                // Returning true tells WebView that the crash was handled, and removing the
                // session makes later commands fail as closed.
                destroy(id)
                return true
              }

              override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
              ): Boolean {
                // Subframe navigations are never blocked here.
                if (!request.isForMainFrame) return false
                val target = request.url.toString()
                return when {
                  request.isForMainFrame &&
                    host == "www.popticket.hk" &&
                    target.startsWith("http://www.popticket.hk/") -> {
                    // Plain-http popticket links are reloaded over https instead of being
                    // followed.
                    view.loadUrl(target.replaceFirst("http://", "https://"))
                    true
                  }
                  else -> !permitted(target, host, true)
                }
              }
            }
            main.postDelayed(expiry, 125_000)
            // Callers receive the text null as a JSON null result.
            success("null")
          }
          "load" -> {
            val session = sessions[id] ?: throw IllegalStateException("closed")
            val url = payload.getString("url")
            // Explicit loads must stay on the session host, without the queue exception.
            require(permitted(url, session.host))
            session.view.loadUrl(url)
            success("null")
          }
          "evaluate" -> {
            val session = sessions[id] ?: throw IllegalStateException("closed")
            // If the page is off-host, for example in the waiting room or before any load, no
            // script runs and the result is still null.
            if (!permitted(session.view.url ?: "", session.host)) {
              success("null")
              return@post
            }
            val script = payload.getString("script")
            // Scripts longer than 100000 characters are refused.
            require(script.length <= 100_000)
            session.view.evaluateJavascript(script) { value ->
              if (sessions[id] !== session) {
                fail("closed")
              } else if (value.length > 2_000_000) {
                fail("response too large")
              } else {
                success(value)
              }
            }
          }
          else -> throw IllegalStateException("unknown action")
        }
      } catch (_: Exception) {
        // JSON errors, require failures, missing sessions and unknown actions all reach the caller
        // as this single message.
        fail("ticket browser failed")
      }
    }
  }

  fun close(id: String) {
    // Posting queues the close behind any earlier commands.
    main.post { destroy(id) }
  }

  internal fun destroy(id: String) {
    // Unknown or already destroyed ids do nothing, so repeated closes or a later expiry are
    // ignored.
    val session = sessions.remove(id) ?: return
    main.removeCallbacks(session.expiry)
    session.view.stopLoading()
    session.view.destroy()
  }
}
