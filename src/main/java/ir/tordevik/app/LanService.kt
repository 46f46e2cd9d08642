/*
 * Runs a foreground Android service that bridges a game on this device to a remote relay over one
 * WebSocket. The companion object holds the shared status and the one current Session: begin
 * checks the url and ticket, sets mode "starting" and starts the service, and onStartCommand
 * claims the session slot through assign and opens it. The session sends the ticket, waits for
 * "ready" with a slot, then listens on a loopback TCP or UDP port. Each local connection or UDP
 * source port becomes a stream, and its binary frames carry a 4-byte id ahead of the payload.
 * Status changes go through update, which ignores any session that is no longer current.
 */
package ir.tordevik.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.getcapacitor.JSObject
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

class LanService : Service() {
  private var session: Session? = null
  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * startForeground runs before the extras are checked, because a service launched with
   * startForegroundService must enter the foreground even when it stops right away.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val notifications = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    notifications.createNotificationChannel(NotificationChannel("gw_lan", "بازی شبکه\u200cای", NotificationManager.IMPORTANCE_LOW))
    val open = PendingIntent.getActivity(this, 2,
      packageManager.getLaunchIntentForPackage(packageName), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    startForeground(7713, Notification.Builder(this, "gw_lan")
      .setSmallIcon(android.R.drawable.ic_menu_share)
      .setContentTitle("LAN Play")
      .setContentText("اتصال به بازی پارتی")
      .setContentIntent(open)
      .setOngoing(true)
      .build())
    val url = intent?.getStringExtra("url")
    val ticket = intent?.getStringExtra("ticket")
    // Bad extras stop only this start request and leave the shared state untouched.
    if (url !in allowed || ticket.isNullOrEmpty()) {
      stopSelf(startId)
      return START_NOT_STICKY
    }
    val current = Session { stopSelf(startId) }
    // assign succeeds only after begin has set "starting" and while no session is current;
    // otherwise the new session is dropped, and the service stops unless another session is still
    // live.
    if (assign(current)) {
      session = current
      current.open(url!!, ticket)
    } else if (LanService.current == null) stopSelf(startId)
    return START_NOT_STICKY
  }

  /**
   * update only takes effect if this session is still current, so destroying a service whose
   * session was replaced leaves the newer status alone.
   */
  override fun onDestroy() {
    session?.let {
      LanService.update(it, JSObject().put("mode", "idle"))
      it.shutdown()
    }
    super.onDestroy()
  }

  private class Session(private val finish: () -> Unit) : WebSocketListener() {
    /**
     * One thread runs both the 9-second ready deadline and the 20-second idle sweep.
     */
    private val timers = Executors.newSingleThreadScheduledExecutor()
    private val streams = ConcurrentHashMap<Int, Channel>()
    @Volatile private var ws: WebSocket? = null
    @Volatile private var tcpServer: ServerSocket? = null
    @Volatile private var udpServer: DatagramSocket? = null
    /**
     * Zero means "ready" has not arrived yet.
     */
    @Volatile private var slot = 0
    /**
     * Only changed inside the synchronized attach.
     */
    private var sequence = 0
    @Volatile private var ticket = ""
    private val done = AtomicBoolean(false)

