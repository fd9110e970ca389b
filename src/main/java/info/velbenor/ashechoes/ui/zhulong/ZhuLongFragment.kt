/*
 * Shows a remote record page in a WebView for the user's uid and rewrites the page's index.js so
 * that the page's submit function and data are reachable from the app. onCreateView does
 * everything in order. It resolves the uid and asks the server for the user's start second. It
 * stops early when the stored data is already current. Otherwise it loads three JSON tables into
 * memoryData, charData and poolData, installs an intercepting WebViewClient and loads the page.
 * The injected script calls recorder.firstSuccess through the JavaScript interface, and
 * onPageFinished starts the timer. A delete button sends a delete request for the uid and clears
 * the markers stored on the device.
 */
package info.velbenor.ashechoes.ui.zhulong

import android.app.AlertDialog
import android.net.http.SslError
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.fragment.app.Fragment

import info.velbenor.ashechoes.MainActivity
import info.velbenor.ashechoes.databinding.FragmentZhulongBinding

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Timer

import org.json.JSONObject

/**
 * Hosts the record WebView. Most of the state it touches (startSecond, the timers, recorder and
 * the three data maps) is declared outside this class, and onCreateView resets or fills it each
 * time the view is created.
 */
class ZhuLongFragment: Fragment() {
    private var _binding: FragmentZhulongBinding? = null
    lateinit var webview : WebView
    /**
     * Non-null access to _binding; reading it while _binding is null throws, so it is only read
     * after inflate in onCreateView.
     */
    private val binding get() = _binding!!

    companion object {
       /**
        * The most recently created fragment, set in onCreateView.
        */
       lateinit var instance : ZhuLongFragment
    }



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentZhulongBinding.inflate(inflater, container, false)
        val root : View = binding.root
        // The setting is static, so this turns off remote debugging of WebView contents for the
        // whole process, not just this WebView.
        WebView.setWebContentsDebuggingEnabled(false)
        webview = binding.webviewzl
        _webv = webview
        // New timers are created on every view creation; onDestroy cancels only ftimer.
        timer = Timer()
        ftimer = Timer()
        instance = this

        firstContinue.set(0)

        recorder = MainActivity.recorder

        val myButton=binding.deleteButton

        initLoadingDialog()




        // A missing stored uid becomes "0", so the checks below treat "not saved" and "0" the same
        // way, and both fall back to recorder.userUid.
        val data = MainActivity.getData("uid") ?: "0"

        // 本地没有保存uid时，使用recorder中的uid
        val uid= if (data=="0" || data.isEmpty()){
            recorder.userUid
        } else{
            data
        }

