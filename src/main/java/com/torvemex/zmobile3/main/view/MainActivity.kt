package com.torvemex.zmobile3.main.view

import android.app.AlertDialog
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.telephony.SmsManager
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.app.ComponentActivity
import com.torvemex.zmobile3.databinding.ActivityMainBinding
import com.torvemex.zmobile3.main.util.bluetooth.barcode.pm3.pmBarcode
import com.torvemex.zmobile3.main.util.net.nodeJs.BaseItem
import com.torvemex.zmobile3.main.util.net.nodeJs.RetrofitService
import com.torvemex.zmobile3.main.util.net.nodeJs.ServiceGenerator
import com.torvemex.zmobile3.main.util.net.security.crypt.Cryption
import com.torvemex.zmobile3.main.util.net.security.crypt.RsaCipher
import com.torvemex.zmobile3.main.util.net.webView.TorvemexJavaScriptBridge
import com.torvemex.zmobile3.setting.AppConfig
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
    var mPmBarcode: pmBarcode? = null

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

    override fun onResume() {
        super.onResume()
        mPmBarcode?.resumeBarcode()
    }

    override fun onPause() {
        mPmBarcode?.stopBarcode()
        super.onPause()
    }

    override fun onDestroy() {
        mPmBarcode?.destoryBarcode()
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

    // 페이지에서 부르는 기능 (README 의 브릿지 표)
    override fun runNativeFunction(funNm: String, callBakFunNm: String, funPram1: String, funPram2: String, funPram3: String, funPram4: String) {
        when (funNm) {
            // PM3 스캐너 연결 : funPram1 주소, funPram2 이름. 결과는 saveBlueToothInfo, 스캔은 chkBarcode
            "pmStart" -> runOnUiThread {
                mPmBarcode?.destoryBarcode()
                val adapter = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
                mPmBarcode = pmBarcode(intent, this, adapter, funPram1, binding.mWebView, funPram2).also { it.pmStart() }
            }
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
