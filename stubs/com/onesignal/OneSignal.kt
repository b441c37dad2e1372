// Stand-in for the OneSignal 5.x SDK (init, login/logout, notification permission and clicks, push subscription): its servers can't be had, so its state is kept in memory.
package com.onesignal

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.onesignal.notifications.INotification
import com.onesignal.notifications.INotificationClickEvent
import com.onesignal.notifications.INotificationClickListener
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

object OneSignal {

    @Volatile
    private var context: Context? = null

    /** Starts the SDK for this install: the push subscription gets its id and its FCM token. */
    fun initWithContext(context: Context, appId: String) {
        this.context = context.applicationContext
        if (User.pushSubscription.id.isEmpty()) {
            User.pushSubscription.id = UUID.randomUUID().toString()
            User.pushSubscription.token = FirebaseMessaging.getInstance().token.result
        }
    }

    fun login(externalId: String) {
        User.externalId = externalId
    }

    fun logout() {
        User.externalId = ""
    }

    object Notifications {
        private val clickListeners = CopyOnWriteArrayList<INotificationClickListener>()

        @Volatile
        private var denied = false

        /** Whether the system lets this app post notifications; false before initWithContext. */
        val permission: Boolean
            get() {
                val ctx = context ?: return false
                return ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED &&
                    NotificationManagerCompat.from(ctx).areNotificationsEnabled()
            }

        /** False once a request was answered with a denial: the system prompt is not shown again. */
        val canRequestPermission: Boolean
            get() = !denied

        /**
         * There is no prompt to show in this host: the answer is the permission as the system holds
         * it (a test grants it beforehand). A denial ends later requests; fallbackToSettings opens
         * nothing.
         */
        suspend fun requestPermission(fallbackToSettings: Boolean): Boolean {
            val granted = permission
            if (!granted) denied = true
            return granted
        }

        fun addClickListener(listener: INotificationClickListener) {
            clickListeners.add(listener)
        }

        /** Test hook: the user opens the notification with these fields; each click listener gets it. */
        fun deliverClick(notificationId: String, additionalData: JSONObject?) {
            val notification = object : INotification {
                override val notificationId = notificationId
                override val additionalData = additionalData
            }
            val event = object : INotificationClickEvent {
                override val notification = notification
            }
            clickListeners.forEach { it.onClick(event) }
        }
    }

    object User {
        /** The id given to login; empty while logged out. */
        @Volatile
        var externalId: String = ""
            internal set

        val pushSubscription = PushSubscription()
    }

    class PushSubscription internal constructor() {
        /** Empty until initWithContext, then one per install. */
        @Volatile
        var id: String = ""
            internal set

        @Volatile
        var token: String = ""
            internal set

        @Volatile
        private var wantsPush = true

        /** Push reaches this install only when it is not opted out and the permission is granted. */
        val optedIn: Boolean
            get() = wantsPush && Notifications.permission

        fun optIn() {
            wantsPush = true
        }

        fun optOut() {
            wantsPush = false
        }
    }
}
