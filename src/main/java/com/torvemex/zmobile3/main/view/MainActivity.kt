package com.torvemex.zmobile3.main.view

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.telephony.SmsManager
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.app.ComponentActivity
import com.torvemex.zmobile3.databinding.ActivityMainBinding
import com.torvemex.zmobile3.main.util.common.CommonFn
import com.torvemex.zmobile3.main.util.net.nodeJs.BaseItem
import com.torvemex.zmobile3.main.util.net.nodeJs.RetrofitService
import com.torvemex.zmobile3.main.util.net.nodeJs.ServiceGenerator
import com.torvemex.zmobile3.main.util.net.security.crypt.Cryption
import com.torvemex.zmobile3.main.util.net.security.crypt.RsaCipher
import com.torvemex.zmobile3.main.util.net.webView.TorvemexJavaScriptBridge
import com.torvemex.zmobile3.setting.AppConfig
import java.io.ByteArrayOutputStream
import org.json.JSONObject

class MainActivity : ComponentActivity(), TorvemexJavaScriptBridge.BridgeListener {

    companion object {
        // 페이지에서 부르는 브릿지 이름 : window.TorvemexBridge.callNativeFunction(...)
        const val BRIDGE_NAME = "TorvemexBridge"
        // 코드 "0" : RSA 공개키를 보내고 AES 키를 받는 경로
        const val KEY_URL = "secure/key"
    }

    lateinit var binding: ActivityMainBinding
    val cryption = Cryption()
    var rsaCipher: RsaCipher? = null
    var connectNetWork = false
    var USER_IMG = ""
    var DELIVERY_LIST = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        AppConfig.RUN_ACTIVITY = this

