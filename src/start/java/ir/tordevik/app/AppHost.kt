package ir.tordevik.app

import android.app.Service
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.ValueCallback
import android.webkit.WebView
import com.getcapacitor.MessageHandler
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.ShadowWebView

/**
 * The host's part, as Android and the WebView play it on a device, and nothing more: Robolectric
 * creates the real MainActivity, each call is posted to the bridge's MessageHandler as the web layer
 * posts it (pluginId "Gw"), its reply is read where the bridge sends it (the WebView's JavaScript),
 * and each service the app starts or stops is created, started and destroyed as Android would.
 */
class AppHost {
  init {
    // The device's WebView package, which the bridge checks before it loads.
    ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "130.0" })
    // The user has already given the app VPN consent, so VpnService.prepare answers null.
    ShadowVpnService.setPrepareResult(null)
  }
  val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  val services = HashMap<String, ServiceController<out Service>>()
  private val app = RuntimeEnvironment.getApplication()
  private val bridge = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
  private var starts = 0
  private val lastStart = HashMap<String, Int>()

  /** Posts one call and waits for its reply: {"success":…, "data":…} or {"success":false, "error":{"message":…}}. */
  fun call(method: String, options: JSONObject = JSONObject(), timeoutMs: Long = 30_000): JSONObject =
    reply(post(method, options), timeoutMs)

  /** Posts one call as the web layer does; its callbackId names the reply. */
  fun post(method: String, options: JSONObject): String {
    val id = "host${Replies.calls.incrementAndGet()}"
    bridge.postMessage(JSONObject().put("callbackId", id).put("pluginId", "Gw")
      .put("methodName", method).put("options", options).toString())
    return id
  }

  fun reply(id: String, timeoutMs: Long = 30_000): JSONObject {
    val until = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < until) {
      pump()
      Replies.all.remove(id)?.let { return it }
      Thread.sleep(5)
    }
    throw AssertionError("no reply to $id")
  }

  /** One turn of the device: the main thread's queue, then the services asked for. */
  fun pump() {
    shadowOf(Looper.getMainLooper()).idle()
    val context = shadowOf(app)
    while (true) start(context.nextStartedService ?: break)
    while (true) services.remove((context.nextStoppedService ?: break).component!!.className)?.destroy()
    services.entries.removeIf { (name, c) ->
      val s = shadowOf(c.get())
      (s.isStoppedBySelf && (s.stopSelfId == 0 || s.stopSelfId == lastStart[name])).also { if (it) c.destroy() }
    }
  }

  @Suppress("UNCHECKED_CAST")
  private fun start(intent: Intent) {
    val name = intent.component!!.className
    val c = services.getOrPut(name) {
      Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
    }
    lastStart[name] = ++starts
    c.withIntent(intent).startCommand(0, starts)
  }

  /** The bridge's WebView: each script the bridge runs in it is a reply, kept by its callbackId. */
  @Implements(WebView::class)
  class Replies : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
      val json = JSONObject(script.substringAfter("(").substringBeforeLast(")"))
      all[json.getString("callbackId")] = json
    }

    companion object {
      val all = ConcurrentHashMap<String, JSONObject>()
      val calls = AtomicInteger()
    }
  }

  /** The WebView provider's service-worker controller, which Robolectric does not have. */
  @Implements(ServiceWorkerController::class)
  class Workers {
    companion object {
      @JvmStatic @Implementation
      fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
        override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
        override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
      }
    }
  }
}
