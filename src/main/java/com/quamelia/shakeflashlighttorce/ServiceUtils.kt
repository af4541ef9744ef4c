/*
 * Starts and stops the shake-detection foreground service and builds the notification it shows.
 * Each start or stop also updates the service status stored in AppPreferences. startShakeService
 * puts the message in an intent and passes it to startServiceCompat, which starts the service only
 * when ActivityManager does not already list it, and then marks the service as started.
 * stopShakeService stops the service and marks it as stopped. buildNotification uses the shared
 * channel and notification id; tapping it opens MainActivity, and its Stop action broadcasts
 * ShakeDetectorService.stopAction.
 */
package com.quamelia.shakeflashlighttorce

import android.app.ActivityManager
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.quamelia.shakeflashlighttorce.preferences.AppPreferences

class ServiceUtils {

    companion object{
        /**
         * The notification id is also the request code of the Stop broadcast in buildNotification.
         */
        private var notificationId = 1
        private var channelId = "ShakeDetectId"
        private val serviceClass = ShakeDetectorService::class.java

        fun getChannelId():String{
            return channelId
        }

        fun getNotificationId():Int{
            return notificationId
        }



        /**
         * input becomes the notification's body text, and the notification is posted under the
         * channel from getChannelId.
         */
        fun buildNotification(input: String?, context: Context): Notification {

            val intent = Intent(ShakeDetectorService.stopAction)

            // With FLAG_ONE_SHOT, this pending intent can be sent only once.
            val pendingIntent = PendingIntent.getBroadcast(context, getNotificationId(), intent, PendingIntent.FLAG_ONE_SHOT)

            val builder = NotificationCompat.Builder(context, getChannelId())
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(input)
                .setSmallIcon(R.drawable.ic_shake_device_logo)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_shake_device_logo))
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setContentIntent(buildContentIntent(context))
                .addAction(R.drawable.ic_stop_notification, "Stop", pendingIntent)

            return builder.build()

        }

        fun buildContentIntent(context: Context): PendingIntent {
            val notificationIntent = Intent(context, MainActivity::class.java)

            // Request code 0 with no flags; tapping the notification body opens MainActivity.
            return PendingIntent.getActivity(context, 0, notificationIntent, 0)

        }


        /**
         * If the service is already running, the intent is dropped, so a new message extra never
         * reaches the running service.
         */
        fun startServiceCompat(context: Context, serviceClass: Class<*>, serviceIntent: Intent) {

            val running = isServiceRunning(context, serviceClass)
            if (running.not()) {
                // On Android 8.0 and later, a service started this way must call startForeground
                // soon after it starts.
                ContextCompat.startForegroundService(context, serviceIntent)

            }


        }

        //update the preferences to the current status
        fun startShakeService(context: Context, msg: String) {

            val intent = Intent(context, serviceClass)
            // The message is carried as the "inputExtra" string extra.
            intent.putExtra("inputExtra", msg)

            startServiceCompat(context, serviceClass, intent)

            // The service is marked as started even when it was already running and nothing new
            // was started.
            AppPreferences.getInstance(context).markServiceStarted()

        }

        fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Passing Integer.MAX_VALUE asks for every running-service entry the system returns;
            // the loop returns true on the first entry whose class name matches.
            for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.name == service.service.className) {
                    return true
                }
            }
            return false


        }

        fun stopShakeService(context: Context) {

            stopService(context, serviceClass)

        }

        fun stopService(context: Context, serviceClass: Class<*>) {

            val stopIntent = Intent(context, serviceClass)

            context.stopService(stopIntent)

            // The service is marked as stopped whether or not a service was actually running.
            AppPreferences.getInstance(context).markServiceStopped()

        }

    }
}
