/*
 * Hosts the web pages and carries out their requests through the JavaScript bridge.
 * runNativeFunction starts work whose answer goes back by calling a page function;
 * runNativeFunctionSync and runNativeValue return a string at once. At start it sends a fresh RSA
 * public key to the key route and hands the reply to NodeJsCallback. It owns the barcode sources
 * (KDC080, PM3 and KDC readers, and the camera scanner) and passes lifecycle events to each reader
 * it holds. Results reach the page through loadUrl calls to returnFunction or chkBarcode.
 */
package com.torvemex.zmobile3.main.view

import android.app.AlertDialog
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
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
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ComponentActivity
import androidx.core.content.ContextCompat
import com.torvemex.zmobile3.databinding.ActivityMainBinding
import com.torvemex.zmobile3.main.util.bluetooth.barcode.kdc080.DataProcess
import com.torvemex.zmobile3.main.util.bluetooth.barcode.kdc080.ScanOption
import com.torvemex.zmobile3.main.util.bluetooth.barcode.kdc080.ktdBarcode
import com.torvemex.zmobile3.main.util.bluetooth.barcode.kdc270.bluetooth.KdcScanner
import com.torvemex.zmobile3.main.util.bluetooth.barcode.kdc270.bluetooth.ScanHelper
import com.torvemex.zmobile3.main.util.bluetooth.barcode.pm3.pmBarcode
import com.torvemex.zmobile3.main.util.camerx.barcode.BarcodeAnalyzer
import com.torvemex.zmobile3.main.util.common.CommonFn
import com.torvemex.zmobile3.main.util.download.downLoader
import com.torvemex.zmobile3.main.util.net.nodeJs.BaseItem
import com.torvemex.zmobile3.main.util.net.nodeJs.RetrofitService
import com.torvemex.zmobile3.main.util.net.nodeJs.ServiceGenerator
import com.torvemex.zmobile3.main.util.net.security.crypt.Cryption
import com.torvemex.zmobile3.main.util.net.security.crypt.RsaCipher
import com.torvemex.zmobile3.main.util.net.webView.TorvemexJavaScriptBridge
import com.torvemex.zmobile3.main.util.preference.PreferenceUtil
import com.torvemex.zmobile3.setting.AppConfig
import java.io.ByteArrayOutputStream
import java.util.Timer
import java.util.concurrent.Executors
import org.json.JSONObject

class MainActivity : ComponentActivity(), TorvemexJavaScriptBridge.BridgeListener {

    companion object {
        // 페이지에서 부르는 브릿지 이름 : window.TorvemexBridge.callNativeFunction(...)
        const val BRIDGE_NAME = "TorvemexBridge"
        // 코드 "0" : RSA 공개키를 보내고 AES 키를 받는 경로
        const val KEY_URL = "secure/key"
    }

    lateinit var binding: ActivityMainBinding
    /**
     * Encrypts callServer bodies for every code except "3", and serves the page's encrypt and
     * decrypt values.
     */
    val cryption = Cryption()
    /**
     * Assigned in onCreate, so each new activity instance generates a new key pair and sends a
     * different public key.
     */
    var rsaCipher: RsaCipher? = null
    var connectNetWork = false
    var USER_IMG = ""
    var DELIVERY_LIST = ""
    var kdc080Barcode: ktdBarcode? = null
    // KDC 리더 (ScanHelper) : 연결한 뒤에만 생명주기를 따름
    var kdcScanHelper: ScanHelper? = null
    // 카메라 바코드 스캐너가 열려 있는 동안의 분석기
    var barcodeAnalyzer: BarcodeAnalyzer? = null
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * A single thread runs all frame analysis, so analyze calls never overlap. It is shut down in
     * onDestroy.
     */
    private val cameraExecutor = Executors.newSingleThreadExecutor()
    var mPmBarcode: pmBarcode? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        AppConfig.RUN_ACTIVITY = this

        val bridge = TorvemexJavaScriptBridge(this)
        bridge.setListener(this)
        // No page is loaded yet in onCreate. The interface takes effect from the next page load,
        // so it has to be added before that load.
        binding.mWebView.addJavascriptInterface(bridge, BRIDGE_NAME)
        binding.mWebView.webViewClient = object : WebViewClient() {
            // Each finished page load hides the loading frame shown before the key exchange.
            override fun onPageFinished(view: WebView, url: String) {
                hideLoading()
            }
        }

