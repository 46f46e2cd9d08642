/*
 * Runs a service with no binding that goes into the foreground with an ongoing voice-call notice
 * on each start command. A start that carries the stop action instead leaves the foreground,
 * removes the notice and stops the service. Neither path asks the system to restart the service
 * after it is killed.
 */
package ir.tordevik.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Keeps a voice call alive in the foreground; the action ir.tordevik.app.VOICE_STOP ends it. */
class VoiceService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The stop path returns before any channel or notice is built, so a stop never posts anything.
    if (intent?.action == "ir.tordevik.app.VOICE_STOP") {
      stopForeground(STOP_FOREGROUND_REMOVE)
      stopSelf()
      return START_NOT_STICKY
    }
    val notifications = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    notifications.createNotificationChannel(NotificationChannel("gw_voice", "تماس صوتی", NotificationManager.IMPORTANCE_LOW))
    // Request code 3 keeps this PendingIntent apart from the tunnel's, which uses code 4 on the
    // same launch intent.
    val open = PendingIntent.getActivity(this, 3,
      packageManager.getLaunchIntentForPackage(packageName), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    // ID 7714 differs from the tunnel's 7715, so a call notice and a tunnel notice can show at the
    // same time.
    startForeground(7714, Notification.Builder(this, "gw_voice")
      .setSmallIcon(android.R.drawable.ic_btn_speak_now)
      .setContentTitle("تماس صوتی")
      .setContentText("تماس صوتی در جریان است")
      .setContentIntent(open)
      .setOngoing(true)
      .build())
    return START_NOT_STICKY
  }
}
