/*
 * Holds the import tab's shared globals and helpers: backend endpoints, Beijing-time day
 * boundaries, id-keyed lookup tables, the atomic crawl window and flags, a non-cancelable loading
 * dialog, and blocking HTTP calls. startTimer sets the first window from startSecond and schedules
 * MyTimerTask on timer, so timer, loadingTextView (from initLoadingDialog) and startSecond must be
 * ready first. The request helpers turn every failure into the text "error", and callers compare
 * against that string.
 */
package info.velbenor.ashechoes.ui.zhulong

import android.app.AlertDialog
import android.webkit.WebView
import android.widget.TextView
import info.velbenor.ashechoes.ui.PayloadRecorder
import info.velbenor.ashechoes.ui.home.baseUrl
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.ZoneId
import java.util.Timer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONObject

// 导入页共用的状态，ZhuLongFragment.onCreateView 设置 recorder、_webv、timer 和 ftimer
lateinit var recorder: PayloadRecorder
lateinit var _webv: WebView
lateinit var timer: Timer
lateinit var ftimer: Timer

// 后端接口，后面接uid
const val queryStartUrl = "$baseUrl/record/start/"
const val postUrl = "$baseUrl/record/upload/"
const val modifyUserInfoUrl = "$baseUrl/user/info/"
const val deleteUrl = "$baseUrl/record/delete/"

// 记录、时间窗口和导入日期都按北京时间
val beijingZone: ZoneId = ZoneId.of("Asia/Shanghai")

const val daySecond = 86400L

// 北京时间今天0点的秒数
val todaySecond: Long
    get() = LocalDate.now(beijingZone).atStartOfDay(beijingZone).toEpochSecond()

// 北京时间2024-01-01 0点的秒数，早于所有记录
val initStartOfDayInSeconds: Long = LocalDate.of(2024, 1, 1).atStartOfDay(beijingZone).toEpochSecond()
/**
 * Where the next crawl begins; the import tab's tests show it taking the backend's record/start
 * answer (one past the newest stored record) and returning to initStartOfDayInSeconds after a
 * delete.
 */
var startSecond = initStartOfDayInSeconds

// 当前抓取的时间窗口（秒）
val startTime = AtomicLong(0)
val endTime = AtomicLong(0)

val poolData = HashMap<Long, JSONObject>()
val charData = HashMap<Long, JSONObject>()
val memoryData = HashMap<Long, JSONObject>()

val lock = ReentrantLock()
val firstContinue = AtomicLong(0)
val initFailCount = AtomicLong(0)
val firstRun = AtomicBoolean(true)
val dataFinish = AtomicBoolean(false)
var modifyAvatarFlag = false

lateinit var loadingTextView: TextView
private lateinit var loadingDialog: AlertDialog

fun startTimer() {
    startTime.set(startSecond)
    // Windows span 30 days; a start of 2024-01-01 0:00 gives an end of 2024-01-31 0:00.
    endTime.set(startSecond + daySecond * 30)
    // Delay 0 and period 2000 ms, so the first tick runs at once on the Timer's own thread, apart
    // from the main thread.
    timer.schedule(MyTimerTask(ZhuLongFragment.instance, loadingTextView), 0, 2000)
}

fun initLoadingDialog() {
    val context = ZhuLongFragment.instance.requireContext()
    loadingTextView = TextView(context)
    loadingDialog = AlertDialog.Builder(context).setView(loadingTextView).setCancelable(false).create()
}

fun showLoadingDialog() {
    // Guarded so that repeated calls don't show the dialog a second time.
    if (!loadingDialog.isShowing) {
        loadingDialog.show()
    }
}

fun hideLoadingDialog() {
    loadingDialog.dismiss()
}

// 返回的文本，非200或出错时为"error"
fun sendGetRequest(url: String): String = request(url, null)

fun sendPostRequest(url: String, body: String): String = request(url, body)

/**
 * A non-null body makes the call a UTF-8 JSON POST; otherwise it is a plain GET. Only status 200
 * returns the body text. Other codes, bad URLs and I/O failures all give "error".
 */
private fun request(url: String, body: String?): String = try {
    val connection = URL(url).openConnection() as HttpURLConnection
    if (body != null) {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
    }
    // Reading responseCode sends the request; a non-200 answer gives "error" without reading the
    // error stream.
    if (connection.responseCode == HttpURLConnection.HTTP_OK) {
        connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    } else {
        "error"
    }
} catch (e: Exception) {
    "error"
}