    fun open(url: String, token: String) {
      ticket = token
      ws = http.newWebSocket(Request.Builder().url(url).build(), this)
      timers.schedule({ if (slot == 0) fail() }, 9, TimeUnit.SECONDS)
      // Drops idle streams; accepted TCP streams are left alone.
      timers.scheduleAtFixedRate({
        val now = System.nanoTime()
        for ((id, channel) in streams) {
          // For example, a UDP stream last used at 15 s survives the sweep at 100 s (85 s idle)
          // and is closed at the 120 s sweep (105 s idle).
          if ((channel.datagramPort != 0 || !channel.accepted) && now - channel.used > TimeUnit.SECONDS.toNanos(90)) closeStream(id)
        }
      }, 20, 20, TimeUnit.SECONDS)
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
      // The ticket goes out as the first text frame and is then cleared from memory.
      webSocket.send(ticket)
      ticket = ""
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
      // Parse errors, missing fields and a failed require all end in fail.
      if (done.get() || text.length > 1024) return
      try {
        val message = JSONObject(text)
        when (message.optString("op")) {
          "ready" -> {
            if (slot != 0) return
            slot = message.getInt("slot")
            // The slot fills the top 16 bits of every stream id, and 0 is kept for "not ready".
            require(slot in 1..0xffff)
            val udp = message.optString("transport") == "udp"
            val port = if (udp) listenUdp() else listenTcp()
            val status = JSObject().put("mode", "guest").put("port", port)
              .put("transport", if (udp) "udp" else "tcp")
              .put("game", message.optString("game", "Minecraft: Java Edition"))
            // If this session was replaced in the meantime, the listener just opened is torn down.
            if (!update(this, status)) shutdown()
          }
          "accept" -> {
            // Ids arrive as unsigned longs: slot 0x8001 with sequence 1 is sent as 2147549185, and
            // toInt turns it back into the negative Int key -2147418111.
            val id = message.getLong("id").toInt()
            val channel = streams[id] ?: return
            // Shares the lock with listenUdp, so a datagram arriving now is either flushed from
            // pending in order or sent directly after accepted is set.
            synchronized(channel) {
              if (channel.accepted) return
              channel.accepted = true
              for (packet in channel.pending) send(id, packet)
              channel.pending.clear()
            }
            // Reading from the TCP client starts only after accept, so no bytes go out for a
            // stream the relay has not taken.
            channel.tcp?.let { readTcp(id, it) }
          }
          "close" -> closeStream(message.getLong("id").toInt(), tell = false)
        }
      } catch (_: Exception) {
        fail()
      }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
      // A frame must hold a 4-byte id plus 1 to 65536 payload bytes; any other size fails the
      // whole session.
      if (bytes.size !in 5..65540) return fail()
      val buffer = bytes.asByteBuffer()
      val id = buffer.int
      val channel = streams[id] ?: return
      if (!channel.accepted) return
      val payload = ByteArray(buffer.remaining())
      buffer.get(payload)
      if (channel.tcp != null) {
        // The bounded queue of 8 is drained by the writer thread; when it is full the stream is
        // closed instead of blocking the WebSocket thread.
        if (!channel.queue.offer(payload)) closeStream(id)
      } else try {
        udpServer?.send(DatagramPacket(payload, payload.size, loop, channel.datagramPort))
        channel.used = System.nanoTime()
      } catch (_: Exception) {
        closeStream(id)
      }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = fail()
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = fail()

    private fun fail() {
      val final = JSObject().put("mode", "idle")
        .put("message", "اتصال LAN بسته شد. بررسی کن میزبان بازی را باز کرده باشد.")
      // finish stops the service only if this session was still current.
      if (update(this, final)) finish()
      shutdown()
    }

    fun shutdown() {
      // The compareAndSet lets WebSocket callbacks, worker threads and the service all call this,
      // with only the first call acting.
      if (!done.compareAndSet(false, true)) return
      ticket = ""
      timers.shutdownNow()
      ws?.cancel()
      // Closing the sockets unblocks accept and receive in the workers, and work ignores their
      // exceptions once done is set.
      tcpServer?.close()
      udpServer?.close()
      for (channel in streams.values) try { channel.tcp?.close() } catch (_: Exception) {}
      streams.clear()
    }

    private fun command(op: String, id: Int) =
      ws?.send(JSONObject().put("op", op).put("id", id.toLong() and 0xffffffffL).toString())

    private fun closeStream(id: Int, tell: Boolean = true) {
      streams.remove(id)?.tcp?.let { try { it.close() } catch (_: Exception) {} }
      if (tell && !done.get()) command("close", id)
    }

    // Stream ids carry the slot in the high 16 bits and a rolling sequence in the low 16 bits.
    @Synchronized
    private fun attach(channel: Channel): Int? {
      // At most 4 streams at once; attach returns null when full or shut down.
      if (done.get() || streams.size >= 4) return null
      // Sequence cycles 1 to 65535 (65535 % 65535 + 1 = 1), skipping 0 and ids still in use.
      do { sequence = sequence % 65535 + 1 } while (streams.containsKey((slot shl 16) or sequence))
      val id = (slot shl 16) or sequence
      streams[id] = channel
      command("open", id)
      return id
    }

    fun send(id: Int, payload: ByteArray) {
      val socket = ws ?: return
      // Big-endian id, then payload; the stream is closed if more than 512 KiB is queued for
      // sending or the send is refused.
      if (socket.queueSize() > 512 * 1024 ||
        !socket.send(ByteBuffer.allocate(payload.size + 4).putInt(id).put(payload).array().toByteString()))
        closeStream(id)
    }

    private fun work(block: () -> Unit) = thread(isDaemon = true, name = "GW-party-LAN") {
      // Any uncaught error in a worker fails the session unless shutdown has already begun.
      try { block() } catch (_: Exception) { if (!done.get()) fail() }
    }

    private fun listenTcp(): Int {
      // Port 0 lets the system choose a free loopback port, which is reported in the guest status.
      val socket = ServerSocket(0, 4, loop).also { tcpServer = it }
      work { while (!done.get()) {
        val client = socket.accept()
        client.tcpNoDelay = true
        val channel = Channel(tcp = client)
        val id = attach(channel)
        if (id == null) {
          client.close()
          continue
        }
        work {
          // The writer keeps going only while this channel still owns the id, and the 2-second
          // poll lets it notice closeStream.
          try { while (streams[id] === channel) {
            val packet = channel.queue.poll(2, TimeUnit.SECONDS) ?: continue
            client.getOutputStream().write(packet)
          } } catch (_: Exception) {}
          finally { closeStream(id) }
        }
      } }
      return socket.localPort
    }

    private fun readTcp(id: Int, socket: Socket) = work {
      val buffer = ByteArray(16 * 1024)
      try { while (!socket.isClosed) {
        val count = socket.getInputStream().read(buffer)
        if (count < 0) return@work
        // Each read of up to 16 KiB becomes one frame.
        if (count > 0) send(id, buffer.copyOf(count))
      } } catch (_: Exception) {}
      finally { closeStream(id) }
    }

    private fun listenUdp(): Int {
      val socket = DatagramSocket(InetSocketAddress(loop, 0)).also { udpServer = it }
      work {
        // Large enough for any UDP payload over IPv4.
        val buffer = ByteArray(65507)
        while (!done.get()) {
          val datagram = DatagramPacket(buffer, buffer.size)
          socket.receive(datagram)
          if (datagram.address != loop || datagram.length == 0) continue
          // UDP streams are keyed by the sender's port; a new port attaches a stream, and its
          // datagram is dropped when attach returns null.
          val existing = streams.entries.firstOrNull { it.value.datagramPort == datagram.port }
          val channel = existing?.value ?: Channel(datagramPort = datagram.port)
          val id = existing?.key ?: attach(channel) ?: continue
          channel.used = System.nanoTime()
          val payload = buffer.copyOf(datagram.length)
          synchronized(channel) {
            // Before accept, at most 4 datagrams are held and later ones are dropped.
            if (channel.accepted) send(id, payload) else if (channel.pending.size < 4) channel.pending += payload
          }
        }
      }
      return socket.localPort
    }

  }

