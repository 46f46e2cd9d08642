// Stand-in (stubs/): the LAN-play relay behind LanService's allowlisted
// wss://…lanparty.example/…/media/socket URLs, which can't be had here. It runs on this machine
// (start/hosts points those names at 127.0.0.1; the key pair that build/android.sh makes is its
// certificate) and speaks what LanService.Session speaks: the first text frame is the ticket, answered
// by {"op":"ready","slot":…,"transport":…}; each {"op":"open","id":…} opens a TCP connection or a UDP
// socket to the game host on this machine and is answered by "accept"; binary frames (a 4-byte id,
// then the payload) are relayed both ways, and "close" passes both ways. okhttp's mockwebserver does
// the WebSocket and TLS work.
package ir.tordevik.stubs

import java.io.Closeable
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

class LanRelay(private val game: InetSocketAddress, private val transport: String, private val slot: Int = 1,
               port: Int = 443) : Closeable {
  /** The tickets received, and the sockets open, one per guest. */
  val tickets = CopyOnWriteArrayList<String>()
  private val guests = CopyOnWriteArrayList<WebSocket>()
  private val server = serve(port) { Guest() }

  /** Closes every guest's socket, as a relay that goes away does. */
  fun drop() = guests.forEach { it.close(1001, "relay gone") }

  override fun close() { drop(); server.shutdown() }

  private inner class Guest : WebSocketListener() {
    private val streams = ConcurrentHashMap<Long, Closeable>()
    private var ready = false

    override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) { guests += webSocket }

    override fun onMessage(webSocket: WebSocket, text: String) {
      if (!ready) {
        ready = true
        tickets += text
        webSocket.send(JSONObject().put("op", "ready").put("slot", slot).put("transport", transport).toString())
        return
      }
      val message = JSONObject(text)
      val id = message.getLong("id")
      when (message.getString("op")) {
        "open" -> open(webSocket, id)
        "close" -> streams.remove(id)?.close()
      }
    }

    private fun open(webSocket: WebSocket, id: Long) {
      val buffer = ByteArray(65536)
      val frame = { n: Int -> ByteBuffer.allocate(n + 4).putInt(id.toInt()).put(buffer, 0, n).array().toByteString() }
      if (transport == "udp") {
        val socket = DatagramSocket().apply { connect(game) }
        streams[id] = socket
        thread(isDaemon = true) {
          runCatching { while (true) {
            val packet = DatagramPacket(buffer, buffer.size).also { socket.receive(it) }
            webSocket.send(frame(packet.length))
          } }
        }
      } else {
        val socket = Socket().apply { connect(game, 3000) }
        streams[id] = socket
        thread(isDaemon = true) {
          runCatching { while (true) {
            val n = socket.getInputStream().read(buffer)
            if (n < 0) break
            webSocket.send(frame(n))
          } }
          if (streams.remove(id) != null) webSocket.send(JSONObject().put("op", "close").put("id", id).toString())
          socket.close()
        }
      }
      webSocket.send(JSONObject().put("op", "accept").put("id", id).toString())
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
      val id = bytes.asByteBuffer().int.toLong() and 0xffffffffL
      val payload = bytes.substring(4).toByteArray()
      when (val stream = streams[id]) {
        is Socket -> stream.getOutputStream().write(payload)
        is DatagramSocket -> stream.send(DatagramPacket(payload, payload.size))
      }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = onFailure(webSocket, Exception(reason), null)
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) {
      streams.values.forEach { it.close() }
      streams.clear()
    }
  }

  companion object {
    /** A wss:// server on 127.0.0.1 whose every request becomes a WebSocket with a new listener. */
    fun serve(port: Int = 443, listener: () -> WebSocketListener) = MockWebServer().apply {
      useHttps(tls().socketFactory, false)
      dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(listener())
      }
      start(InetAddress.getByName("127.0.0.1"), port)
    }

    /** The server side of the key pair that build/android.sh makes and a run's JVM trusts. */
    fun tls(): SSLContext {
      val password = "changeit".toCharArray()
      val keys = KeyStore.getInstance("PKCS12").apply { File("target/tls.p12").inputStream().use { load(it, password) } }
      return SSLContext.getInstance("TLS").apply {
        init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers, null, null)
      }
    }

    /** Runs the relay until stopped: GAME_HOST:PORT [tcp|udp] [SLOT]. */
    @JvmStatic
    fun main(args: Array<String>) {
      val game = InetSocketAddress(args[0].substringBeforeLast(':'), args[0].substringAfterLast(':').toInt())
      LanRelay(game, args.getOrElse(1) { "tcp" }, args.getOrElse(2) { "1" }.toInt())
      println("relay on 127.0.0.1:443 for ${args[0]}")
      Thread.currentThread().join()
    }
  }
}
