/*
 * Runs a whole import crawl with the timers replaced by TickTimer, so the test calls each tick by
 * hand. PageWebView records every URL the code loads, which lets the test answer each sasheSubmit
 * call as the page would by feeding sendCharData or sendMemoryData. StubServer answers backend
 * calls. Setup stores a uid, starts 31 days before today so two 30-day windows are needed, and
 * marks the page as finished, the hook as succeeded and the openid as known. The tests check
 * uploaded rows, the stored import day, the final toasts, and that a stuck window moves on.
 */
package info.velbenor.ashechoes.ui.zhulong

import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import info.velbenor.ashechoes.MainActivity
import info.velbenor.ashechoes.R
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Timer
import java.util.TimerTask
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import stubs.Backend
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CrawlTest.PageWebView::class])
class CrawlTest {
    /** Keeps every URL loaded, so the test can answer each sasheSubmit as the page would. */
    @Implements(WebView::class)
    class PageWebView : ShadowWebView() {
        /**
         * Every URL in load order; tick only reads the ones added since answered.
         */
        val loaded = mutableListOf<String>()

        @Implementation
        override fun loadUrl(url: String) {
            loaded += url
            super.loadUrl(url)
        }
    }

    /** A Timer whose ticks the test gives by calling the scheduled task, as the Timer thread would. */
    class TickTimer : Timer() {
        val tasks = mutableListOf<TimerTask>()
        var cancelled = false

        /**
         * Only stores the task and ignores delay and period, so nothing fires on a thread of its
         * own.
         */
        override fun schedule(task: TimerTask, delay: Long, period: Long) {
            tasks += task
        }

        /**
         * Records the cancel so that tick can switch to ftimer once timer has stopped.
         */
        override fun cancel() {
            cancelled = true
            super.cancel()
        }
    }

    private val zone = ZoneId.of("Asia/Shanghai")
    private val clock = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(zone)
    private lateinit var page: PageWebView
    private var answered = 0

    @Before
    fun openImportTabAndFinishPage() {
        StubServer.start()
        // The recorder is a companion singleton shared by all tests, so its buffers and flags are
        // set back to a fresh state to keep one test's data out of the next.
        with(MainActivity.recorder) {
            listOf(cData, mData).forEach { it.set("init") }
            listOf(cdatas, mdatas).forEach { it.clear() }
            listOf(charFlag, memoryFlag).forEach { it.set(1) }
            loadFlag.set(0)
        }
        firstRun.set(true)
        dataFinish.set(false)
        modifyAvatarFlag = false
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        MainActivity.recorder.uuid("crawler")
        // Two windows: the first runs from 31 days ago to yesterday 0:00, and the second starts at
        // yesterday 0:00 and reaches past now.
        startSecond = todaySecond - daySecond * 31
        activity.findViewById<Button>(R.id.zhulongButton)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Set after the click, replacing the Timers that onCreateView installed, before any tick
        // runs.
        timer = TickTimer()
        ftimer = TickTimer()
        val webview = ZhuLongFragment.instance.webview
        page = shadowOf(webview) as PageWebView
        // Fires the page-loaded callback as the WebView would after loading index.html.
        page.webViewClient.onPageFinished(webview, "https://seed.qq.com/act/a20240905record/index.html")
        MainActivity.recorder.firstSuccess(true)
        MainActivity.recorder.initOpenId("""{"openid":"o1","avatarUrl":"a.png","nickName":"玩家"}""")
    }

    @After
    fun logOutAndStopStandIns() {
        MainActivity.recorder.userUid = ""
        MainActivity.recorder.userOpenId = ""
        StubServer.stop()
    }

    /** One tick of whichever timer runs the task now; then the page answers what was asked. */
    private fun tick(answer: (kind: String, start: Long) -> Unit) {
        // Ticks go to timer until it has been cancelled, and to ftimer after that.
        val running = if ((timer as TickTimer).cancelled) ftimer else timer
        (running as TickTimer).tasks.last().run()
        shadowOf(Looper.getMainLooper()).idle()
        // Looks only at URLs loaded during this tick; each sasheSubmit call yields its kind
        // (sashed.<kind>) and window start, which are passed to answer.
        page.loaded.drop(answered).forEach { url ->
            Regex("""sasheSubmit\(sashed\.(\w+),\{startTime:(\d+),""").find(url)?.let {
                answer(it.groupValues[1], it.groupValues[2].toLong())
            }
        }
        answered = page.loaded.size
    }

    /** One record an hour into the window, under a key of its own. */
    private fun records(start: Long, tid: Int) = JSONObject().put(
        "w$start", JSONArray().put(JSONObject().put("poolId", 1001).put("tid", tid).put("time", clock.format(Instant.ofEpochSecond(start + 3600))))
    ).toString()

    private fun playPage(kind: String, start: Long) {
        // Only the first window yields character tid 2001; later windows send 2999, which the
        // tables don't name, so its row uploads as "无".
        val first = start == todaySecond - daySecond * 31
        if (kind == "gongmin") {
            MainActivity.recorder.sendCharData(records(start, if (first) 2001 else 2999))
        } else {
            MainActivity.recorder.sendMemoryData(records(start, 3002))
        }
    }

    @Test
    fun crawlUploadsEveryWindowAndMarksToday() {
        // Ten ticks are enough for both windows; ticking stops once ftimer is cancelled, which
        // ends the crawl.
        repeat(10) { if (!(ftimer as TickTimer).cancelled) tick(::playPage) }

        assertTrue((ftimer as TickTimer).cancelled)
        val rows = Backend.rows["crawler"]!!
        // Rows are keyed by name plus record time i, for example 角色甲 followed by the first
        // window's start plus 3600.
        val got = (0 until rows.length()).map { rows.getJSONObject(it) }.associateBy { it.getString("t") + it.getString("i") }
        val first = todaySecond - daySecond * 31 + 3600
        val second = first + daySecond * 30
        // Two kinds over two windows give four rows.
        assertEquals(4, got.size)
        val char = got["角色甲$first"]!!
        assertEquals(listOf(0, "常驻池", "SSR"), listOf(char.getInt("e"), char.getString("p"), char.getString("r")))
        // The uploaded l equals the id the recorder gave that record.
        assertEquals(MainActivity.recorder.cdatas["w${first - 3600}"]!!.getJSONObject(0).getLong("l"), char.getLong("l"))
        assertEquals("无", got["无$second"]!!.getString("r"))
        assertEquals(1, got["刻印乙$first"]!!.getInt("e"))
        assertEquals("R", got["刻印乙$second"]!!.getString("r"))
        assertEquals("玩家", Backend.info["crawler"]!!.getString("nickname"))
        // After the crawl, the uid-iniday key holds today's Beijing date; the fragment tests show
        // that this date blocks another import today.
        assertEquals(LocalDate.now(zone).format(DateTimeFormatter.ofPattern("yyyyMMdd")), MainActivity.getData("crawler-iniday"))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(ShadowToast.showedToast("数据同步完成,请稍等片刻再前往首页-我的-记录查看~"))
    }

    @Test
    fun windowStuckFor30TicksMovesOn() {
        val start = todaySecond - daySecond * 31
        // Only gongmin requests get answers, so the memory data for the first window never
        // arrives.
        repeat(32) { tick { kind, from -> if (kind == "gongmin") playPage(kind, from) } }
        // After 32 ticks the crawl has left the stuck window and moved 30 days on, and the error
        // toast has been shown.
        assertEquals(start + daySecond * 30, startTime.get())
        assertEquals("部分数据异常,请联系开发人员~", ShadowToast.getTextOfLatestToast())
    }
}
