/*
 * Keeps the bridge running in the background as a foreground service. Once started it shows a
 * notification, starts BridgeRunner off the main thread, and then puts the code, or why the start
 * failed, in that notification. Destroying the service stops the bridge.
 */
package com.norberia.bridge

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import kotlin.concurrent.thread

class BridgeService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notifications = NotificationManagerCompat.from(this)
        notifications.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.bridge_channel))
                .build()
        )
        startForeground(
            NOTIFICATION,
            notification(getString(R.string.bridge_starting), getString(R.string.bridge_starting_detail))
        )
        thread {
            BridgeRunner.start(this)
            val text = if (BridgeRunner.isRunning) {
                getString(R.string.bridge_code_in_notification, BridgeRunner.code)
            } else {
                getString(R.string.bridge_failed, BridgeRunner.lastError)
            }
            notifications.notify(NOTIFICATION, notification(getString(R.string.app_name), text))
        }
        return START_STICKY
    }

    override fun onDestroy() {
        BridgeRunner.stop()
        super.onDestroy()
    }

    private fun notification(title: String, text: String): Notification =
        NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_norberia)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .build()

    companion object {
        private const val CHANNEL = "bridge"
        private const val NOTIFICATION = 1

        fun start(context: Context) =
            ContextCompat.startForegroundService(context, Intent(context, BridgeService::class.java))

        /** Stops the bridge at once, so that the screen shows it stopped, and then the service. */
        fun stop(context: Context) {
            BridgeRunner.stop()
            context.stopService(Intent(context, BridgeService::class.java))
        }
    }
}