        // 서버와 키 교환 후 로그인 화면
        showLoading("서버와 연결 중입니다.")
        rsaCipher = RsaCipher()
        // The request carries the public key. The reply goes to NodeJsCallback with code "0" and
        // an empty page callback name.
        ServiceGenerator.createService(RetrofitService::class.java)
            .loadPostUrl(KEY_URL, BaseItem(rsaCipher!!.publicKey))
            .enqueue(NodeJsCallback("0", this, "", KEY_URL))
    }

    override fun onResume() {
        super.onResume()
        kdc080Barcode?.resumeBarcode()
        mPmBarcode?.resumeBarcode()
        kdcScanHelper?.resumeBarcode()
    }

    /**
     * The PM3 reader stops on pause, but the KDC080 and KDC readers stop only on stop, so those
     * two keep running while the activity is only partly covered. onResume resumes all three in
     * either case.
     */
    override fun onPause() {
        mPmBarcode?.stopBarcode()
        super.onPause()
    }

    override fun onStop() {
        kdc080Barcode?.stopBarcode()
        kdcScanHelper?.stopBarcode()
        super.onStop()
    }

    /**
     * The camera use cases need no unbinding here, because bindToLifecycle releases them when this
     * activity's lifecycle is destroyed.
     */
    override fun onDestroy() {
        kdc080Barcode?.destroyBarcode()
        mPmBarcode?.destroyBarcode()
        kdcScanHelper?.destroyBarcode()
        // Cleared only if it still points here, so a newer instance that has already registered is
        // left in place.
        if (AppConfig.RUN_ACTIVITY == this) AppConfig.RUN_ACTIVITY = null
        cameraExecutor.shutdown()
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

    /**
     * Looks only at the active network. With no network, or no capabilities for it, the result is
     * false.
     */
    private fun hasTransport(transport: Int): Boolean {
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.getNetworkCapabilities(manager.activeNetwork)?.hasTransport(transport) ?: false
    }

    // 서버 접속이 안될 때 : 오프라인 서버로 바꾸고 페이지에 알림
    fun chkOffLineMode(callUrl: String) {
        // The flag is set before the page is told. loadUrl is posted to the WebView's thread, so
        // this may be called from any thread.
        AppConfig.IS_OFF = true
        binding.mWebView.post {
            binding.mWebView.loadUrl("javascript:returnFunction('chkOffLineMode','$callUrl')")
        }
    }

    // 앱이 화면에 있을 때 받은 푸시 : 사용자에게 보이고 페이지에 전달
    fun showPushMsg(pushDataMap: Map<String, String>) {
        // Built inside runOnUiThread because the dialog and loadUrl must run on the main thread,
        // while push data may arrive on another thread.
        runOnUiThread {
            AlertDialog.Builder(this)
                .setTitle(pushDataMap["title"])
                .setMessage(pushDataMap["body"])
                .setPositiveButton("확인", null)
                .show()
            // The map is turned into JSON text and passed to the page as one single-quoted string
            // argument.
            binding.mWebView.loadUrl("javascript:returnFunction('showPushMsg','" + JSONObject(pushDataMap) + "')")
        }
    }

    // 문자 한 부분 전송 : 결과는 SmsSentReceiver 가 페이지에 알리고 다음 부분을 보냄
    fun sendSms(contentsSplit: List<String>, mngCd: String, callNum: String, msgNo: String, index: Int, callBakFunNm: String) {
        // Each part gets its own action from the message number and part index, so its result
        // reaches only the receiver made for it. For example, message "7" part 1 waits on
        // <package>.SMS_SENT.7.1.
        val action = "$packageName.SMS_SENT.$msgNo.$index"
        val receiver = SmsSentReceiver(contentsSplit[index], mngCd, callNum, msgNo, callBakFunNm, this, index, contentsSplit)
        // The receiver is registered before the send, so the sent result cannot arrive before
        // anything is listening for it.
        registerReceiver(receiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
        val sentIntent = PendingIntent.getBroadcast(this, index, Intent(action).setPackage(packageName), PendingIntent.FLAG_IMMUTABLE)
        // Returns at once. The outcome arrives later as the sentIntent broadcast, and no delivery
        // report is requested.
        SmsManager.getDefault().sendTextMessage(callNum, null, contentsSplit[index], sentIntent, null)
    }

    // KDC080 스캐너 연결 : 연결 상태는 saveBlueToothInfo, 스캔은 chkBarcode 로 페이지에 감
    fun connectKdc080(address: String, name: String) {
        // Any earlier KDC080 reader is destroyed first, so only the newest reader object is kept.
        kdc080Barcode?.destroyBarcode()
        val adapter = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        kdc080Barcode = ktdBarcode(intent, this, adapter, address, binding.mWebView, name)
        kdc080Barcode!!.ktdStart()
    }

    fun endKdc080() {
        kdc080Barcode?.destroyBarcode()
        kdc080Barcode = null
    }

    // KDC 리더 연결 : 연결 상태는 saveBlueToothInfo, 스캔은 chkBarcode 로 페이지에 감
    fun connectKdc(address: String, name: String) {
        val adapter = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // Unlike connectKdc080, nothing earlier is destroyed before this connect.
        kdcScanHelper = ScanHelper.getInstance()
        kdcScanHelper!!.connect(address, this, adapter, binding.mWebView, name)
    }

    // 리더의 답을 기다리는 명령은 화면 스레드 밖에서 : 답은 returnFunction(callBakFunNm, 값)
    fun runKdcCommand(callBakFunNm: String, command: () -> String) {
        // Each call starts its own thread, so two commands can run at once and their answers can
        // return in either order.
        Thread {
            val answer = command()
            runOnUiThread { binding.mWebView.loadUrl("javascript:returnFunction('$callBakFunNm','$answer')") }
        }.start()
    }

    // 카메라 바코드 스캐너 : 미리보기와 분석기를 카메라에 묶음. 카메라가 없으면 화면만 열린 채로 둠
    fun openBarcodeScanner() {
        // The old box is cleared first, so a previous result is not drawn over the new preview.
        binding.mGraphicOverlay.clear()
        binding.mBarcodeScanner.visibility = View.VISIBLE
        val analyzer = BarcodeAnalyzer { result, width, height ->
            runOnUiThread {
                // 닫힌 뒤에 끝난 분석은 버림
                if (barcodeAnalyzer != null) {
                    binding.mGraphicOverlay.setBarcode(result.resultPoints, width, height)
                    // The scanner closes before the page is told. A second frame decoded in the
                    // meantime then finds barcodeAnalyzer null and is dropped.
                    closeBarcodeScanner()
                    // Backslash is escaped first, so the backslashes added for quotes and line
                    // breaks are not doubled. % is escaped because a javascript: URL is
                    // percent-decoded before it runs. For example, a'b becomes a\'b.
                    binding.mWebView.loadUrl("javascript:chkBarcode('" + result.text.replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r").replace("%", "%25") + "')")
                }
            }
        }
        // Set before the provider is ready, so the listener can tell whether the scanner was
        // closed or opened again in the meantime.
        barcodeAnalyzer = analyzer
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            // A closed or reopened scanner means this listener's analyzer is no longer current, so
            // nothing is bound.
            if (barcodeAnalyzer !== analyzer) return@addListener
            try {
                val provider = future.get()
                cameraProvider = provider
                val preview = Preview.Builder().build()
                preview.surfaceProvider = binding.mPreview.surfaceProvider
                // 분석 프레임은 화면 방향으로 돌려서 받음 : 세로 화면에서도 바코드가 보이는 대로 읽힘
                val analysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageRotationEnabled(true).build()
                analysis.setAnalyzer(cameraExecutor, analyzer)
                // Removes any binding from an earlier open before binding the preview and analysis
                // to this activity's lifecycle.
                provider.unbindAll()
                provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            } catch (e: Exception) {
                Log.e("camera", "no camera for the barcode scanner", e)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    fun closeBarcodeScanner() {
        barcodeAnalyzer = null
        // cameraProvider is null if the provider never arrived; in that case only the panel is
        // hidden.
        cameraProvider?.unbindAll()
        binding.mBarcodeScanner.visibility = View.GONE
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (binding.mBarcodeScanner.visibility == View.VISIBLE) closeBarcodeScanner() else super.onBackPressed()
    }

    // 가장 최근에 받은 MMS : 보낸 번호, 내용, 그림을 페이지에 알림
    fun getMms(callBakFunNm: String) {
        val objResult = JSONObject()
        // Takes the newest inbox row by date. An empty inbox or a null cursor gives SUCCESS "1"
        // with no other fields.
        val mmsInfo = contentResolver.query(Uri.parse("content://mms/inbox"), arrayOf("_id", "date"), null, null, "date DESC")?.use {
            if (it.moveToFirst()) CommonFn.MmsInfo(it.getString(0), it.getLong(1)) else null
        }
        if (mmsInfo == null) {
            objResult.put("SUCCESS", "1")
        } else {
            var text = ""
            var image: Bitmap? = null
            contentResolver.query(Uri.parse("content://mms/part"), arrayOf("_id", "ct", "_data", "text"), "mid=?", arrayOf(mmsInfo.mmsId), null)?.use {
                // Text parts are joined in cursor order. A part with a file (_data) is read
                // through CommonFn; otherwise its text column is used. With several image parts,
                // only the last is kept.
                while (it.moveToNext()) {
                    val type = it.getString(1) ?: ""
                    if (type == "text/plain") text += if (it.getString(2) != null) CommonFn.getMmsText(this, it.getString(0)) else it.getString(3) ?: ""
                    else if (type.startsWith("image/")) image = CommonFn.getMmsImage(it.getString(0), this)
                }
            }
            val imageBytes = ByteArrayOutputStream()
            // With no image nothing is written, so IMG carries no picture data. An image is sent
            // as JPEG at quality 90.
            image?.compress(Bitmap.CompressFormat.JPEG, 90, imageBytes)
            objResult.put("SUCCESS", "0")
            objResult.put("MMSID", mmsInfo.mmsId)
            objResult.put("DATE", mmsInfo.mmsDate)
            objResult.put("PHONENUM", CommonFn.getAddressNumber(this, mmsInfo.mmsId.toInt()))
            // Quotes become HTML entities and line breaks become <br>, so the text fits the
            // single-quoted call and shows as HTML. The regex tries \r\n before a lone \r or \n,
            // so "a\r\nb" gives a<br>b.
            objResult.put("MSG", text.replace("\"", "&#34;").replace("'", "&#39;").replace("\\r\\n|\\r|\\n|\\n\\r".toRegex(), "<br>"))
            objResult.put("IMG", Base64.encodeToString(imageBytes.toByteArray(), Base64.NO_WRAP))
        }
        binding.mWebView.post {
            binding.mWebView.loadUrl("javascript:returnFunction('$callBakFunNm','$objResult')")
        }
    }

    // 페이지에서 부르는 기능 (README 의 브릿지 표)
    override fun runNativeFunction(funNm: String, callBakFunNm: String, funParam1: String, funParam2: String, funParam3: String, funParam4: String) {
        // View and Bluetooth setup is moved to the main thread, and KDC commands run on their own
        // threads. callServer and callBackLater are already asynchronous, while sendSms and getMms
        // run on the calling thread. Unknown names are only logged.
        when (funNm) {
            "connectKdc080" -> runOnUiThread { connectKdc080(funParam1, funParam2) }
            "endKdc080" -> runOnUiThread { endKdc080() }
            "openKdc080DataProcess" -> runOnUiThread { startActivity(Intent(this, DataProcess::class.java)) }
            "openKdc080ScanOption" -> runOnUiThread { startActivity(Intent(this, ScanOption::class.java)) }
            "connectKdc" -> runOnUiThread { connectKdc(funParam1, funParam2) }
            "disconnectKdc" -> runKdcCommand(callBakFunNm) { kdcScanHelper?.disConnect(); "" }
            "findKdc" -> runKdcCommand(callBakFunNm) { kdcScanHelper?.find(); "" }
            "beepKdc" -> runKdcCommand(callBakFunNm) { kdcScanHelper?.beep(funParam1 == "true"); "" }
            "vibrateKdc" -> runKdcCommand(callBakFunNm) { kdcScanHelper?.vibration(funParam1.toInt()); "" }
            "displayKdc" -> runKdcCommand(callBakFunNm) { kdcScanHelper?.displayInput(arrayOf(funParam1, funParam2, funParam3, funParam4)); "" }
            "lockKdcScanButton" -> runKdcCommand(callBakFunNm) { kdcScanHelper?.enableScanButtonLock(funParam1 == "true"); "" }
            "autoTriggerKdc" -> runKdcCommand(callBakFunNm) { kdcScanHelper?.enableAutoTrigger(funParam1 == "true"); "" }
            "scanIfConnectedKdc" -> runKdcCommand(callBakFunNm) { kdcScanHelper?.enableScanIfConnected(funParam1 == "true"); "" }
            "storedCountKdc" -> runKdcCommand(callBakFunNm) { KdcScanner.getNumberOfStoredBarcode().toString() }
            "storedDataKdc" -> runKdcCommand(callBakFunNm) { KdcScanner.getScanAll(); "" }
            "eraseMemoryKdc" -> runKdcCommand(callBakFunNm) { KdcScanner.clearMemory(); "" }
            "openBarcodeScanner" -> runOnUiThread { openBarcodeScanner() }
            "closeBarcodeScanner" -> runOnUiThread { closeBarcodeScanner() }
            // 서버 호출 : funParam1 코드("1" 서버, "2" 두번째 서버, "3" 암호화 없음), funParam2 경로, funParam3 보낼 JSON
            "callServer" -> {
                // Code "2" is still encrypted, and code "3" goes to the first server. The code and
                // path are also passed to NodeJsCallback.
                val service = if (funParam1 == "2") ServiceGenerator.createService2(RetrofitService::class.java) else ServiceGenerator.createService(RetrofitService::class.java)
                val parameter = if (funParam1 == "3") funParam3 else cryption.encryptCBC(funParam3)
                service.loadPostUrl(funParam2, BaseItem(parameter)).enqueue(NodeJsCallback(funParam1, this, callBakFunNm, funParam2))
            }
            // funParam1 밀리초 뒤에 callBakFunNm 호출
            "callBackLater" -> Timer(true).schedule(ReturnFunctionTask(this, callBakFunNm), funParam1.toLong())
            // PM3 스캐너 연결 : funParam1 주소, funParam2 이름. 결과는 saveBlueToothInfo, 스캔은 chkBarcode
            "pmStart" -> runOnUiThread {
                // An earlier PM3 reader is destroyed before the new one is made and started.
                mPmBarcode?.destroyBarcode()
                val adapter = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
                mPmBarcode = pmBarcode(intent, this, adapter, funParam1, binding.mWebView, funParam2).also { it.pmStart() }
            }
            // 문자 보내기 : 내용(funParam1)을 나눠 첫 부분부터 보냄, 다음 부분은 SmsSentReceiver 가 보냄
            "sendSms" -> sendSms(SmsManager.getDefault().divideMessage(funParam1), funParam2, funParam3, funParam4, 0, callBakFunNm)
            "getMms" -> getMms(callBakFunNm)
            else -> Log.d("bridge", "unknown runNativeFunction $funNm")
        }
    }

    /**
     * Returns to the page at once. Unknown names and the two setters return an empty string.
     */
    override fun runNativeFunctionSync(funNm: String, callBakFunNm: String, funParam1: String, funParam2: String, funParam3: String, funParam4: String): String {
        return when (funNm) {
            "getUserImg" -> USER_IMG
            "getDeliveryList" -> DELIVERY_LIST
            "getString" -> PreferenceUtil(this).getString(funParam1, funParam2)
            "setString" -> { PreferenceUtil(this).setString(funParam1, funParam2); "" }
            "removeAll" -> { PreferenceUtil(this).removeAll(); "" }
            else -> ""
        }
    }

    override fun runNativeValue(funNm: String, funParam1: String, funParam2: String, funParam3: String, funParam4: String): String {
        return when (funNm) {
            "encrypt" -> cryption.encryptCBC(funParam1)
            "decrypt" -> cryption.decryptCBC(funParam1)
            // 화면 압축 파일 : funParam1 주소, funParam2 크기, funParam3 파일명 -> "success", "false1", "false2", "fail"
            "downLoader" -> downLoader().apply { downLoader(this@MainActivity, funParam1, funParam2, funParam3) }.execute().get()
            else -> ""
        }
    }
}
