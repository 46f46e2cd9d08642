package ir.tordevik.app

import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app here: `-Dcalls=FILE` names a JSON-lines file of {"method": …, "options": {…}} (and
 * "waitMs", a pause before the call, as the web layer may wait); each call goes through the bridge and
 * its reply is printed as it comes back.
 */
@RunWith(RobolectricTestRunner::class)
class GwStart {
  @Test
  fun start() {
    val host = AppHost()
    File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }.forEach { line ->
      val call = JSONObject(line)
      val method = call.getString("method")
      Thread.sleep(call.optLong("waitMs"))
      val reply = host.call(method, call.optJSONObject("options") ?: JSONObject())
      println(if (reply.getBoolean("success")) "$method -> ${reply.optJSONObject("data") ?: "{}"}"
              else "$method rejected: ${reply.getJSONObject("error").optString("message")}")
    }
  }
}
