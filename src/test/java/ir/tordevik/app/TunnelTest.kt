/*
 * Tests TunnelCore's connect, disconnect and healing through the bridge, against a GoBackend that
 * ShadowGoBackend stands in for. TunnelCore keeps its backend, current tunnel and heal counters in
 * static fields, which the tests read and reset by reflection. conf makes a WireGuard config with
 * fresh keys and a given IncludedApplications line. The tests cover VPN consent, the mask
 * transport's sealing both ways, pruning of included apps, and the limit on automatic heals.
 */
package ir.tordevik.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.SystemClock
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.crypto.KeyPair
import ir.tordevik.stubs.ShadowGoBackend
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CompletableFuture
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class TunnelTest {
  private val host by lazy { AppHost() }
  private val app get() = RuntimeEnvironment.getApplication()
  /**
   * Getters, so each read sees the current static value; the backend appears only once a connect
   * has run.
   */
  private val backend get() = ReflectionHelpers.getStaticField<Backend>(TunnelCore::class.java, "backend")
  private val device get() = Shadow.extract<ShadowGoBackend>(backend)
  private val tunnel get() = ReflectionHelpers.getStaticField<TunnelCore.GwTunnel>(TunnelCore::class.java, "current")

  private fun conf(apps: String, endpoint: String = "127.0.0.1:51820") = """
    [Interface]
    PrivateKey = ${KeyPair().privateKey.toBase64()}
    Address = 10.9.0.2/32
    MTU = 1280
    IncludedApplications = $apps

    [Peer]
    PublicKey = ${KeyPair().publicKey.toBase64()}
    AllowedIPs = 0.0.0.0/0
    Endpoint = $endpoint
    """.trimIndent()

  /** TunnelCore and GoBackend are process-wide: each test starts from a new process's state. */
  @Before
  fun newProcess() {
    // Clears each static that a connect or heal sets, so heal counts and timing from an earlier
    // test cannot carry over.
    ReflectionHelpers.setStaticField(TunnelCore::class.java, "backend", null)
    ReflectionHelpers.setStaticField(TunnelCore::class.java, "current", null)
    ReflectionHelpers.setStaticField(TunnelCore::class.java, "lastDownAt", 0L)
    ReflectionHelpers.setStaticField(TunnelCore::class.java, "heals", 0)
    ReflectionHelpers.getStaticField<ArrayDeque<Long>>(TunnelCore::class.java, "healTimes").clear()
    // A new future, so GoBackend waits for this test's VpnService instead of finding an earlier
    // one.
    ReflectionHelpers.setStaticField(GoBackend::class.java, "vpnService", CompletableFuture<GoBackend.VpnService>())
  }

  @Test
  fun connectReportsAndDisconnects() {
    // The app's own package twice plus one that is not installed: the missing one is listed as
    // dropped, and the duplicate is kept once.
    val up = host.ok("connect", opts("conf" to conf("ir.tordevik.app, com.nosuch.game, ir.tordevik.app")))
    assertTrue(up.getBoolean(""))
    assertEquals("[\"com.nosuch.game\"]", up.getJSONArray("dropped").toString())
    val info = host.ok("netInfo")
    assertEquals("[\"ir.tordevik.app\"]", info.getJSONArray("included").toString())
    assertEquals(0, info.getInt("heals"))
    // -1 here and from reportHandshake means no handshake has happened yet.
    assertEquals(-1, info.getInt("hsAge"))
    assertTrue(info.getBoolean(""))
    assertEquals(1280, TunnelCore.lastMtu)
    assertTrue(TunnelCore.foreground)
    assertEquals(-1, host.ok("reportHandshake").getInt("seconds"))
    assertEquals(0, host.ok("status").getInt(""))
    host.ok("disconnect")
    // Pumping destroys the stopped VpnService, so netInfo reports down and the controller is gone.
    host.pump()
    assertFalse(host.ok("netInfo").getBoolean(""))
    assertFalse(host.services.containsKey(GoBackend.VpnService::class.java.name))
    // A blank conf is rejected, while one that fails to parse resolves false with the exception's
    // name in error.
    host.rejected("connect", opts("conf" to " "))
    val bad = host.ok("connect", opts("conf" to "[Interface]\nAddress = nowhere"))
    assertFalse(bad.getBoolean(""))
    assertTrue(bad.getString("error").contains("BadConfigException"))
  }

  @Test
  fun connectWaitsForVpnConsent() {
    // Lets the activity settle before the first call.
    host.pump()
    for ((answer, up) in listOf(Activity.RESULT_CANCELED to false, Activity.RESULT_OK to true)) {
      // prepare now returns an intent, so connect must ask for consent and wait.
      ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
      val id = host.post("connect", opts("conf" to conf("ir.tordevik.app")))
      // Up to 500 pumps 10 ms apart, until the consent screen is started for a result.
      val asked = (1..500).firstNotNullOf { host.pump(); Thread.sleep(10); shadowOf(host.activity).nextStartedActivityForResult }
      assertEquals("android.net.vpn.PREPARE", asked.intent.action)
      shadowOf(host.activity).receiveResult(asked.intent, answer, null)
      // Cancelling resolves false and accepting resolves true, on the same pending call.
      assertEquals(up, host.reply(id).getJSONObject("data").getBoolean(""))
    }
  }

  private fun seal(key: ByteArray, payload: ByteArray): ByteArray {
    val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
    // Body: one byte 1, a 2-byte pad length of 0, 8 bytes of Unix seconds, then the payload, which
    // gives the 11-byte header used at 802.
    val body = ByteBuffer.allocate(11 + payload.size).put(1).putShort(0).putLong(System.currentTimeMillis() / 1000).put(payload).array()
    // The frame is the 12-byte random nonce followed by the AES-GCM ciphertext with its 128-bit
    // tag.
    return nonce + Cipher.getInstance("AES/GCM/NoPadding").run {
      init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce)); doFinal(body) }
  }

  private fun unseal(key: ByteArray, frame: ByteArray): ByteArray = Cipher.getInstance("AES/GCM/NoPadding").run {
    // The nonce is the frame's first 12 bytes and the rest is ciphertext; a wrong key or a changed
    // frame makes doFinal throw.
    init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, frame, 0, 12)); doFinal(frame, 12, frame.size - 12) }

  @Test
  fun maskTransportSealsDatagramsBothWays() {
    // 32 random bytes, so the cipher runs as AES-256.
    val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
    DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { node -> DatagramSocket().use { wg ->
      val options = opts("conf" to conf("ir.tordevik.app"), "transport" to "mask",
        "maskKey" to Base64.getEncoder().encodeToString(key), "endpoint" to "127.0.0.1:${node.localPort}")
      assertTrue(host.ok("connect", options).getBoolean(""))
      val endpoint = device.config!!.peers[0].endpoint.get()
      assertEquals("127.0.0.1", endpoint.host)
      wg.send(DatagramPacket("hello".toByteArray(), 5, InetAddress.getByName("127.0.0.1"), endpoint.port))
      node.soTimeout = 5000
      var got: DatagramPacket
      var body: ByteArray
      do {
        got = DatagramPacket(ByteArray(2048), 2048).also { node.receive(it) }
        body = unseal(key, got.data.copyOf(got.length))
      } while (body[0] != 1.toByte())
      val pad = ((body[1].toInt() and 0xff) shl 8) or (body[2].toInt() and 0xff)
      // Pad length is bytes 1–2 big-endian, and the payload runs from 11 to size−pad. With pad 0,
      // "hello" gives a 16-byte body.
      assertEquals("hello", String(body.copyOfRange(11, body.size - pad)))
      val back = seal(key, "world".toByteArray())
      // The reply is sealed and sent to the address the sealed frame came from; the app unseals it
      // and delivers "world" in plain form to the WireGuard side.
      node.send(DatagramPacket(back, back.size, got.socketAddress))
      wg.soTimeout = 5000
      val answer = DatagramPacket(ByteArray(100), 100).also { wg.receive(it) }
      assertEquals("world", String(answer.data, 0, answer.length))
      // The same options with this other maskKey make connect resolve false.
      assertFalse(host.ok("connect", JSONObject(options.toString()).put("maskKey", "c2hvcnQ=")).getBoolean(""))
      host.ok("disconnect")
    } }
  }

  @Test
  fun includedApplicationsArePrunedToInstalledApps() {
    // Only com.game.full is added; the second IncludedApplications line is appended after the
    // first.
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.game.full" })
    host.ok("connect", opts("conf" to conf("com.game, com.nosuch, ir.tordevik.app, com.game\n    IncludedApplications = com.other")))
    // The expected set maps com.game to the installed com.game.full and keeps com.other from the
    // second line, while only com.nosuch is dropped.
    assertEquals(setOf("com.game.full", "ir.tordevik.app", "com.other"), device.config!!.`interface`.includedApplications)
    assertEquals(listOf("com.nosuch"), TunnelCore.lastDropped)
    host.ok("connect", opts("conf" to conf("com.nosuch")))
    // When nothing listed is installed, the included list falls back to the app's own package.
    assertEquals(listOf("ir.tordevik.app"), TunnelCore.lastIncluded)
  }

  /** Drops the tunnel as the device would, and waits for the heal it may bring. */
  private fun drop(heals: Int) {
    // Setting DOWN through the backend acts like the device dropping the tunnel.
    backend.setState(tunnel, Tunnel.State.DOWN, null)
    // Up to 500 checks, 20 ms apart, for the heal count to reach the given value with the tunnel
    // up.
    assertTrue("heal $heals", (1..500).any { Thread.sleep(20); TunnelCore.heals == heals && TunnelCore.isUp() })
  }

  @Test
  fun aDroppedTunnelHealsAtMostThreeTimesInTwoMinutes() {
    host.ok("connect", opts("conf" to conf("ir.tordevik.app")))
    // A second connect cycles the tunnel, and after the wait the heal count is still 0.
    host.ok("connect", opts("conf" to conf("ir.tordevik.app")))
    Thread.sleep(2500)
    assertEquals("a deliberate cycle is no drop", 0, TunnelCore.heals)
    for (i in 1..3) drop(i)
    // A fourth drop within the window is not healed.
    backend.setState(tunnel, Tunnel.State.DOWN, null)
    Thread.sleep(2500)
    assertFalse("a fourth drop in two minutes stays down", TunnelCore.isUp())
    host.ok("connect", opts("conf" to conf("ir.tordevik.app")))
    // Moving the clock 121 seconds ahead puts the earlier heals out of the two-minute window, so
    // the next drop heals again.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(121))
    drop(4)
    host.ok("disconnect")
    // A DOWN state after a deliberate disconnect must not heal, so the count stays at 4 and the
    // tunnel stays down.
    tunnel.onStateChange(Tunnel.State.DOWN)
    Thread.sleep(2500)
    assertEquals("no heal after disconnect", 4, TunnelCore.heals)
    assertFalse(TunnelCore.isUp())
  }
}
