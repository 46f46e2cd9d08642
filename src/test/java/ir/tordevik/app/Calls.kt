/*
 * Helpers that keep tests short: opts builds an options object, and ok or rejected make one bridge
 * call, assert its success flag and return the data or the error message.
 */
package ir.tordevik.app

import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue

/**
 * org.json's put with a null value removes the key, so a pair with a null value leaves that option
 * out.
 */
fun opts(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { (k, v) -> put(k, v) } }

/** The data of a resolved call. */
fun AppHost.ok(method: String, options: JSONObject = JSONObject()): JSONObject =
  call(method, options).let { assertTrue(it.toString(), it.getBoolean("success")); it.optJSONObject("data") ?: JSONObject() }

/** The message of a rejected call. */
fun AppHost.rejected(method: String, options: JSONObject = JSONObject()): String =
  call(method, options).let { assertFalse(it.toString(), it.getBoolean("success")); it.getJSONObject("error").getString("message") }
