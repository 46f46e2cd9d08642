/*
 * Drives the plugin's device calls through the bridge the way the web layer makes them, and checks
 * each result against Android's shadowed state or against servers on loopback. Values the app
 * reports are checked against work the test does itself: X25519 plus HMAC for session proofs, or
 * the key pair that a returned private key derives. Many calls answer under the key "", so the
 * assertions read that key.
 */
package ir.tordevik.app

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.PowerManager
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import ir.tordevik.stubs.LanRelay
import java.math.BigInteger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.KeyFactory
import java.security.spec.NamedParameterSpec
import java.security.spec.XECPrivateKeySpec
import java.security.spec.XECPublicKeySpec
import java.util.Base64
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class GwJobsTest {
  /**
   * JUnit makes a new instance for each test method, so each test builds its own activity and
   * bridge the first time it uses host.
   */
  private val host by lazy { AppHost() }
  /**
   * A getter, so each read gets the application of the running test.
   */
  private val app get() = RuntimeEnvironment.getApplication()
  private val loopback = InetAddress.getByName("127.0.0.1")

  @Test
  fun callAudioFollowsTheMode() {
    val am = app.getSystemService(AudioManager::class.java)!!
    // Two fake devices, built by type only, for the shadowed AudioManager to offer.
    val (earpiece, speaker) = listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
      .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() }
    // These are the only devices on offer, so every routing choice below must pick one of these
    // two.
    shadowOf(am).setAvailableCommunicationDevices(listOf(earpiece, speaker))
    // Choosing the speaker also puts the audio mode into MODE_IN_COMMUNICATION.
    assertTrue(host.ok("voiceSpeaker", opts("mode" to "speaker")).getBoolean("speaker"))
    assertEquals(speaker, am.communicationDevice)
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
    // Any mode other than speaker or auto, here an empty one, routes to the earpiece and reports
    // speaker false.
    assertFalse(host.ok("voiceSpeaker", opts("mode" to "")).getBoolean("speaker"))
    assertEquals(earpiece, am.communicationDevice)
    // With no headset among the offered devices, auto resolves to the speaker.
    assertTrue("no headset: speaker", host.ok("voiceSpeaker", opts("mode" to "auto")).getBoolean("speaker"))
    // The reset clears the chosen device and puts the mode back to MODE_NORMAL.
    host.ok("voiceAudioReset")
    assertNull(am.communicationDevice)
    assertEquals(AudioManager.MODE_NORMAL, am.mode)
  }

  @Test
  fun voiceServiceStaysInTheForegroundUntilStopped() {
    // Turning this on makes the app start VoiceService; AppHost.pump creates and starts it and
    // keeps its controller under the class name.
    host.ok("voiceFg", opts("" to true))
    assertNotNull(shadowOf(host.services[VoiceService::class.java.name]!!.get()).lastForegroundNotification)
    // Turning it off sends the stop action; the next pump destroys the self-stopped service and
    // removes its entry.
    host.ok("voiceFg", opts("" to false))
    host.pump()
    assertFalse(host.services.containsKey(VoiceService::class.java.name))
  }

  /**
   * Computes the shared secret with the JDK's XDH, apart from the app, as a reference value.
   */
  private fun x25519(secret: ByteArray, peer: ByteArray): ByteArray {
    val keys = KeyFactory.getInstance("XDH")
    return KeyAgreement.getInstance("XDH").run {
      init(keys.generatePrivate(XECPrivateKeySpec(NamedParameterSpec.X25519, secret)))
      // WireGuard keys are little-endian bytes, while XECPublicKeySpec takes the u-coordinate as a
      // number, so the bytes are reversed and read as unsigned with signum 1.
      doPhase(keys.generatePublic(XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger(1, peer.reversedArray()))), true)
      generateSecret()
    }
  }

  @Test
  fun sessionProofIsHmacUnderTheSharedSecret() {
    // Only our private key and the peer's public key are sent. The expected proof uses the same
    // pair.
    val (mine, peer) = KeyPair() to KeyPair()
    val proof = host.ok("sessionProof", opts("secret" to mine.privateKey.toBase64(), "peer" to peer.publicKey.toBase64(),
      "challenge" to "c-1")).getString("proof")
    // The label starts with the name that the app gives its clips.
    host.ok("clipWrite", opts("text" to ""))
    // The clip label the app set is the prefix of the HMAC message, so it is read back from the
    // clipboard rather than typed here.
    val name = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.description.label
    // The HMAC key is the raw X25519 output, with no hashing step in between.
    val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(x25519(mine.privateKey.bytes, peer.publicKey.bytes), "HmacSHA256")) }
    // Expected proof: standard Base64 of HMAC-SHA256 over
    // "<label>/device-migration/v1:<challenge>". For challenge c-1 that is
    // "<label>/device-migration/v1:c-1".
    assertEquals(Base64.getEncoder().encodeToString(mac.doFinal("$name/device-migration/v1:c-1".toByteArray())), proof)
    // The valid options are copied through toString before each put, so every rejected case
    // changes a single field.
    val good = opts("secret" to mine.privateKey.toBase64(), "peer" to peer.publicKey.toBase64())
    // An empty challenge, a 1201-character challenge and a 31-byte peer key are each rejected
    // rather than resolved.
    host.rejected("sessionProof", JSONObject(good.toString()).put("challenge", ""))
    host.rejected("sessionProof", JSONObject(good.toString()).put("challenge", "x".repeat(1201)))
    host.rejected("sessionProof", JSONObject(good.toString()).put("challenge", "c").put("peer", Base64.getEncoder().encodeToString(ByteArray(31))))
  }

  @Test
  fun keypairIsFreshAndMatches() {
    val (one, two) = host.ok("keypair") to host.ok("keypair")
    // Two calls must give different private keys, so a key is not reused across calls.
    assertNotEquals(one.getString("private"), two.getString("private"))
    // The returned public key must be the one derived from the returned private key.
    assertEquals(KeyPair(Key.fromBase64(one.getString("private"))).publicKey.toBase64(), one.getString("public"))
  }

  @Test
  fun resolveGivesIpv4AddressesOnce() {
    // Surrounding spaces are trimmed, and the addresses come back as an array under "".
    assertEquals("[\"127.0.0.1\"]", host.ok("resolve", opts("host" to " localhost ")).getJSONArray("").toString())
    // A name that cannot resolve still resolves the call, with an empty array.
    assertEquals(0, host.ok("resolve", opts("host" to "nosuch.invalid")).getJSONArray("").length())
    // " localhost" trims to a duplicate of localhost, and the unresolvable name is left out, so
    // the map has exactly one entry.
    val map = host.ok("resolveMany", opts("hosts" to JSONArray(listOf("localhost", " localhost", "nosuch.invalid")), "budgetMs" to 500))
    assertEquals("{\"localhost\":[\"127.0.0.1\"]}", map.getJSONObject("map").toString())
  }

  @Test
  fun vaultKeepsValuesInPrivatePreferences() {
    assertTrue(host.ok("vaultSet", opts("key" to "k", "value" to "v")).getBoolean(""))
    // The value sits in the private SharedPreferences file gw_vault under the given key, readable
    // directly.
    assertEquals("v", app.getSharedPreferences("gw_vault", Context.MODE_PRIVATE).getString("k", null))
    assertEquals("v", host.ok("vaultGet", opts("key" to "k")).getString("value"))
    assertTrue(host.ok("vaultDel", opts("key" to "k")).getBoolean(""))
    // After a delete, vaultGet leaves out "value" instead of returning null or an empty string.
    assertFalse(host.ok("vaultGet", opts("key" to "k")).has("value"))
    // A blank key resolves false instead of rejecting, and so does a missing key on delete.
    assertFalse(host.ok("vaultSet", opts("key" to " ", "value" to "v")).getBoolean(""))
    assertFalse(host.ok("vaultDel").getBoolean(""))
    host.ok("saveSession", opts("owner" to "o", "token" to "t", "keys" to opts("private" to "p", "public" to "q")))
    assertEquals("t", host.ok("vaultGet", opts("key" to "token")).getString("value"))
    assertEquals("q", JSONObject(host.ok("vaultGet", opts("key" to "o")).getString("value")).getString("public"))
    // Keys without a public half are rejected with this message, so a partial session is refused.
    assertEquals("Incomplete session", host.rejected("saveSession", opts("owner" to "o", "token" to "t", "keys" to opts("private" to "p"))))
  }

  /** A DNS listener on 127.0.0.1:53 that answers every A question with 127.0.0.1. */
  private fun dns() = DatagramSocket(InetSocketAddress(loopback, 53)).also { s ->
    thread(isDaemon = true) { runCatching { while (true) {
      // Reads one query of up to 512 bytes. The reply reuses the query's bytes, with its ID and
      // question, so the app can match it.
      val p = DatagramPacket(ByteArray(512), 512).also { s.receive(it) }
      // The header is patched and a fixed answer record is appended, so each query gets the one
      // address the comment above names.
      val answer = p.data.copyOf(p.length).also { it[2] = 0x81.toByte(); it[3] = 0x80.toByte(); it[7] = 1 } +
        byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 127, 0, 0, 1)
      // Replies go to the sender's address, whatever port the app queried from.
      s.send(DatagramPacket(answer, answer.size, p.socketAddress))
    } } }
  }

  @Test
  fun selfTestChecksEachTarget() {
    // Port 0 takes any free port, so this plain TCP target never clashes with a fixed one.
    val tcp = ServerSocket(0, 50, loopback)
    // A TLS listener on 443, using the stub relay's TLS setup.
    val tls = LanRelay.tls().serverSocketFactory.createServerSocket(443, 50, loopback)
    val game = ServerSocket(9339, 50, loopback)
    val servers = listOf(dns(), tcp, tls, game)
    // Each connection completes a handshake and is then closed, which is all a TLS check needs.
    thread(isDaemon = true) { runCatching { while (true) tls.accept().use { (it as SSLSocket).startHandshake() } } }
    thread(isDaemon = true) { runCatching { while (true) game.accept().use { c ->
      val header = c.getInputStream().readNBytes(7)
      // Bytes 2–4 of the 7-byte header are read as a 24-bit big-endian length, and that many bytes
      // are consumed. For header bytes 0,1,0 that is 256 bytes.
      c.getInputStream().readNBytes(((header[2].toInt() and 0xff) shl 16) or ((header[3].toInt() and 0xff) shl 8) or (header[4].toInt() and 0xff))
      // Answers with a fixed 7-byte reply. The assertion at 396 expects the app to accept it
      // without scErr.
      c.getOutputStream().write(byteArrayOf(0x4E, 0x88.toByte(), 0, 0, 0, 0, 0))
    } } }
    try {
      val targets = listOf("127.0.0.1:${tcp.localPort}", "127.0.0.1:443", "127.0.0.1:9339", " 127.0.0.1:9339", "127.0.0.1:1")
      val r = host.ok("selfTest", opts("targets" to JSONArray(targets), "dns" to "127.0.0.1")).getJSONArray("results")
      assertEquals(4, r.length())
      // The first result carries the raw lookup from the dns() listener above.
      assertEquals("[\"127.0.0.1\"]", r.getJSONObject(0).getJSONArray("raw").toString())
      assertTrue(r.getJSONObject(0).has("tcp"))
      assertTrue(r.getJSONObject(1).toString(), r.getJSONObject(1).has("tls"))
      assertTrue(r.getJSONObject(2).has("tcp") && !r.getJSONObject(2).has("scErr"))
      // Nothing listens on port 1, so the fourth result holds a TCP error.
      assertTrue(r.getJSONObject(3).has("tcpErr"))
      val many = JSONArray((1..18).map { "127.0.0.1:$it" })
      // Eighteen targets give sixteen results, so the list is cut to its first sixteen.
      assertEquals(16, host.ok("selfTest", opts("targets" to many, "dns" to "127.0.0.1")).getJSONArray("results").length())
    } finally { servers.forEach { it.close() } }
  }

  @Test
  fun pingAndProbeTimeTcpConnects() {
    ServerSocket(0, 50, loopback).use { open ->
      val closed = ServerSocket(0).run { close(); localPort }
      // A reachable host puts a value under ""; an unreachable or empty host leaves the key out.
      assertTrue(host.ok("ping", opts("host" to "127.0.0.1:${open.localPort}")).has(""))
      assertFalse(host.ok("ping", opts("host" to "127.0.0.1:$closed")).has(""))
      assertFalse(host.ok("ping", opts("host" to "")).has(""))
      // Three samples against an open port give loss 0, and against a closed port loss 100, so
      // loss is a percentage of samples.
      val probe = host.ok("probe", opts("host" to "127.0.0.1:${open.localPort}", "samples" to 3))
      assertTrue(probe.getBoolean(""))
      assertEquals(0, probe.getInt("loss"))
      assertEquals(100, host.ok("probe", opts("host" to "127.0.0.1:$closed", "samples" to 3)).getInt("loss"))
    }
  }

  @Test
  fun clipboardAndDeviceCalls() {
    host.ok("clipWrite", opts("text" to "hi"))
    assertEquals("hi", host.ok("clipRead").getString("value"))
    // Only checks that moveToBackground resolves.
    host.ok("moveToBackground")
    assertEquals("1.0", host.ok("version").getString("value"))
    assertTrue(host.ok("coreAvailable").getBoolean("value"))
    // With no kind the core is reported available, while xray is not.
    assertFalse(host.ok("coreAvailable", opts("kind" to "xray")).getBoolean("value"))
    assertTrue(host.ok("installedApps").getJSONArray("apps").toString().contains("\"ir.tordevik.app\""))
    // The default shadow state is not ignoring battery optimizations; once the PowerManager shadow
    // exempts the package, batteryOk turns true.
    assertFalse(host.ok("batteryOk").getBoolean("value"))
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    assertTrue(host.ok("batteryOk").getBoolean("value"))
  }

  @Test
  fun outsideScreensStartTheirIntents() {
    // The application shadow records each started activity; nextStartedActivity takes them one at
    // a time, in order.
    val started = shadowOf(app)
    host.ok("openUrl", opts("url" to "https://example.org/x"))
    started.nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://example.org/x", it.dataString) }
    // A missing url is rejected.
    host.rejected("openUrl")
    // Each settings kind must start the matching android.settings action, and only one activity
    // per call.
    for ((kind, action) in listOf("battery" to "REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", "privdns" to "PRIVATE_DNS_SETTINGS",
        "notifications" to "APP_NOTIFICATION_SETTINGS", "alwayson" to "VPN_SETTINGS", "other" to "APPLICATION_DETAILS_SETTINGS")) {
      assertTrue(host.ok("openSettings", opts("kind" to kind)).getBoolean(""))
      assertEquals("android.settings.$action", started.nextStartedActivity.action)
    }
    assertTrue(host.ok("share", opts("text" to "t", "title" to "T")).getBoolean(""))
    // share wraps its send intent in a chooser that carries the title, with the text on the inner
    // intent.
    val chooser = started.nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    assertEquals("T", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
    assertEquals("t", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
    // From here on Robolectric fails startActivity when no activity resolves, so the unhandled
    // scheme below turns into a rejection.
    started.checkActivities(true) // no installed app handles the link
    host.rejected("openUrl", opts("url" to "nohandler:x"))
  }
}
