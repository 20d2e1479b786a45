/*
 * Keeps the process in the foreground with a low-importance notification. On Android O and later,
 * start uses startForegroundService, which requires the service to call startForeground soon after
 * it starts. onStartCommand does this on every start, first creating the notification channel
 * where channels exist. START_STICKY asks the system to recreate the service if it is killed.
 */
package com.prirebex.auto.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.prirebex.auto.R

/**
 * 前台服务，保持应用在后台运行
 */
class ForegroundService : Service() {

    companion object {
        private const val CHANNEL_ID = "foreground"
        /**
         * A fixed id makes repeated starts update the same notification instead of adding new
         * ones.
         */
        private const val NOTIFICATION_ID = 1

        fun start(context: Context) {
            val intent = Intent(context, ForegroundService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ForegroundService::class.java))
        }
    }

    /**
     * Returns null, so the service cannot be bound; it is only started and stopped.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            // Creating a channel that already exists does not duplicate it, so this can run on
            // every start.
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .build()
        startForeground(NOTIFICATION_ID, notification)
        return START_STICKY
    }
}
