// Stand-in (stubs/): the WireGuard tunnel device. GoBackend's native side (libwg-go, built for
// Android's libc) cannot load on this JVM, so this Robolectric shadow takes its place and nothing
// more: the app's Config comes in as the library parsed it; the named tunnel goes UP and DOWN and
// each change is reported through the tunnel's own onStateChange; going up starts GoBackend's own
// VpnService as the real backend does, going down stops it; no packet is carried.
package ir.tordevik.stubs

import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.wireguard.android.backend.BackendException
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Statistics
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.net.DatagramSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

@Implements(GoBackend::class)
class ShadowGoBackend {
  @RealObject private lateinit var real: GoBackend
  private lateinit var context: Context
  @Volatile private var running: Tunnel? = null
  /** The running tunnel's Config, as the library parsed it. */
  @Volatile var config: Config? = null

  @Implementation
  protected fun __constructor__(context: Context) { this.context = context }

  private fun service() = ReflectionHelpers.getStaticField<CompletableFuture<GoBackend.VpnService>>(GoBackend::class.java, "vpnService")

  @Implementation
  fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
    val up = if (state == Tunnel.State.TOGGLE) running !== tunnel else state == Tunnel.State.UP
    if (up) {
      if (config == null) throw BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG)
      if (!service().isDone) context.startService(Intent(context, GoBackend.VpnService::class.java))
      service().get(2, TimeUnit.SECONDS).setOwner(real)
      running = tunnel
      this.config = config
      tunnel.onStateChange(Tunnel.State.UP)
    } else if (running === tunnel) {
      running = null
      this.config = null
      runCatching { service().getNow(null)?.stopSelf() }
      tunnel.onStateChange(Tunnel.State.DOWN)
    }
    return getState(tunnel)
  }

  @Implementation
  fun getState(tunnel: Tunnel): Tunnel.State = if (running === tunnel) Tunnel.State.UP else Tunnel.State.DOWN

  @Implementation
  fun getRunningTunnelNames(): Set<String> = running?.let { setOf(it.name) } ?: emptySet()

  /** No packet is carried, so nothing is counted and no handshake is made. */
  @Implementation
  fun getStatistics(tunnel: Tunnel): Statistics = ReflectionHelpers.callConstructor(Statistics::class.java)
}

/** The device's VpnService: a socket protected from the tunnel; here no route leads into one. */
@Implements(VpnService::class)
class ShadowTunnelVpn : ShadowVpnService() {
  @Implementation
  protected fun protect(socket: DatagramSocket): Boolean = true
}