        val bridge = TorvemexJavaScriptBridge(this)
        bridge.setListener(this)
        binding.mWebView.addJavascriptInterface(bridge, BRIDGE_NAME)
        binding.mWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                hideLoading()
            }
        }

        // 서버와 키 교환 후 로그인 화면
        showLoading("서버와 연결 중입니다.")
        rsaCipher = RsaCipher()
        ServiceGenerator.createService(RetrofitService::class.java)
            .loadPostUrl(KEY_URL, BaseItem(rsaCipher!!.publicKey))
            .enqueue(NodeJsCallback("0", this, "", KEY_URL))
    }

    override fun onDestroy() {
        if (AppConfig.RUN_ACTIVITY == this) AppConfig.RUN_ACTIVITY = null
        super.onDestroy()
    }

    fun showLoading(msg: String) {
        binding.mLoadingMsgTxt.text = msg
        binding.mLoadingFrame.visibility = View.VISIBLE
    }

    fun hideLoading() {
        binding.mLoadingFrame.visibility = View.GONE
    }

    fun isNetworkWiFi(): Boolean = hasTransport(NetworkCapabilities.TRANSPORT_WIFI)

    fun isNetworkMobileData(): Boolean = hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)

    private fun hasTransport(transport: Int): Boolean {
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.getNetworkCapabilities(manager.activeNetwork)?.hasTransport(transport) ?: false
    }

    // 서버 접속이 안될 때 : 오프라인 서버로 바꾸고 페이지에 알림
    fun chkOffLineMode(callUrl: String) {
        AppConfig.IS_OFF = true
        binding.mWebView.post {
            binding.mWebView.loadUrl("javascript:returnFunction('chkOffLineMode','$callUrl')")
        }
    }

    // 앱이 화면에 있을 때 받은 푸시 : 사용자에게 보이고 페이지에 전달
    fun showPushMsg(pushDataMap: Map<String, String>) {
        runOnUiThread {
            AlertDialog.Builder(this)
                .setTitle(pushDataMap["title"])
                .setMessage(pushDataMap["body"])
                .setPositiveButton("확인", null)
                .show()
            binding.mWebView.loadUrl("javascript:returnFunction('showPushMsg','" + JSONObject(pushDataMap) + "')")
        }
    }

    // 문자 한 부분 전송 : 결과는 SmsSentReceiver 가 페이지에 알리고 다음 부분을 보냄
    fun sendSms(contentsSplit: List<String>, mngCd: String, callNum: String, msgNo: String, index: Int, callBakFunNm: String) {
        val action = "$packageName.SMS_SENT.$msgNo.$index"
        val receiver = SmsSentReceiver(contentsSplit[index], mngCd, callNum, msgNo, callBakFunNm, this, index, contentsSplit)
        registerReceiver(receiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
        val sentIntent = PendingIntent.getBroadcast(this, index, Intent(action).setPackage(packageName), PendingIntent.FLAG_IMMUTABLE)
        getSystemService(SmsManager::class.java)!!.sendTextMessage(callNum, null, contentsSplit[index], sentIntent, null)
    }

    // 가장 최근에 받은 MMS : 보낸 번호, 내용, 그림을 페이지에 알림
    fun getMms(callBakFunNm: String) {
        val objResult = JSONObject()
        val mmsInfo = contentResolver.query(Uri.parse("content://mms/inbox"), arrayOf("_id", "date"), null, null, "date DESC")?.use {
            if (it.moveToFirst()) CommonFn.MmsInfo(it.getString(0), it.getLong(1)) else null
        }
        if (mmsInfo == null) {
            objResult.put("SUCCESS", "1")
        } else {
            var text = ""
            var image: Bitmap? = null
            contentResolver.query(Uri.parse("content://mms/part"), arrayOf("_id", "ct", "_data", "text"), "mid=?", arrayOf(mmsInfo.mmsId), null)?.use {
                while (it.moveToNext()) {
                    val type = it.getString(1) ?: ""
                    if (type == "text/plain") text += if (it.getString(2) != null) CommonFn.getMmsText(this, it.getString(0)) else it.getString(3) ?: ""
                    else if (type.startsWith("image/")) image = CommonFn.getMmsImage(it.getString(0), this)
                }
            }
            val imageBytes = ByteArrayOutputStream()
            image?.compress(Bitmap.CompressFormat.JPEG, 90, imageBytes)
            objResult.put("SUCCESS", "0")
            objResult.put("MMSID", mmsInfo.mmsId)
            objResult.put("DATE", mmsInfo.mmsDate)
            objResult.put("PHONENUM", CommonFn.getAddressNumber(this, mmsInfo.mmsId.toInt()))
            objResult.put("MSG", text.replace("\"", "&#34;").replace("'", "&#39;").replace("\\r\\n|\\r|\\n|\\n\\r".toRegex(), "<br>"))
            objResult.put("IMG", Base64.encodeToString(imageBytes.toByteArray(), Base64.NO_WRAP))
        }
        binding.mWebView.post {
            binding.mWebView.loadUrl("javascript:returnFunction('$callBakFunNm','$objResult')")
        }
    }

    // 페이지에서 부르는 기능 (README 의 브릿지 표)
    override fun runNativeFunction(funNm: String, callBakFunNm: String, funPram1: String, funPram2: String, funPram3: String, funPram4: String) {
        when (funNm) {
            // 문자 보내기 : 내용(funPram1)을 나눠 첫 부분부터 보냄, 다음 부분은 SmsSentReceiver 가 보냄
            "sendSms" -> sendSms(getSystemService(SmsManager::class.java)!!.divideMessage(funPram1), funPram2, funPram3, funPram4, 0, callBakFunNm)
            "getMms" -> getMms(callBakFunNm)
            else -> Log.d("bridge", "unknown runNativeFunction $funNm")
        }
    }

    override fun runNativeFunctionSync(funNm: String, callBakFunNm: String, funPram1: String, funPram2: String, funPram3: String, funPram4: String): String {
        return when (funNm) {
            else -> ""
        }
    }

    override fun runNativeValue(funNm: String, funPram1: String, funPram2: String, funPram3: String, funPram4: String): String {
        return when (funNm) {
            else -> ""
        }
    }
}
