/*
 * Checks that a new AppHost's platform call comes back through the bridge with "android".
 */
package ir.tordevik.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun mainActivityAnswersThroughTheBridge() {
    assertEquals("android", AppHost().call("platform").getJSONObject("data").getString("value"))
  }
}
