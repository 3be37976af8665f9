/*
 * Receives the sent-status broadcast for one part of a split SMS and reports it to the page's
 * returnFunction as JSON, with SUCCESS "0" on RESULT_OK and "1" otherwise. MSG carries the escaped
 * content, and the management code, phone number and message number are echoed back. In finally
 * the receiver unregisters itself and, while a later part exists, asks the activity to send part
 * index+1. Parts are therefore chained one after another rather than sent at once.
 */
package com.torvemex.zmobile3.main.view

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.sql.DriverManager
import org.json.JSONObject

class SmsSentReceiver(content:String, mngCd:String, callNum:String, msgNo:String, callBakFunNm:String, activity : MainActivity, index:Int, contentsSplit:List<String>): BroadcastReceiver() {
    private val content = content
    private val mngCd = mngCd
    private val callNum = callNum
    private val msgNo = msgNo
    private val activity = activity
    private val index = index
    private val contentsSplit = contentsSplit
    private val callBakFunNm = callBakFunNm

    override fun onReceive(context: Context, intent: Intent) {
        // resultCode is the result code of this broadcast. Any value other than RESULT_OK is
        // reported as a failure.
        if (resultCode == Activity.RESULT_OK) {
            try {
                val objResult = JSONObject()
                objResult.put("SUCCESS", "0")
                // Quotes become HTML entities and line breaks become <br>. Because \r\n is tried
                // first it yields a single <br>, while \n\r yields two.
                objResult.put("MSG", content.replace("\"", "&#34;").replace("'", "&#39;").replace("\\r\\n|\\r|\\n|\\n\\r".toRegex(), "<br>"))
                objResult.put("MNGCD", mngCd)
                objResult.put("PHONENUM", callNum)
                objResult.put("MSGNO", msgNo)

                DriverManager.println("문자 내용 전송 $callBakFunNm ${content.replace("\"", "&#34;").replace("'", "&#39;").replace("\\r\\n|\\r|\\n|\\n\\r".toRegex(), "<br>")}")
                //콜백함수 실행
                activity.binding.mWebView.loadUrl("javascript:returnFunction('" + callBakFunNm + "','" + jsStringArg(objResult.toString()) + "')")
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Being in finally, unregistering and sending the next part happen even if
                // building the JSON throws. With 3 parts and index 2, 3 < 3 is false and the chain
                // stops.
                activity.unregisterReceiver(this)
                if(index+1 < contentsSplit.size) activity.sendSms(contentsSplit, mngCd, callNum, msgNo, index+1 , callBakFunNm)
            }
        } else {
            try {
                val objResult = JSONObject()
                objResult.put("SUCCESS", "1")
                objResult.put("MSG", content.replace("\"", "&#34;").replace("'", "&#39;").replace("\\r\\n|\\r|\\n|\\n\\r".toRegex(), "<br>"))
                objResult.put("MNGCD", mngCd)
                objResult.put("PHONENUM", callNum)
                objResult.put("MSGNO", msgNo)

                //콜백함수 실행
                activity.binding.mWebView.loadUrl("javascript:returnFunction('" + callBakFunNm + "','" + jsStringArg(objResult.toString()) + "')")
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                activity.unregisterReceiver(this)
                if(index+1 < contentsSplit.size) activity.sendSms(contentsSplit, mngCd, callNum, msgNo, index+1 , callBakFunNm)
            }
        }
    }

    // JS 문자열 안에 넣기 : 역슬래시와 따옴표를 이스케이프, % 는 javascript: URL 로 풀리지 않게
    private fun jsStringArg(value: String): String {
        // Backslashes are doubled first so the backslashes added for quotes afterwards are not
        // doubled again.
        return value.replace("\\", "\\\\").replace("%", "%25").replace("'", "\\'")
    }
}
