/*
 * Handles a Retrofit reply and routes its result string into the activity's WebView according to
 * the code given at construction. Code "0" is the login key exchange: the body is RSA-decrypted
 * into an AES key and IV, and then login.html is loaded. Codes "1" and "2" AES-decrypt the result,
 * URL-decode it, parse it as JSON and pass it to the page's returnFunction under callBakFunNm.
 * Code "3" does the same without decryption. Unsuccessful replies and failures tell the page
 * noConnectSever or noConnectUrl, chosen by current network state, except connection errors, which
 * go to the activity's offline check with callUrl.
 */
package com.torvemex.zmobile3.main.view

import android.app.AlertDialog
import android.util.Log
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.torvemex.zmobile3.main.util.net.nodeJs.BaseItem
import com.torvemex.zmobile3.setting.AppConfig
import com.torvemex.zmobile3.setting.SecConfig
import java.io.File
import java.net.URLDecoder
import java.sql.DriverManager
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

//콜백
class NodeJsCallback(
    private val code: String,
    private val activity : MainActivity,
    private val callBakFunNm: String ,
    private val callUrl: String
) : Callback<BaseItem> {
    override fun onResponse(call: Call<BaseItem>, response: Response<BaseItem>) {
        Log.d("test", "결과 탑니다." + code)
        if (code == "0") {
            //login
            AppConfig.IS_FIRST = false
            if (response.isSuccessful) {

                // The decrypted text must hold three fields separated by "||". A null decrypt
                // result or fewer than three fields throws here. Field 0 must equal the combined
                // length of fields 1 and 2 before they become the AES key and IV; for example
                // "32||" followed by a 16-character key and a 16-character IV passes. A mismatch
                // keeps the previous key and IV.
                val token : List<String>? = activity.rsaCipher?.decrypt((response.body() as BaseItem).result)?.split("||")

                if(token!![0].toInt() == token!![1].length +token!![2].length){
                    SecConfig.AES_CBC_KEY = token[1]
                    SecConfig.AES_CBC_IV = token[2]
                }

                // The cache, including disk files, is cleared before the login page is loaded
                // again.
                activity.binding.mWebView.clearCache(true)

                // IS_LOCAL picks the page bundled in assets; otherwise the copy under the app's
                // data directory at files/torvemex is loaded.
                if (AppConfig.IS_LOCAL ) {
                    activity.binding.mWebView.loadUrl("file:///android_asset/torvemex/www/view/main/login/login.html")
                } else {
                    val file = File(activity.applicationContext.dataDir.toString() + "/files/torvemex/www/view/main/login/login.html")
                    activity.binding.mWebView.loadUrl("file://" + file.absolutePath)
                }
            } else {
                //에러
                activity.binding.mWebView.post(Runnable {
                    // This runs on the WebView's thread through post. Network state is checked
                    // again here so the user sees either the server-problem dialog or the
                    // no-internet dialog, and both dialogs finish the activity when closed.
                    activity.connectNetWork = activity.isNetworkWiFi() || activity.isNetworkMobileData()
                    if (activity.connectNetWork) {
                        val builder = AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth)
                        builder.setTitle("안내문")
                        builder.setMessage("서버와 통신이 원활하지가 않아 사용이 불가능한 상태입니다.\n앱을 다시 실행해주시거나 재시도 해주세요.")
                        builder.setPositiveButton("닫기") { dialog, which ->
                            activity.finish()
                        }
                        builder.show()
                    } else {
                        val builder = AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth)
                        builder.setTitle("안내문")
                        builder.setMessage("인터넷이 연결되어 있지않아 사용할수 없어 앱을 종료합니다.\n인터넷 연결상태를 확인하시고 재실행을 부탁드립니다.")
                        builder.setPositiveButton("닫기") { dialog, which ->
                            activity.finish()
                        }
                        builder.show()
                    }
                })
            }
        } else if (code == "1" || code == "2") {

            if (response.isSuccessful) {

                val parser = JsonParser()
                // The steps run in order: AES-CBC decrypt, then URL-decode, then parse.
                // rnt.toString() below yields "null" if parsing gave null.
                val rnt: JsonElement? = parser.parse(URLDecoder.decode(activity.cryption.decryptCBC((response.body() as BaseItem).result)))

                // With an empty callback name the result is only printed to the DriverManager log
                // writer.
                if (callBakFunNm != "") {

                    // This removes the quotes around JSON arrays that were embedded as string
                    // values, so "\"[{" becomes "[{". It also turns escaped \n and \r sequences
                    // into <br>.
                    val resultText = rnt.toString()
                        .replace("\"[{", "[{")
                        .replace("}]\"", "}]")
                        .replace("\\n", "<br>")
                        .replace("\\r", "<br>")
                    //로그인

                    Log.d("return", "결과@ " + callBakFunNm)
                    // The result field of a successful login is itself a JSON array string, and
                    // the photo comes from its first element. This branch is not chained with
                    // else, so execution still reaches the generic returnFunction call below.
                    if (callBakFunNm == "finishLogin") {

                        DriverManager.println("로그인 " + rnt!!.asJsonObject.get("resultCode").asString)
                        if (rnt!!.asJsonObject.get("resultCode").asString == "1") {
                            val Json: JsonElement? = parser.parse(rnt!!.asJsonObject.get("result").asString)
                            // 프로필 사진 정보 얻어오기
                            val arr1: JsonArray = Json!!.asJsonArray
                            val item1: JsonObject = arr1.get(0).asJsonObject
                            activity.USER_IMG = item1.get("USRPHOTO").asString
                        }

                    }

                    if (callBakFunNm == "finishReceiveDeliveryList") {

                        if (rnt!!.asJsonObject.get("resultCode").asString == "1") {
                            // On success the full list stays on the activity, and the page
                            // receives only {"resultCode":"1"}.
                            activity.DELIVERY_LIST = resultText
                            val dt = JSONObject()
                            dt.put("resultCode", rnt!!.asJsonObject.get("resultCode").asString)
                            activity.binding.mWebView.loadUrl("javascript:returnFunction('" + callBakFunNm + "','" + jsStringArg(dt.toString().replace(" ", " ").replace("<br><br>", "<br>")) + "')")
                        } else {
                            // Collapsing "<br><br>" turns an escaped \r\n pair, which becomes two
                            // <br> above, back into one <br>.
                            activity.binding.mWebView.loadUrl("javascript:returnFunction('" + callBakFunNm + "','" + jsStringArg(resultText.replace(" ", " ").replace("<br><br>", "<br>")) + "')")
                        }
                    } else {
                        activity.binding.mWebView.loadUrl("javascript:returnFunction('" + callBakFunNm + "','" + jsStringArg(resultText.replace(" ", " ").replace("<br><br>", "<br>")) + "')")
                    }

                } else {
                    DriverManager.println("CONSOLE22-- " + rnt.toString().replace("\"[{", "[{").replace("}]\"", "}]").replace("\\n", "<br>").replace("\\r", "<br>"))
                }
            } else {

                DriverManager.println("CONSOLE11")
                // An unsuccessful HTTP reply is reported to the page with callUrl. It becomes
                // noConnectSever when Wi-Fi or mobile data is up and noConnectUrl when neither is.
                activity.binding.mWebView.post(Runnable {
                    activity.connectNetWork = activity.isNetworkWiFi() || activity.isNetworkMobileData()

                    if (activity.connectNetWork) {

                        activity.binding.mWebView.loadUrl("javascript:returnFunction('" + "noConnectSever" + "','" + callUrl +"')")
                    } else {
                        activity.binding.mWebView.loadUrl("javascript:returnFunction('" + "noConnectUrl" + "','" + callUrl +"')")

                    }
                })
            }
        }
        else if(code == "3") {
            if (response.isSuccessful) {
                val parser = JsonParser()
                // Code "3" results are not encrypted, so they are only URL-decoded before parsing.
                val rnt: JsonElement? = parser.parse(URLDecoder.decode((response.body() as BaseItem).result))
                if (callBakFunNm != "") {
                    val resultText = rnt.toString().replace("\"[{", "[{").replace("}]\"", "}]").replace("\\n", "<br>").replace("\\r", "<br>")
                    activity.binding.mWebView.loadUrl("javascript:returnFunction('" + callBakFunNm + "','" + jsStringArg(resultText.replace(" ", " ").replace("<br><br>", "<br>")) + "')")
                } else {
                    DriverManager.println("CONSOLE22-- " + rnt.toString().replace("\"[{", "[{").replace("}]\"", "}]").replace("\\n", "<br>").replace("\\r", "<br>"))
                }
            } else {
                activity.binding.mWebView.post(Runnable {
                    activity.connectNetWork = activity.isNetworkWiFi() || activity.isNetworkMobileData()

                    if (activity.connectNetWork) {

                        activity.binding.mWebView.loadUrl("javascript:returnFunction('" + "noConnectSever" + "','" + callUrl +"')")
                    } else {
                        activity.binding.mWebView.loadUrl("javascript:returnFunction('" + "noConnectUrl" + "','" + callUrl +"')")

                    }
                })
            }
        }
    }

    override fun onFailure(call: Call<BaseItem>, t: Throwable) {

        // The message is matched case-insensitively. Only "failed to connect to" or "unexpected
        // end of stream on connection" switches to the activity's offline handling, and every
        // other failure is reported to the page.
        if (t.message.orEmpty().lowercase().indexOf("failed to connect to") > -1 || t.message.orEmpty().lowercase().indexOf("unexpected end of stream on connection") > -1) {
            Log.d("test", "서버 통신 안됨 " + callUrl)
            //서버 접속 안됨
            activity.chkOffLineMode(callUrl)
        } else {
            activity.binding.mWebView.post(Runnable {
                activity.connectNetWork = activity.isNetworkWiFi() || activity.isNetworkMobileData()

                if (activity.connectNetWork) {

                    activity.binding.mWebView.loadUrl("javascript:returnFunction('" + "noConnectSever" + "','" + callUrl +"')")
                } else {
                    activity.binding.mWebView.loadUrl("javascript:returnFunction('" + "noConnectUrl" + "','" + callUrl +"')")
                }
            })
        }
    }

    /**
     * Encoding % as %25 lets the javascript: URL decoding restore it, and escaping ' keeps the
     * value inside the single-quoted argument. For example, it's 5% becomes it\'s 5%25.
     */
    private fun jsStringArg(value: String): String {
        return value.replace("%", "%25").replace("'", "\\'")
    }

}
