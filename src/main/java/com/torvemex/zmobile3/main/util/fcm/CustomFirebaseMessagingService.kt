/*
 * Handles incoming push messages. A message carrying mngCd first flags the matching delivery row
 * in the local SQLite database. The payload then becomes a system notification when the app is in
 * the background, or goes to the running activity's showPushMsg when it is in the foreground. The
 * database helper, the open database and the notification channel are created on first need and
 * kept in fields for later messages.
 */
package com.torvemex.zmobile3.main.util.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.os.Build

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.torvemex.zmobile3.R
import com.torvemex.zmobile3.main.intro.IntroActivity
import com.torvemex.zmobile3.main.util.chk.ChkApp
import com.torvemex.zmobile3.main.util.db.DBHelper
import com.torvemex.zmobile3.setting.AppConfig

class CustomFirebaseMessagingService : FirebaseMessagingService() {
    private val TAG = "CustomFirebaseMessagingService"

    private var channel: NotificationChannel? = null
    /**
     * Incremented after each notify, so notifications posted by one service instance get distinct
     * ids and do not replace each other.
     */
    private var notificationId = 0

    private var dbHelper : DBHelper? = null
    private var database : SQLiteDatabase? = null

    companion object {
        const val CHANNEL_ID = "zmobile1"
        const val CHANNEL_NAME = "zmobile2"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val pushDataMap = remoteMessage.data

        val mngCd = pushDataMap["mngCd"]

        // Only a non-empty mngCd reaches the database. A missing or empty value skips the update
        // but still goes on to the notification step.
        if(mngCd != null && !mngCd.isNullOrEmpty()) {

            try {

                if(dbHelper == null) {
                    dbHelper = DBHelper(this, "zmobile.db",null,1)
                }

                if(database == null) {
                    database = dbHelper!!.writableDatabase
                }

                val updSql = "UPDATE DELIVERY_INFO SET REQ_YN = 'Y' WHERE MNG_CD = ?"

                // endTransaction in the finally block commits only because
                // setTransactionSuccessful ran; if execSQL throws, that same call rolls the update
                // back.
                database!!.beginTransaction()
                database!!.execSQL(updSql, arrayOf<Any?>(pushDataMap["mngCd"]))
                database!!.setTransactionSuccessful()
            } catch (e : Exception) {
                e.printStackTrace()
            } finally {
                // If opening the database threw, database is still null here and there is no
                // transaction to end.
                database?.endTransaction()
            }

        }


        // Background이면 알림 생성
        if (!ChkApp.isForeground()) {

            sendNotification(pushDataMap)

        } else {
            // Foreground 이면
            if (AppConfig.RUN_ACTIVITY != null) {
                // Reached only when RUN_ACTIVITY is set. In the foreground with none set, the
                // message is neither shown nor posted as a notification.
                AppConfig.RUN_ACTIVITY!!.showPushMsg(pushDataMap)
            }
        }



    }

    private fun sendNotification(pushDataMap: Map<String, String>) {
        // title and body may be absent from the data map, which gives a notification with null
        // text.
        val title = pushDataMap["title"]
        val message = pushDataMap["body"]

        val context = this
        val intent = Intent(context, IntroActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.addCategory(Intent.CATEGORY_LAUNCHER)


        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        //오레오 버전 이상을 타겟으로 한다면 꼭 해주셔야 합니다.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channel == null) {
            createNotificationChannel(notificationManager)
        }

        // Request code 0 with an intent that has no extras means every notification reuses one
        // PendingIntent that opens IntroActivity. FLAG_ACTIVITY_CLEAR_TOP clears activities above
        // an existing instance.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setTicker(title)
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(R.drawable.torvemex_log)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setVibrate(longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400))
            .build()

        notificationManager.notify(notificationId++, notification)

    }


    /**
     * Called only on API 26 and later. Notifications built with CHANNEL_ID appear there once this
     * channel is registered, with high importance.
     */
    private fun createNotificationChannel(notificationManager: NotificationManager) {
        channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Channel Description"
            enableLights(true)
            lightColor = Color.GREEN
        }
        notificationManager.createNotificationChannel(channel!!)
    }


}
