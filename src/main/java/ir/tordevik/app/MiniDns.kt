package ir.tordevik.app

import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.security.SecureRandom

object MiniDns {

    private val rnd = SecureRandom()

    fun queryA(host: String, server: String, timeoutMs: Int): List<String> {
        val txid = rnd.nextInt(65536)
        val query = build(host, txid) ?: return emptyList()
        DatagramSocket().use { s ->
            s.soTimeout = timeoutMs
            val addr = InetAddress.getByName(server)
            s.connect(addr, 53)
            s.send(DatagramPacket(query, query.size, addr, 53))
            val buf = ByteArray(1500)
            var resp: DatagramPacket
            do {
                resp = DatagramPacket(buf, buf.size)
                s.receive(resp)
            } while (resp.length < 12 ||
                (((buf[0].toInt() and 0xFF) shl 8) or (buf[1].toInt() and 0xFF)) != txid)
            return parseA(buf, resp.length)
        }
    }

    fun build(host: String, id: Int): ByteArray? {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(
            (id ushr 8).toByte(), id.toByte(),
            0x01, 0x00,                 /* flags: standard query, RD=1 */
            0x00, 0x01,                 /* qdcount = 1 */
            0x00, 0x00,                 /* ancount */
            0x00, 0x00,                 /* nscount */
            0x00, 0x00                  /* arcount */
        ))
        for (label in host.trimEnd('.').split('.')) {
            val b = label.toByteArray(Charsets.UTF_8)
            if (b.isEmpty() || b.size > 63) return null
            out.write(b.size); out.write(b)
        }
        out.write(byteArrayOf(0x00, 0x00, 0x01, 0x00, 0x01)) /* root label, type A, class IN */
        return out.toByteArray()
    }

    fun parseA(b: ByteArray, n: Int): List<String> {
        val out = ArrayList<String>()
        if (n < 12 || n > b.size) return out
        fun u16(i: Int) = ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)
        fun skipName(start: Int): Int {
            var p = start
            while (p < n) {
                val len = b[p].toInt() and 0xFF
                when {
                    len == 0 -> return p + 1
                    (len and 0xC0) == 0xC0 -> return p + 2
                    else -> p += 1 + len
                }
            }
            return p
        }
        val qd = u16(4); val an = u16(6)
        var p = 12
        repeat(qd) { p = skipName(p) + 4 }
        repeat(an) {
            p = skipName(p)
            if (p + 10 > n) return out
            val type = u16(p); val rdlen = u16(p + 8); p += 10
            if (type == 1 && rdlen == 4 && p + 4 <= n)
                out += "${b[p].toInt() and 0xFF}.${b[p + 1].toInt() and 0xFF}" +
                    ".${b[p + 2].toInt() and 0xFF}.${b[p + 3].toInt() and 0xFF}"
            p += rdlen
        }
        return out
    }
}
