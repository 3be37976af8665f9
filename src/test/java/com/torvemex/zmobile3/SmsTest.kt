/*
 * Drives the app's SMS and MMS functions through the JavaScript bridge under Robolectric, then
 * checks what the page was told through returnFunction URLs. Each test starts a NodeServer and the
 * app, then installs SmsService, and stopServer stops the server after each test. The sendSms
 * tests fire each part's sentIntent by hand with a result code, and they read the next part from
 * lastSent only after that. answers parses the JSON of each returnFunction call for one callback,
 * in load order.
 */
package com.torvemex.zmobile3

import android.app.Activity
import android.content.ContentValues
import android.net.Uri
import android.telephony.SmsManager
import com.torvemex.zmobile3.main.view.MainActivity
import com.torvemex.zmobile3.main.view.SmsSentReceiver
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.NodeServer
import telephony.MmsProvider
import telephony.SmsService

@RunWith(RobolectricTestRunner::class)
class SmsTest {
    private var server: NodeServer? = null
    /**
     * Non-ASCII text followed by 80 'x' characters, long enough that divideMessage yields two
     * parts, which the first test asserts.
     */
    private val text = "배송 출발합니다. " + "x".repeat(80)

    @After
    fun stopServer() {
        server?.stop()
    }

    private fun start(): MainActivity {
        server = NodeServer(0).start()
        // startApp returns once login.html has been loaded, so the bridge exists before any call.
        val main = startApp(server!!)
        SmsService.install()
        return main
    }

    /**
     * Only the latest sendTextMessage call is kept, so each test reads it right after the step
     * that sends.
     */
    private fun lastSent(main: MainActivity) = shadowOf(SmsManager.getDefault()).lastSentTextMessageParams

    /** What the page was told through [callBakFunNm], in order. */
    private fun answers(callBakFunNm: String) = PageShadow.loaded
        .filter { it.startsWith("javascript:returnFunction('$callBakFunNm','") }
        .map { JSONObject(it.substringAfter("','").removeSuffix("')")) }

    @Test
    fun aTwoPartMessageIsSentPartAfterPartWithAResultEach() {
        val main = start()
        val parts = SmsManager.getDefault().divideMessage(text)
        assertEquals(2, parts.size)

        // After the function and callback names come the text, the code, the phone number and the
        // message number, which come back as MNGCD, PHONENUM and MSGNO.
        bridge(main).callNativeFunction("sendSms", "smsSent", text, "M-100", "01012345678", "7")
        val first = lastSent(main)
        assertEquals(parts[0], first.text)
        assertEquals("01012345678", first.destinationAddress)
        // The second part shows up in lastSent only after the first part's result has been
        // delivered and answered.
        first.sentIntent.send(Activity.RESULT_OK)
        waitFor { answers("smsSent").size == 1 }
        val second = lastSent(main)
        assertEquals(parts[1], second.text)
        second.sentIntent.send(Activity.RESULT_OK)
        waitFor { answers("smsSent").size == 2 }

        // Each part has its own answer, with SUCCESS "0" and that part's text as MSG.
        assertEquals(listOf("0", "0"), answers("smsSent").map { it.getString("SUCCESS") })
        assertEquals(parts, answers("smsSent").map { it.getString("MSG") })
        assertEquals("M-100|01012345678|7", answers("smsSent")[1].let { "${it["MNGCD"]}|${it["PHONENUM"]}|${it["MSGNO"]}" })
        // Once the last part is answered, no SmsSentReceiver remains registered.
        assertTrue(shadowOf(main.application).registeredReceivers.none { it.broadcastReceiver is SmsSentReceiver })
    }

    @Test
    fun aPartThatFailsIsReportedAndTheNextPartStillGoes() {
        val main = start()
        bridge(main).callNativeFunction("sendSms", "smsSent", text, "M-100", "01012345678", "8")
        // A generic failure on the first part gives SUCCESS "1" with MSGNO still "8".
        lastSent(main).sentIntent.send(SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        waitFor { answers("smsSent").size == 1 }

        assertEquals("1", answers("smsSent")[0].getString("SUCCESS"))
        assertEquals("8", answers("smsSent")[0].getString("MSGNO"))
        // The latest sent message is now the tail of the text, so the second part went out despite
        // the failure.
        assertTrue(text.endsWith(lastSent(main).text))
    }

    @Test
    fun theNewestReceivedMmsIsReadBackWithItsSenderAndText() {
        val main = start()
        MmsProvider.install()
        val resolver = main.contentResolver
        // Two messages, each with a message row, an addr row and a text/plain part; id 2 has the
        // later date.
        for ((id, date) in listOf(1 to 1700000000L, 2 to 1700000500L)) {
            resolver.insert(Uri.parse("content://mms"), ContentValues().apply { put("_id", id); put("date", date); put("msg_box", 1) })
            resolver.insert(Uri.parse("content://mms/$id/addr"), ContentValues().apply { put("address", "010-555-000$id"); put("type", 137) })
            resolver.insert(Uri.parse("content://mms/part"), ContentValues().apply {
                put("mid", id); put("ct", "text/plain"); put("data", "문 앞에 두세요 $id".toByteArray())
            })
        }

        bridge(main).callNativeFunction("getMms", "mmsRead", "", "", "", "")
        waitFor { answers("mmsRead").isNotEmpty() }

        val mms = answers("mmsRead")[0]
        // Only the newest message (id 2) comes back, with its address and part text.
        assertEquals("0|2|010-555-0002|문 앞에 두세요 2", "${mms["SUCCESS"]}|${mms["MMSID"]}|${mms["PHONENUM"]}|${mms["MSG"]}")
    }
}
