/*
 * Builds one ongoing, low-importance notification for the tunnel, with a tap that opens the app's
 * launch screen. It is used in two ways: as the foreground notice of a running VpnService, or
 * posted on its own through NotificationManager. Both ways use the same ID, so background or
 * hideNotice takes down the notice whichever way it went up. Each build first creates the channel.
 */
package ir.tordevik.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.net.VpnService

/** The tunnel's notice: WireGuard's running VpnService in the foreground, and "tunnel connected". */
object TunnelService {
  /**
   * The one ID shared by startForeground, notify and cancel below, so each can replace or remove
   * what another posted.
   */
  private const val ID = 7715

  private fun notice(ctx: Context): Notification {
    val notifications = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    notifications.createNotificationChannel(NotificationChannel("gw_tunnel", "تونل", NotificationManager.IMPORTANCE_LOW))
    // Request code 4 differs from the voice call's 3, so FLAG_UPDATE_CURRENT on the same launch
    // intent keeps the two PendingIntents separate.
    val open = PendingIntent.getActivity(ctx, 4,
      ctx.packageManager.getLaunchIntentForPackage(ctx.packageName), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    return Notification.Builder(ctx, "gw_tunnel")
      .setSmallIcon(android.R.drawable.ic_lock_lock)
      .setContentTitle("تونل")
      .setContentText("تونل وصل است")
      .setContentIntent(open)
      .setOngoing(true)
      .build()
  }

  /** True when the service is now in the foreground. */
  fun foreground(svc: VpnService): Boolean = runCatching { svc.startForeground(ID, notice(svc)); true }.getOrDefault(false)

  /**
   * STOP_FOREGROUND_REMOVE also removes the notice, so nothing is left behind once the service
   * leaves the foreground.
   */
  fun background(svc: VpnService) = svc.stopForeground(Service.STOP_FOREGROUND_REMOVE)

  fun showNotice(ctx: Context) =
    (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(ID, notice(ctx))

  fun hideNotice(ctx: Context) =
    (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(ID)
}
