/*
 * Robolectric tests of how a push message is handled, sent through PushSender, both with the app
 * in the background and with the page in front. @Before resets static state the tests rely on:
 * ChkApp's count of started activities and Firebase's instances. It also inserts the delivery row
 * that the push names. The tests then check the delivery row's REQ_YN flag, the posted
 * notification or the dialog and page call, and the token the service logs.
 */
package com.torvemex.zmobile3

import android.app.NotificationManager
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.torvemex.zmobile3.main.intro.IntroActivity
import com.torvemex.zmobile3.main.util.chk.ChkApp
import com.torvemex.zmobile3.main.util.db.DBHelper
import com.torvemex.zmobile3.main.util.fcm.CustomFirebaseInstanceIdService
import firebase.PushSender
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import server.NodeServer

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * mngCd matches the MNG_CD of the row inserted before each test, so the push finds that
     * delivery.
     */
    private val push = mapOf("title" to "배송 요청", "body" to "문 앞에 두세요", "mngCd" to "M-200")
    private var server: NodeServer? = null

    @Before
    fun aDeliveryAndNoActivityOnScreen() {
        // the count of started activities is static: a fresh process starts with none
        ChkApp::class.java.getDeclaredField("startedCount").apply { isAccessible = true }.setInt(null, 0)
        // so are Firebase's apps and token store
        FirebaseApp.clearInstancesForTest()
        FirebaseInstanceId.clearInstancesForTest()
        // Version 1 here is the version the app's DBHelper is opened with in these tests.
        DBHelper(app, "zmobile.db", null, 1).writableDatabase
            .execSQL("INSERT INTO DELIVERY_INFO (MNG_CD) VALUES (?)", arrayOf("M-200"))
    }

    @After
    fun stopServer() {
        server?.stop()
    }

    private fun requested() = DBHelper(app, "zmobile.db", null, 1).readableDatabase
        .rawQuery("SELECT REQ_YN FROM DELIVERY_INFO WHERE MNG_CD = ?", arrayOf("M-200"))
        .use { it.moveToFirst(); it.getString(0) }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun aPushInTheBackgroundMarksTheDeliveryAndNotifies() {
        PushSender.send(app, push)

        assertEquals("Y", requested())
        val notification = notifications().single()
        assertEquals("배송 요청", shadowOf(notification).contentTitle)
        // Tapping the notification opens IntroActivity.
        assertEquals(IntroActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun aPushWhoseDatabaseDoesNotOpenIsStillNotified() {
        // a later version of the app left its database: version 1 cannot open it
        DBHelper(app, "zmobile.db", null, 2).writableDatabase.close()
        PushSender.send(app, push)

        assertEquals("배송 요청", shadowOf(notifications().single()).contentTitle)
    }

    @Test
    fun aPushWithTheAppInFrontGoesToThePageAndPostsNoNotification() {
        server = NodeServer(0).start()
        startApp(server!!)
        PushSender.send(app, push)
        waitFor { PageShadow.loaded.any { it.startsWith("javascript:returnFunction('showPushMsg'") } }

        val toPage = PageShadow.loaded.first { it.startsWith("javascript:returnFunction('showPushMsg'") }
        // The JSON is the text after the callback name's "','" up to the closing "')", and its
        // body field is the push's body.
        assertEquals("문 앞에 두세요", JSONObject(toPage.substringAfter("','").removeSuffix("')")).getString("body"))
        assertEquals("배송 요청", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // With the app in front, the push goes to the page and a dialog, and no notification is
        // posted.
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun aNewTokenIsTheOneTheTokenServiceLogs() {
        // Firebase starts from the app's manifest and option resources; a token fetch finds no Google Play services
        PushSender.newToken(app, "token-1")
        // The same token is given to the service's onNewToken, which must log it under its
        // class-named tag.
        Robolectric.setupService(CustomFirebaseInstanceIdService::class.java).onNewToken("token-1")

        assertTrue(ShadowLog.getLogsForTag("CustomFirebaseInstanceIdService").any { it.msg == "Refreshed token1: token-1" })
    }
}
