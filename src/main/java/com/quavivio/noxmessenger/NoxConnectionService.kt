/*
 * Foreground service that keeps the app running with an ongoing low-importance notification;
 * tapping the notification opens MainActivity. It does no work of its own and cannot be bound.
 */
package com.quavivio.noxmessenger

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat

class NoxConnectionService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Creating a channel with an id that already exists does not duplicate it, so this is
        // repeated on each start.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel("nox_connection", "Nox connection", NotificationManager.IMPORTANCE_LOW),
        )
        val notification = NotificationCompat.Builder(this, "nox_connection")
            .setSmallIcon(R.drawable.nox_notification)
            .setContentTitle("Nox Messenger")
            .setContentText("Connected")
            .setOngoing(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .build()
        // The type argument of startForeground exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(1, notification)
        }
        // If the system kills the service it is not recreated.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?) = null
}