  private class Channel(val tcp: Socket? = null, val datagramPort: Int = 0) {
    /**
     * Holds relay payloads for the TCP writer thread.
     */
    val queue = ArrayBlockingQueue<ByteArray>(8)
    val pending = mutableListOf<ByteArray>()
    @Volatile var accepted = false
    @Volatile var used = System.nanoTime()
  }

  companion object {
    @Volatile private var state = JSObject().put("mode", "idle")
    @Volatile private var current: Session? = null
    private val loop = InetAddress.getByName("127.0.0.1")
    private val allowed = setOf(
      "wss://www.lanparty.example/api/v2/media/socket",
      "wss://f.lanparty.example/api/v2/media/socket",
      "wss://www.lanparty.example/gw-beta124/api/v2/media/socket",
      "wss://f.lanparty.example/gw-beta124/api/v2/media/socket")
    private val http = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
      .connectTimeout(7, TimeUnit.SECONDS)
      .pingInterval(18, TimeUnit.SECONDS).build()
    /**
     * Returns a copy rebuilt from JSON, so callers cannot change the shared state.
     */
    fun status() = JSObject(state.toString())

    @Synchronized
    fun begin(ctx: Context, url: String, ticket: String) {
      // The ticket must be 20 to 64 letters, digits, underscores or hyphens.
      require(url in allowed && Regex("[A-Za-z0-9_-]{20,64}").matches(ticket)) {
        "مجوز اتصال LAN معتبر نیست."
      }
      // Only one connection at a time: a current session or a pending start is rejected.
      check(current == null && state.optString("mode") != "starting") { "اتصال LAN در جریان است." }
      state = JSObject().put("mode", "starting")
      val intent = Intent(ctx, LanService::class.java)
        .putExtra("url", url).putExtra("ticket", ticket)
      try { ctx.startForegroundService(intent) } catch (error: Exception) {
        // Resets to idle so a failed start does not leave "starting" behind and block later calls.
        state = JSObject().put("mode", "idle"); throw error
      }
    }

    @Synchronized fun stopRoom(ctx: Context) {
      state = JSObject().put("mode", "idle")
      // Clearing current first makes the later update from onDestroy a no-op.
      current?.shutdown(); current = null
      ctx.stopService(Intent(ctx, LanService::class.java))
    }

    @Synchronized private fun assign(session: Session): Boolean {
      if (state.optString("mode") != "starting" || current != null) return false
      current = session
      return true
    }

    @Synchronized private fun update(session: Session, value: JSObject): Boolean {
      if (current !== session) return false
      state = value
      // Going idle releases the slot so begin can run again.
      if (value.optString("mode") == "idle") current = null
      return true
    }
  }
}
