package ir.tordevik.app

import java.net.DatagramSocket

internal object SocketProtector : (DatagramSocket) -> Boolean {
    override fun invoke(sock: DatagramSocket): Boolean =
        TunnelCore.vpnServiceOrNull()?.protect(sock) == true
}