        myButton.setOnClickListener{
            val builder = AlertDialog.Builder(requireContext())
            builder.setTitle("真的要删除？")
            builder.setMessage("真的要删除所有数据尝试重新导入数据吗？")

            // 设置按钮
            builder.setPositiveButton("确定") { _, _ ->
                if (uid.isNotEmpty() && uid != "0") {

                    // Any reply other than the literal "error" counts as accepted and shows the
                    // restart toast; the local reset below runs either way.
                    val resultStr = sendGetRequest(deleteUrl + uid)
                    if ("error" != resultStr) {
                        Toast.makeText(
                            activity,
                            "已提交删除指令，请关闭APP等待一会儿重新启动-关闭APP-关闭APP-关闭APP",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    // Resetting startSecond and blanking userOpenId and this uid's "-iniday" entry
                    // means the next onCreateView no longer matches today's date, so the page
                    // loads again.
                    startSecond = initStartOfDayInSeconds
                    MainActivity.setData("userOpenId", "")
                    MainActivity.setData("$uid-iniday", "")
                }
                else{
                    Toast.makeText(context, "请先点击底部《网页端》按钮 ->点击我的->登录并注册", Toast.LENGTH_SHORT).show()
                }
            }
            builder.setNegativeButton("取消") { dialog, which ->
                // 取消按钮的点击事件  
                Toast.makeText(activity, "用户点击了取消", Toast.LENGTH_SHORT).show()
            }
            builder.show()
        }

            // Without a usable uid, the else branch hides the WebView and asks the user to log in
            // on the web side first.
            if (uid.isNotEmpty() && uid != "0") {
                webview.alpha = 1f

                val startSecondStr = sendGetRequest(queryStartUrl + uid)
                // Whitespace is stripped before parsing, so " 1712345678\n" becomes "1712345678".
                // A reply of "0" keeps the current startSecond. Any non-numeric reply throws
                // NumberFormatException, which ends setup with the network toast while the WebView
                // stays visible.
                val startSecondStrClean = startSecondStr.replace("\\s+".toRegex(), "")
                try {
                    if ("0" != startSecondStrClean) {
                        startSecond = startSecondStrClean.toLong() // 直接赋值
                        Log.e("initStep-0", startSecond.toString())
                    }
                } catch (e: Exception) {
                    Toast.makeText(
                        MainActivity.instance,
                        "网络连接失败~请退出重进",
                        Toast.LENGTH_SHORT
                    ).show()

                    // 网络请求出现错误，不继续执行
                    return root
                }
                Log.e("InitSecond", startSecond.toString() + "+++++" + todaySecond.toString())


                val formatter = DateTimeFormatter.ofPattern("yyyyMMdd")


// 获取北京时间的当前日期
                val currentDate = LocalDate.now(beijingZone)

// 格式化为 yyyyMMdd
                val currentDateString = currentDate.format(formatter)

// 获取用户的最新数据日期
                val userLastUpdate = MainActivity.getData("$uid-iniday")

                Log.e("initStep-iiii", currentDateString + "-" + userLastUpdate)

                // The key is per uid, e.g. uid 123 reads "123-iniday". When it already holds
                // today's yyyyMMdd date in the Beijing zone, the WebView is hidden and no page is
                // loaded.
                if (currentDateString==userLastUpdate) {
                    Toast.makeText(MainActivity.instance, "最新数据已经是${currentDateString}了~最新记录需要第二天查看",
                        Toast.LENGTH_SHORT).show()

                    // 数据已是最新，不继续执行
                    webview.alpha = 0f

                    return root

                } else if (startSecond >= todaySecond) {
                    // Second early exit: the start second from the server is already at or past
                    // todaySecond, so, as the toast says, today's records cannot be exported yet.
                    Toast.makeText(MainActivity.instance, "最新数据已经是昨天的了~今天记录需要第二天才能导出", Toast.LENGTH_SHORT).show()
                    webview.alpha = 0f

                    return root
                }
            // Each JSON object maps numeric string keys to objects, which are stored under Long
            // keys. A failed download or a non-numeric key throws into the catch, which only shows
            // a toast. Maps filled before the failure stay filled, and the page still loads.
            try{
                var murl = "https://seed.qq.com/act/a20240905record/pc/json/soldering_mark.json"
                var data = JSONObject(sendGetRequest(murl))
                data.keys().forEach { key ->
                    memoryData[key.toLong()] = data.getJSONObject(key)
                }

                murl = "https://seed.qq.com/act/a20240905record/pc/json/concordant.json"
                data = JSONObject(sendGetRequest(murl))
                data.keys().forEach { key ->
                    charData[key.toLong()] = data.getJSONObject(key)
                }
                murl = "https://seed.qq.com/act/a20240905record/pc/json/pool.json"
                data = JSONObject(sendGetRequest(murl))
                data.keys().forEach { key ->
                    poolData[key.toLong()] = data.getJSONObject(key)
                }
            }
            catch (e: Exception){
                Toast.makeText(MainActivity.instance, "官方卡池数据加载失败~请退出重试", Toast.LENGTH_SHORT).show()
            }

                webview.settings.javaScriptEnabled = true
                webview.settings.domStorageEnabled = true
                webview.settings.loadWithOverviewMode = true
                webview.settings.userAgentString = "PC"
                webview.webViewClient = WebViewClient()
                webview.webChromeClient = WebChromeClient()
                // Exposes recorder to page scripts as the global recorder; the injected code
                // checks it with typeof before calling firstSuccess.
                webview.addJavascriptInterface(recorder, "recorder")
                // Replaces the plain client set just above with one that rewrites index.js and
                // starts the timer when a page finishes.
                webview.webViewClient = (object : WebViewClient() {

                    override fun shouldInterceptRequest(
                        view: WebView?,
                        request: WebResourceRequest?
                    ): WebResourceResponse? {

                        if (request != null) {
                            // 只拦截index.js，下载后注入代码再返回
                            val indexJsUrl = "https://seed.qq.com/act/a20240905record/pc/js/index.js"
                            // Only an exact match on the full URL string is rewritten, so a
                            // variant with a query string passes through unchanged.
                            if (request.url.toString() == indexJsUrl) {
                                val httpConnection = URL(indexJsUrl).openConnection() as HttpURLConnection
                                try {
                                    httpConnection.requestMethod = "GET"
                                    val responseCode = httpConnection.responseCode
                                    if (responseCode == HttpURLConnection.HTTP_OK) {
                                        val originalinputStream = httpConnection.inputStream
                                        val byteArrayOutputStream = ByteArrayOutputStream()
                                        val buffer = ByteArray(1024)
                                        var bytesRead: Int
                                        // Reads the whole script into memory in 1024-byte chunks
                                        // before editing it.
                                        while (originalinputStream.read(buffer).also { bytesRead = it } != -1) {
                                            byteArrayOutputStream.write(buffer, 0, bytesRead)
                                        }
                                        val byteArray = byteArrayOutputStream.toByteArray()
                                        // Decoding and re-encoding with GBK keeps the untouched
                                        // bytes the same and matches the encoding declared in the
                                        // response below.
                                        val originalcontent = String(byteArray, Charset.forName("GBK"))
                                        val oldindex= originalcontent.indexOf("let keys = Object.keys(res.data)",0)
                                        // Without the marker the page's own script loads unchanged.
                                        if (oldindex < 0) return super.shouldInterceptRequest(view, request)

                                        // The script is split at the marker, and the injected
                                        // statement goes directly before it, so it runs
                                        // immediately before the key iteration.
                                        val oldindexcontent = originalcontent.substring(0,oldindex)

                                        val oldIndexEndcontent = originalcontent.substring(oldindex,originalcontent.length)

                                        // 注入js修改index.js，把utils的提交方法和数据挂到window上，并通知recorder
                                        val toinject = ";window.sasheSubmit=utils.doSubmit;window.sashed=utils.data.request;window.sashData=utils.data;" +
                                                "if(typeof(recorder)=='object')recorder.firstSuccess(true);"

                                        val newindexcontent = oldindexcontent + toinject + oldIndexEndcontent
                                        val modifiedBytes = newindexcontent.toByteArray(Charset.forName("GBK"))

                                        val injectedInputStream =
                                            ByteArrayInputStream(modifiedBytes)
                                        Log.e("initStep-1","注入JS")

                                        // When the saved userOpenId equals recorder.userOpenId and
                                        // is not empty, the WebView is hidden, but the rewritten
                                        // script is still served.
                                        if (MainActivity.getData("userOpenId").toString() == recorder.userOpenId){
                                            if (recorder.userOpenId  != ""){
                                                // This runs on a WebView thread; views change on the main thread.
                                                webview.post { webview.alpha = 0f }
                                            }
                                        }

                                        return WebResourceResponse(
                                            "application/x-javascript",
                                            "GBK",
                                            injectedInputStream
                                        )
                                    } else {
                                        println("GET request not worked")
                                    }
                                } catch (e: IOException) {
                                    println("GET request failed: $e")
                                } finally {
                                    httpConnection.disconnect()
                                }
                            }
                        }
                        // Every other request, and index.js when the download fails or is not 200,
                        // loads without changes.
                        return super.shouldInterceptRequest(view, request)
                    }

                    // Runs for every finished page load, so each navigation calls startTimer
                    // again.
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        startTimer()
                        Log.e("initStep-2","开启定时器")
                    }

                    override fun onReceivedSslError(
                        view: WebView?,
                        handler: SslErrorHandler?,
                        error: SslError?
                    ) {
                        // 证书验证失败时中止加载
                        handler?.cancel()
                    }
                })

                // Load web page
                webview.loadUrl("https://seed.qq.com/act/a20240905record/index.html")


        } else{
        Toast.makeText(context, "请先点击底部《网页端》按钮 ->点击我的->登录并注册", Toast.LENGTH_SHORT).show()
        webview.alpha = 0f

    }




        // Reached after loading starts or after the no-uid branch; the early exits above return
        // the same root.
        return root
    }


    /**
     * Cancelling ftimer here is safe to repeat, because onCreateView creates a new one on the next
     * view creation.
     */
    override fun onDestroy() {
        super.onDestroy()
        ftimer.cancel()
    }

}
