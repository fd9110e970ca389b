/*
 * Calls PayloadRecorder's JavaScript-facing methods directly, with a started MainActivity so the
 * preference helpers have an instance. The tests fix when the uid and login info are saved and
 * toasted, how record lists are kept per key, how the load flags settle once both kinds of data
 * arrive, and that malformed input leaves later calls working.
 */
package info.velbenor.ashechoes.ui

import info.velbenor.ashechoes.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PayloadRecorderTest {
    private val recorder = PayloadRecorder()

    @Before
    fun startActivity() {
        // Needed in every test because MainActivity.getData and setData go through instance, which
        // onCreate sets.
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Collects the l field that the recorder gives each record under key; comparing these shows
     * whether a list was kept or replaced.
     */
    private fun ids(key: String) = recorder.cdatas[key]!!.let { list -> (0 until list.length()).map { list.getJSONObject(it).getLong("l") } }

    @Test
    fun uuidStoresUidAndToastsOnlyOnChange() {
        recorder.uuid("u1")
        assertEquals("u1", MainActivity.getData("uid"))
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        recorder.uuid("u1")
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun initOpenIdStoresUserAndSkipsEmptyValues() {
        // Empty, "undefined" and "null" are ignored, so userOpenId stays at getData's empty-string
        // default.
        listOf("", "undefined", "null").forEach { recorder.initOpenId(it) }
        assertEquals("", MainActivity.getData("userOpenId"))

        recorder.initOpenId("""{"openid":"o1","avatarUrl":"a.png","nickName":"n1"}""")
        val info = JSONObject(MainActivity.getData("userinfo")!!)
        assertEquals(listOf("o1", "a.png", "n1"), listOf(MainActivity.getData("userOpenId"), info.get("avatar"), info.get("nickname")))
        assertEquals("官网登录成功，数据已获取", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        // The same openid with a new avatar updates the stored userinfo but shows no toast.
        recorder.initOpenId("""{"openid":"o1","avatarUrl":"b.png","nickName":"n1"}""")
        assertEquals(0, ShadowToast.shownToastCount())
        assertEquals("b.png", JSONObject(MainActivity.getData("userinfo")!!).get("avatar"))
    }

    @Test
    fun longerListReplacesShorterKeepsEmptySkipped() {
        // The empty list b is never stored, and list a gets two fresh ids.
        recorder.sendCharData("""{"a":[{"x":1},{"x":2}],"b":[]}""")
        val first = ids("a")
        assertEquals(2, first.size)
        assertNull(recorder.cdatas["b"])
        recorder.sendCharData("""{"a":[{"x":1},{"x":2}]}""")
        // Equal-length and shorter lists leave the stored list and its ids untouched; only a
        // strictly longer one replaces it, with all new ids.
        recorder.sendCharData("""{"a":[{"x":1}]}""")
        assertEquals(first, ids("a"))
        recorder.sendCharData("""{"a":[{"x":1},{"x":2},{"x":3}]}""")
        assertEquals(3, ids("a").size)
        assertTrue(ids("a").none { it in first })
    }

    @Test
    fun loadFlagResetsOnlyOnceBothKindsArrived() {
        recorder.sendMemoryData("""{"m":[{"x":1}]}""")
        recorder.sendMemoryData("""{"m":[{"x":1},{"x":2}]}""")
        // Two memory payloads alone leave loadFlag at 1; it drops to 0 only after char data also
        // arrives, when both kind flags read 1.
        assertEquals(1L, recorder.loadFlag.get())
        assertEquals(2, recorder.mdatas["m"]!!.length())
        recorder.sendCharData("""{"c":[{"x":1}]}""")
        assertEquals(listOf(0L, 1L, 1L), listOf(recorder.loadFlag.get(), recorder.charFlag.get(), recorder.memoryFlag.get()))
    }

    @Test
    fun malformedDataDoesNotBlockLaterData() {
        // runCatching swallows whatever these bad shapes throw; the assertions below show that no
        // flag or lock stays stuck afterwards.
        runCatching { recorder.sendMemoryData("""{"m":[1]}""") }
        runCatching { recorder.sendCharData("""{"c":1}""") }
        recorder.sendMemoryData("""{"m":[{"x":1}]}""")
        recorder.sendCharData("""{"c":[{"x":1}]}""")
        assertEquals(1, recorder.mdatas["m"]!!.length())
        assertEquals(1, ids("c").size)
    }

    @Test
    fun firstSuccessSetsFlagOnlyWhenTrue() {
        recorder.firstSuccess(false)
        assertFalse(recorder.firstFlag.get())
        recorder.firstSuccess(true)
        assertTrue(recorder.firstFlag.get())
    }
}
