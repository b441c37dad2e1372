// Stand-in for OneSignal 5.x notification-click types: the notification, the click event and its listener.
package com.onesignal.notifications

import org.json.JSONObject

interface INotification {
    val notificationId: String
    val additionalData: JSONObject?
}

interface INotificationClickEvent {
    val notification: INotification
}

fun interface INotificationClickListener {
    fun onClick(event: INotificationClickEvent)
}
