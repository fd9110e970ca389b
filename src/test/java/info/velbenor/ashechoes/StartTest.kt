/*
 * Checks start-up wiring under Robolectric. The activity opens on the web tab loaded at baseUrl
 * with the shared recorder bound as "recorder". The import button then swaps in ZhuLongFragment,
 * which, with no uid stored, shows the log-in prompt toast and leaves its WebView fully
 * transparent.
 */
package info.velbenor.ashechoes

import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import info.velbenor.ashechoes.ui.home.HomeFragment
import info.velbenor.ashechoes.ui.home.baseUrl
import info.velbenor.ashechoes.ui.zhulong.ZhuLongFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun opensOnWebTabAndBarOpensImportTab() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val home = activity.supportFragmentManager.findFragmentById(R.id.container) as HomeFragment
        val web = shadowOf(home.view as WebView)
        assertEquals(baseUrl, web.lastLoadedUrl)
        assertSame(MainActivity.recorder, web.getJavascriptInterface("recorder"))

        activity.findViewById<Button>(R.id.zhulongButton)!!.performClick()
        // Fragment commits are asynchronous; idling the main looper applies the replace before
        // findFragmentById looks.
        shadowOf(Looper.getMainLooper()).idle()
        val zhulong = activity.supportFragmentManager.findFragmentById(R.id.container) as ZhuLongFragment
        assertEquals("请先点击底部《网页端》按钮 ->点击我的->登录并注册", ShadowToast.getTextOfLatestToast())
        assertEquals(0f, zhulong.webview.alpha)
    }
}
