/*
 * Runs LanService guest sessions against local LanRelay stubs and game hosts on loopback. lanGuest
 * answers "starting" at once; status polls lanRoomStatus until the room reaches a mode, and
 * traffic then flows from local clients through the room's port. Script stands in for the relay's
 * WebSocket side to drive the ready and accept messages and to see the binary frames. The last
 * test reaches into Session by reflection to check stream-id allocation.
 */
package ir.tordevik.app

import ir.tordevik.stubs.LanRelay
import java.net.ConnectException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LanTest {
  private val host by lazy { AppHost() }
  private val url = "wss://f.lanparty.example/gw-beta124/api/v2/media/socket"
  private val ticket = "Ticket_0123456789-abcdef"
  private val loopback = InetAddress.getByName("127.0.0.1")
  /**
   * The message the room reports when it falls back to idle after the relay side goes away.
   */
  private val closed = "اتصال LAN بسته شد. بررسی کن میزبان بازی را باز کرده باشد."

  /** LanService's room is process-wide: each test leaves it idle. */
  @After
  fun idle() = LanService.stopRoom(RuntimeEnvironment.getApplication())

  /**
   * Up to 1000 polls, 10 ms apart, about ten seconds in all. firstNotNullOf throws if the mode
   * never appears.
   */
  private fun status(mode: String) =
    (1..1000).firstNotNullOf { Thread.sleep(10); host.ok("lanRoomStatus").takeIf { it.getString("mode") == mode } }

  private fun join(): JSONObject {
    // The room starts asynchronously, so only "starting" can be asserted here, and join then waits
    // for guest.
    assertEquals("starting", host.ok("lanGuest", opts("url" to url, "ticket" to ticket)).getString("mode"))
    return status("guest")
  }

  @Test
  fun guestRelaysTcpToTheGameHost() {
    ServerSocket(0, 5, loopback).use { game ->
      thread(isDaemon = true) { runCatching { while (true) game.accept().let { c -> thread { runCatching { c.getInputStream().copyTo(c.getOutputStream()) } } } } }
      LanRelay(InetSocketAddress(loopback, game.localPort), "tcp").use { relay ->
        val room = join()
        assertEquals("tcp", room.getString("transport"))
        assertEquals("Minecraft: Java Edition", room.getString("game"))
        Socket(loopback, room.getInt("port")).use { client ->
          client.soTimeout = 5000
          client.getOutputStream().write("ping".toByteArray())
          // Four bytes came back through the room, the relay and the echo host, so both directions
          // work.
          assertEquals("ping", String(client.getInputStream().readNBytes(4)))
        }
        // The relay saw exactly one ticket, the one passed to lanGuest.
        assertEquals(listOf(ticket), relay.tickets)
        // A second lanGuest while a room is active is rejected with this message.
        assertEquals("اتصال LAN در جریان است.", host.rejected("lanGuest", opts("url" to url, "ticket" to ticket)))
        assertEquals("idle", host.ok("lanRoomStop").getString("mode"))
        // After lanRoomStop the local port is closed, so a new connect is refused.
        assertThrows(ConnectException::class.java) { Socket(loopback, room.getInt("port")) }
      }
    }
  }

  @Test
  fun guestRelaysUdpUntilTheRelayDrops() {
    DatagramSocket(0, loopback).use { game ->
      thread(isDaemon = true) { runCatching { while (true) DatagramPacket(ByteArray(1500), 1500).let { game.receive(it); game.send(it) } } }
      LanRelay(InetSocketAddress(loopback, game.localPort), "udp").use { relay ->
        val room = join()
        assertEquals("udp", room.getString("transport"))
        DatagramSocket().use { client ->
          client.soTimeout = 5000
          client.send(DatagramPacket("ping".toByteArray(), 4, loopback, room.getInt("port")))
          val answer = DatagramPacket(ByteArray(100), 100).also { client.receive(it) }
          assertEquals("ping", String(answer.data, 0, answer.length))
        }
        // Dropping the relay takes the room back to idle on its own, with the closed message.
        relay.drop()
        assertEquals(closed, status("idle").getString("message"))
      }
    }
  }

  @Test
  fun lanGuestRefusesUnlistedUrlsAndShortTickets() {
    val refused = "مجوز اتصال LAN معتبر نیست."
    assertEquals(refused, host.rejected("lanGuest", opts("url" to "wss://lanparty.example/api/v2/media/socket", "ticket" to ticket)))
    assertEquals(refused, host.rejected("lanGuest", opts("url" to url, "ticket" to "short")))
    // Refused calls never leave idle.
    assertEquals("idle", host.ok("lanRoomStatus").getString("mode"))
  }

  /** A relay that answers the ticket with [replies] and keeps what the guest sends. */
  private class Script(private vararg val replies: Any) : WebSocketListener() {
    /**
     * Blocking queues let the test thread poll with a timeout while OkHttp delivers messages on
     * its own threads.
     */
    val texts = LinkedBlockingQueue<JSONObject>()
    val frames = LinkedBlockingQueue<ByteString>()
    /**
     * Volatile because it is set on the WebSocket thread and read by the test thread.
     */
    @Volatile var socket: WebSocket? = null

    override fun onMessage(webSocket: WebSocket, text: String) {
      // The first text is the guest's ticket. It is not queued; it marks the socket and triggers
      // the scripted replies. Later texts are queued.
      if (socket != null) return texts.put(JSONObject(text))
      socket = webSocket
      // Replies go out in order: ByteArray values as binary frames, everything else as text
      // through toString.
      for (r in replies) if (r is ByteArray) webSocket.send(r.toByteString()) else webSocket.send(r.toString())
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) = frames.put(bytes)
  }

  private fun ready(slot: Int, transport: String) = JSONObject().put("op", "ready").put("slot", slot).put("transport", transport)

  @Test
  fun readyIsHonouredOnceAndStreamIdsCarryTheSlot() {
    // Slot 3 over TCP; a second ready with slot 4 over UDP is sent after the room is up.
    val script = Script(ready(3, "tcp"))
    LanRelay.serve { script }.use {
      val room = join()
      script.socket!!.send(ready(4, "udp").toString())
      Thread.sleep(300)
      // After 300 ms the status is unchanged, so only the first ready counts.
      assertEquals(room.toString(), host.ok("lanRoomStatus").toString())
      Socket(loopback, room.getInt("port")).use {
        // The first TCP stream opens with id slot shl 16 or 1, that is 3·65536+1 = 196609.
        assertEquals((3 shl 16) or 1, script.texts.poll(5, TimeUnit.SECONDS)!!.getInt("id"))
      }
    }
  }

  @Test
  fun udpDatagramsWaitForAcceptUnderAnUnsignedId() {
    // Slot 0x8001 puts the id's top bit on, so it is read as a Long: 0x80010001 = 2147549185.
    val script = Script(ready(0x8001, "udp"))
    LanRelay.serve { script }.use {
      val port = join().getInt("port")
      DatagramSocket().use { client ->
        for (i in 0..5) client.send(DatagramPacket(byteArrayOf(i.toByte()), 1, loopback, port))
        val open = script.texts.poll(5, TimeUnit.SECONDS)!!
        assertEquals(0x80010001L, open.getLong("id"))
        Thread.sleep(300)
        // No binary frame goes out before the relay accepts the stream, even after six datagrams.
        assertEquals(0, script.frames.size)
        script.socket!!.send(JSONObject().put("op", "accept").put("id", open.getLong("id")).toString())
        // Each frame is the 4-byte big-endian id and then the payload. Only datagrams 0–3 are
        // expected, and the next frame at 592 carries 9, so datagrams 4 and 5 are not delivered.
        for (i in 0..3) assertEquals(byteArrayOf(0x80.toByte(), 1, 0, 1, i.toByte()).toByteString(), script.frames.poll(5, TimeUnit.SECONDS))
        client.send(DatagramPacket(byteArrayOf(9), 1, loopback, port))
        assertEquals(9.toByte(), script.frames.poll(5, TimeUnit.SECONDS)!![4])
      }
    }
  }

  @Test
  fun badSlotsAndFramesFailTheSession() {
    // A slot of 0x10000, one past 16 bits, and a bare 4-byte binary frame after a valid ready must
    // each end the session.
    for (script in listOf(Script(ready(0x10000, "tcp")), Script(ready(1, "tcp"), ByteArray(4)))) {
      LanRelay.serve { script }.use {
        // Each case first answers "starting" and then falls back to idle with the closed message.
        assertEquals("starting", host.ok("lanGuest", opts("url" to url, "ticket" to ticket)).getString("mode"))
        assertEquals(closed, status("idle").getString("message"))
      }
    }
  }

  @Test
  fun streamIdsWrapSkipIdsInUseAndStopAtFour() {
    // Session is built directly with a no-op callback, so no room or socket is involved.
    val session = Class.forName("ir.tordevik.app.LanService\$Session").declaredConstructors[0]
      .apply { isAccessible = true }.newInstance({ } as () -> Unit)
    fun field(name: String) = session.javaClass.getDeclaredField(name).apply { isAccessible = true }
    val channel = Class.forName("ir.tordevik.app.LanService\$Channel").declaredConstructors.first { it.parameterCount == 2 }
      .apply { isAccessible = true }.newInstance(null, 9)
    field("slot").set(session, 3)
    // Sequence 65534 with stream 1 already taken sets up the wrap: the next ids are 65535, then 2
    // and 3, since 0 is not given out and 1 is in use.
    field("sequence").set(session, 65534)
    @Suppress("UNCHECKED_CAST") (field("streams").get(session) as MutableMap<Int, Any>)[(3 shl 16) or 1] = channel
    val attach = session.javaClass.getDeclaredMethod("attach", channel.javaClass).apply { isAccessible = true }
    assertEquals(listOf(65535, 2, 3).map { (3 shl 16) or it }, List(3) { attach.invoke(session, channel) })
    // With four streams held, attach returns null instead of an id.
    assertNull(attach.invoke(session, channel))
  }
}
