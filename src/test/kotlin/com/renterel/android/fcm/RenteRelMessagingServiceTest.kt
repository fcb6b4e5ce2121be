/*
 * Robolectric tests call RenteRelMessagingService.onMessageReceived directly with a RemoteMessage
 * built from key/value pairs. They then inspect the single notification it posts. The title and
 * text come from the notification extras.
 */
package com.renterel.android.fcm

import android.app.Notification
import android.app.NotificationManager
import androidx.core.os.bundleOf
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RenteRelMessagingServiceTest {
    private fun deliver(vararg data: Pair<String, String>): Notification {
        val service = Robolectric.setupService(RenteRelMessagingService::class.java)
        service.onMessageReceived(RemoteMessage(bundleOf(*data)))
        // single() fails the test if the service posts no notification or more than one.
        return shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications.single()
    }

    private fun Notification.text() = listOf(extras.getString(Notification.EXTRA_TITLE), extras.getString(Notification.EXTRA_TEXT))

    @Test
    fun messageBecomesAutoCancellingNotification() {
        // The "gcm.n.*" keys form an FCM notification payload, and "gcm.n.e" set to "1" marks the
        // message as carrying one.
        val notification = deliver("gcm.n.e" to "1", "gcm.n.title" to "Rajma is ready", "gcm.n.body" to "Pick it up at A-101")
        assertEquals(listOf("Rajma is ready", "Pick it up at A-101"), notification.text())
        assertEquals("food_ready_channel", notification.channelId)
        // Masking the flags checks only that the auto-cancel bit is set, whatever other flags are
        // present.
        assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags and Notification.FLAG_AUTO_CANCEL)
    }

    @Test
    fun messageWithoutNotificationGetsFallbackText() {
        // A data-only message has no notification part, so the service must supply its own title
        // and body.
        assertEquals(listOf("RenteRel Update", "Your homemade food is ready!"), deliver("orderId" to "7").text())
    }
}
