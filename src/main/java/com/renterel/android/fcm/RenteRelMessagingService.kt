/*
 * Turns each incoming push message into a high-priority, auto-cancelling notification, using fixed
 * fallback text when the message has no notification title or body.
 */
package com.renterel.android.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class RenteRelMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val title = message.notification?.title ?: "RenteRel Update"
        val body = message.notification?.body ?: "Your homemade food is ready!"
        
        val channelId = "food_ready_channel"
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        // Channels exist only from Android O on; creating an already existing channel again does
        // not duplicate it, so this runs on every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, "Food Ready Alerts", NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }
        
        val notif = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
            
        // The ID is the current time truncated to Int, so separate messages normally get distinct
        // IDs and do not replace each other.
        notificationManager.notify(System.currentTimeMillis().toInt(), notif)
    }
}
