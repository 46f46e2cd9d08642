package ir.tordevik.app

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object MaskClient {

    private const val TAG = "GameWatchMask"
    private const val HDR = 11
    private const val NONCE = 12
    private const val TAG_LEN = 16
    private const val OVERHEAD = HDR + NONCE + TAG_LEN
    private const val MAX_WIRE = 1392
    private const val MAX_PAD = 256
    private const val SKEW_SEC = 120L
    private const val TYPE_DATA: Byte = 1
    private const val TYPE_JUNK: Byte = 2
    private const val BUF = 2048

    @Volatile private var local: DatagramSocket? = null
    @Volatile private var up: DatagramSocket? = null
    @Volatile private var key: ByteArray? = null
    @Volatile private var node: InetSocketAddress? = null
    @Volatile private var wgPort = 0
    private val rnd = SecureRandom()
    private val guarded = AtomicBoolean(false)
    private val running = AtomicBoolean(false)

    fun isUp() = running.get()

    private fun log(msg: String, t: Throwable? = null) { try { Log.i(TAG, msg, t) } catch (_: Throwable) {} }

    fun start(keyB64: String, host: String, port: Int, protect: (DatagramSocket) -> Boolean): Int {
        stop()
        val raw = try { Base64.getDecoder().decode(keyB64.trim()) } catch (_: Throwable) { null }
        if (raw == null || raw.size != 32) { log("کلید درست نیست"); return 0 }
        return try {
            val loo = DatagramSocket(0, InetAddress.getByName(""))
            val o = DatagramSocket()
            o.soTimeout = 0
            local = loo; up = o; key = raw; node = InetSocketAddress(host, port); guarded.set(false); running.set(true)
            Thread({ pumpOut(protect) }, "").apply { isDaemon = true; start() }
            Thread({ pumpIn() }, "").apply { isDaemon = true; start() }

            log("پوشش بالا آمد روی 127.0.0.1:${loo.localPort}$host:$port")
            loo.localPort
        } catch (e: Exception) { log("پوشش بالا نیامد", e); stop(); 0 }
    }

    fun stop() {
        running.set(false)
        try { local?.close() } catch (_: Throwable) {}
        try { up?.close() } catch (_: Throwable) {}
        local = null; up = null; key = null; node = null; wgPort = 0; guarded.set(false)
    }

    private fun pumpOut(protect: (DatagramSocket) -> Boolean) {
        val loo = local ?: return
        val buf = ByteArray(BUF)
        var warmed = false
        while (running.get()) {
            try {
                val p = DatagramPacket(buf, buf.size)
                loo.receive(p)
                wgPort = p.port
                val o = up ?: continue
                val to = node ?: continue
                if (!guarded.get()) {
                    val ok = try { protect(o) } catch (_: Throwable) { false }
                    if (!ok) continue
                    guarded.set(true)
                    log("سوکتِ بیرونی از تونل جدا شد")
                }
                if (!warmed) {
                    warmed = true
                    repeat(2 + rnd.nextInt(3)) {
                        val j = wrap(ByteArray(16 + rnd.nextInt(200)), TYPE_JUNK)
                        try { o.send(DatagramPacket(j, j.size, to)) } catch (_: Throwable) {}
                    }
                }
                val sealed = wrap(p.data.copyOfRange(p.offset, p.offset + p.length), TYPE_DATA)
                o.send(DatagramPacket(sealed, sealed.size, to))
            } catch (e: Exception) {
                if (running.get()) log(e.message ?: e.javaClass.simpleName)
                if (loo.isClosed) break
            }
        }
    }

    private fun pumpIn() {
        val o = up ?: return
        val loo = local ?: return
        val buf = ByteArray(BUF)
        val loop = InetAddress.getByName("")
        while (running.get()) {
            try {
                val p = DatagramPacket(buf, buf.size)
                o.receive(p)
                val pkt = unwrap(p.data, p.offset, p.length) ?: continue
                val pt = wgPort
                if (pt != 0) loo.send(DatagramPacket(pkt, pkt.size, loop, pt))
            } catch (e: Exception) {
                if (running.get()) log(e.message ?: e.javaClass.simpleName)
                if (o.isClosed) break
            }
        }
    }

    private fun cipherFor(mode: Int, nonce: ByteArray): Cipher {
        val c = Cipher.getInstance("AES/GCM/NoPadding")


        c.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        return c
    }

    // Wire format: nonce | AES-GCM(type, pad length, unix seconds, payload, random padding)
    private fun wrap(payload: ByteArray, type: Byte): ByteArray {
        var pad = if (payload.size > 700) rnd.nextInt(48) else rnd.nextInt(MAX_PAD)
        if (pad > MAX_WIRE - OVERHEAD - payload.size) pad = maxOf(0, MAX_WIRE - OVERHEAD - payload.size)
        val body = ByteArray(HDR + payload.size + pad)
        body[0] = type
        body[1] = (pad ushr 8).toByte(); body[2] = (pad and 0xFF).toByte()
        val ts = System.currentTimeMillis() / 1000
        for (i in 0 until 8) body[3 + i] = (ts ushr (8 * (7 - i))).toByte()
        System.arraycopy(payload, 0, body, HDR, payload.size)
        if (pad > 0) {
            val p = ByteArray(pad); rnd.nextBytes(p)
            System.arraycopy(p, 0, body, HDR + payload.size, pad)
        }
        val nonce = ByteArray(NONCE).also { rnd.nextBytes(it) }
        val sealed = cipherFor(Cipher.ENCRYPT_MODE, nonce).doFinal(body)
        return ByteArray(NONCE + sealed.size).also {
            System.arraycopy(nonce, 0, it, 0, NONCE)
            System.arraycopy(sealed, 0, it, NONCE, sealed.size)
        }
    }

    // Returns the payload of a valid data frame within the allowed clock skew, otherwise null
    private fun unwrap(pkt: ByteArray, off: Int, len: Int): ByteArray? {
        if (len < OVERHEAD) return null
        return try {
            val nonce = pkt.copyOfRange(off, off + NONCE)
            val body = cipherFor(Cipher.DECRYPT_MODE, nonce).doFinal(pkt, off + NONCE, len - NONCE)
            if (body.size < HDR) return null
            if (body[0] != TYPE_DATA) return null
            val pad = ((body[1].toInt() and 0xFF) shl 8) or (body[2].toInt() and 0xFF)
            var ts = 0L
            for (i in 0 until 8) ts = (ts shl 8) or (body[3 + i].toLong() and 0xFF)
            if (Math.abs(System.currentTimeMillis() / 1000 - ts) > SKEW_SEC) return null
            if (pad > body.size - HDR) return null
            body.copyOfRange(HDR, body.size - pad)
        } catch (_: Exception) { null }
    }
}
