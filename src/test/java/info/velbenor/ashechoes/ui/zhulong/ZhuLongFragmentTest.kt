/*
 * Covers the import tab against StubServer, which serves both the backend and the record site's
 * files from stubs/site. Each test opens the tab through MainActivity with chosen preferences. It
 * then checks table loading and the record page URL, the early exits when today is already
 * imported or the backend is unreachable, the hook spliced into index.js, and the confirm and
 * cancel paths of delete. startSecond is reset before each test because it is a top-level var that
 * outlives the activity.
 */
package info.velbenor.ashechoes.ui.zhulong

import android.app.AlertDialog
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.widget.Button
import info.velbenor.ashechoes.MainActivity
import info.velbenor.ashechoes.R
import java.io.File
import java.nio.charset.Charset
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.Backend
import stubs.RecordSite
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class ZhuLongFragmentTest {
    private val site = "https://seed.qq.com/act/a20240905record/"
    private val today = LocalDate.now(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ofPattern("yyyyMMdd"))

    @Before
    fun startStandIns() {
        StubServer.start()
        startSecond = initStartOfDayInSeconds
    }

    @get:Rule
    val tmp = TemporaryFolder()

    @After
    fun stopStandIns() {
        StubServer.stop()
        // RecordSite is an object that outlives the test, so any temporary root set during the
        // test is undone here.
        RecordSite.root = File("stubs/site")
    }

    /** MainActivity with [data] stored, after a press on the import tab's button. */
    private fun openImportTab(vararg data: Pair<String, String>): ZhuLongFragment {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Stored after setup but before the click, so the fragment sees them when its view is
        // created.
        data.forEach { MainActivity.setData(it.first, it.second) }
        activity.findViewById<Button>(R.id.zhulongButton)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentById(R.id.container) as ZhuLongFragment
    }

    /**
     * Only the URL varies between calls; the other fields hold fixed values.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun opensRecordPageWithTablesForStoredUid() {
        val fragment = openImportTab("uid" to "u1")
        // Opening the tab with a uid fills the id-keyed name tables for characters, memories and
        // pools.
        assertEquals("角色甲", charData[2001L]!!.getString("name"))
        assertEquals("刻印乙", memoryData[3002L]!!.getString("name"))
        assertEquals("限定池", poolData[1002L]!!.getString("name"))
        val web = shadowOf(fragment.webview)
        assertSame(MainActivity.recorder, web.getJavascriptInterface("recorder"))
        // Alpha 1 shows the page; without a uid, StartTest sees it stay at 0.
        assertEquals(1f, fragment.webview.alpha)
        assertEquals(site + "index.html", web.lastLoadedUrl)
    }

    @Test
    fun loadsNothingWhenTodayIsImportedOrBackendFails() {
        var fragment = openImportTab("uid" to "u1", "u1-iniday" to today)
        // A stored iniday equal to today stops the tab with a toast and no page load.
        assertEquals("最新数据已经是${today}了~最新记录需要第二天查看", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(fragment.webview).lastLoadedUrl)

        // With the server stopped, the backend request gives "error" and the tab stops with a
        // network toast.
        StubServer.stop()
        fragment = openImportTab("uid" to "u1")
        assertEquals("网络连接失败~请退出重进", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(fragment.webview).lastLoadedUrl)
    }

    @Test
    fun injectsHookIntoIndexJsOnly() {
        val fragment = openImportTab("uid" to "u1")
        val client = shadowOf(fragment.webview).webViewClient
        val answer = client.shouldInterceptRequest(fragment.webview, request(site + "pc/js/index.js"))!!
        val gbk = Charset.forName("GBK")
        val original = File("stubs/site/pc/js/index.js").readBytes()
        // The hook goes just before the first "let keys = Object.keys(res.data)"; the split point
        // is measured in GBK bytes so that multibyte text before it is counted correctly.
        val at = String(original, gbk).indexOf("let keys = Object.keys(res.data)")
        val hook = ";window.sasheSubmit=utils.doSubmit;window.sashed=utils.data.request;window.sashData=utils.data;" +
            "if(typeof(recorder)=='object')recorder.firstSuccess(true);"
        val split = String(original, gbk).substring(0, at).toByteArray(gbk).size
        // The expected body is the original bytes up to the marker, then the hook, then the rest
        // unchanged; the hook is ASCII, so its default UTF-8 bytes match GBK.
        assertArrayEquals(
            original.copyOfRange(0, split) + hook.toByteArray() + original.copyOfRange(split, original.size),
            answer.data.readBytes()
        )
        assertEquals("GBK", answer.encoding)
        // Other files return null, which leaves the WebView to fetch them itself.
        assertNull(client.shouldInterceptRequest(fragment.webview, request(site + "pc/json/pool.json")))
    }

    @Test
    fun indexJsWithoutMarkerOrNetworkLoadsUnchanged() {
        val fragment = openImportTab("uid" to "u1")
        val client = shadowOf(fragment.webview).webViewClient
        // An index.js without the marker must not be intercepted.
        File(tmp.newFolder("pc", "js"), "index.js").writeText("var keys = [];")
        RecordSite.root = tmp.root
        assertNull(client.shouldInterceptRequest(fragment.webview, request(site + "pc/js/index.js")))
        StubServer.stop()
        // When index.js can't be fetched, null again leaves loading to the WebView.
        assertNull(client.shouldInterceptRequest(fragment.webview, request(site + "pc/js/index.js")))
    }

    @Test
    fun deleteConfirmedClearsBackendAndLocalState() {
        Backend.rows["u1"] = JSONArray("""[{"e":0,"i":"1704100000"}]""")
        openImportTab("uid" to "u1", "userOpenId" to "o1", "u1-iniday" to "20240101")
        // The backend answered one past the stored row's i, 1704100000 + 1.
        assertEquals(1704100001L, startSecond)
        ZhuLongFragment.instance.requireView().findViewById<Button>(R.id.deleteButton)!!.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // With the rows removed, record/start answers "0" again.
        assertEquals("0", sendGetRequest(queryStartUrl + "u1"))
        assertEquals(initStartOfDayInSeconds, startSecond)
        assertEquals("", MainActivity.getData("userOpenId"))
        // Both keys read back empty after the delete.
        assertEquals("", MainActivity.getData("u1-iniday"))
    }

    @Test
    fun deleteCancelledOrWithoutUidKeepsData() {
        // With no uid stored, confirming delete only shows the log-in prompt.
        openImportTab().requireView().findViewById<Button>(R.id.deleteButton)!!.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("请先点击底部《网页端》按钮 ->点击我的->登录并注册", ShadowToast.getTextOfLatestToast())

        Backend.rows["u2"] = JSONArray("""[{"e":0,"i":"1704100000"}]""")
        openImportTab("uid" to "u2").requireView().findViewById<Button>(R.id.deleteButton)!!.performClick()
        // Cancel keeps the stored row, so record/start still answers 1704100001.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("用户点击了取消", ShadowToast.getTextOfLatestToast())
        assertEquals("1704100001", sendGetRequest(queryStartUrl + "u2"))
    }
}
