package ir.tordevik.app

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

internal object ScHelloBuilder : () -> ByteArray {
    override fun invoke(): ByteArray {
        val q = ByteArrayOutputStream()
        val qd = DataOutputStream(q).apply {
            writeInt(2); writeInt(58); writeInt(9)
            writeInt(0); writeInt(0); writeInt(0)
            writeInt(2); writeInt(2)
        }.let { q.toByteArray() }
        val f = ByteArrayOutputStream()
        f.write(0x27); f.write(0x74)
        f.write(qd.size shr 16); f.write((qd.size shr 8) and 0xFF); f.write(qd.size and 0xFF)
        f.write(0); f.write(0)
        f.write(qd)
        return f.toByteArray()
    }
}
