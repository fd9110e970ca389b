/*
 * Receives calls from page JavaScript through the WebView bridge and keeps what they send: request
 * payloads keyed by method and URL, per-key JSON arrays of memory and character records, and the
 * user's uid and openid. Each send method parses a JSON object whose values are arrays, merges
 * them into its ConcurrentHashMap, and logs a count with the startTime and endTime window. A busy
 * flag per kind drops overlapping calls, and loadFlag with charFlag and memoryFlag tracks whether
 * both kinds have arrived since the last reset. Identity calls compare against values from
 * MainActivity.getData and write changes back with setData, showing a toast.
 */
package info.velbenor.ashechoes.ui

import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast
import info.velbenor.ashechoes.MainActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject

class PayloadRecorder {
    /**
     * Keyed as "method-url", so a later recordPayload for the same pair overwrites the earlier
     * payload.
     */
    private val payloadMap = mutableMapOf<String, String>()

    // 存放读取的数据 初始化成init
    var cData: AtomicReference<String> = AtomicReference("init")
    var mData: AtomicReference<String> = AtomicReference("init")
    /**
     * Set only by firstSuccess(true); nothing in this class clears it.
     */
    var firstFlag: AtomicBoolean = AtomicBoolean(false)
    var cFlag: AtomicBoolean = AtomicBoolean(true)
    var mFlag: AtomicBoolean = AtomicBoolean(true)

    /**
     * charFlag and memoryFlag are 1 until their kind's first send since the last reset, then 0, so
     * repeated sends of one kind add nothing to loadFlag; loadFlag reaching 2 means both kinds
     * arrived.
     */
    var charFlag: AtomicLong = AtomicLong(1)
    var memoryFlag: AtomicLong = AtomicLong(1)
    var loadFlag: AtomicLong = AtomicLong(0)

    /**
     * Read as seconds by toTimeStr; in this class they only feed the log line after each send.
     */
    var startTime: AtomicLong = AtomicLong(0)
    var endTime: AtomicLong = AtomicLong(0)

    var userUid: String = ""
    var userOpenId: String = ""

    /**
     * Per key, the first incoming array of the greatest length seen so far, each element carrying
     * an added "l" value.
     */
    var cdatas: ConcurrentHashMap<String, JSONArray> = ConcurrentHashMap()
    var mdatas: ConcurrentHashMap<String, JSONArray> = ConcurrentHashMap()
    var id: Id = Id()

    @JavascriptInterface
    fun recordPayload(method: String, url: String, payload: String) {
        payloadMap["$method-$url"] = payload
    }

    @JavascriptInterface
    fun firstSuccess(success: Boolean) {
        Log.e("initStep-success", "success$success")
        if (success) {
            firstFlag.set(true)
        }

    }

    /**
     * Multiplies by 1000, so time is in seconds, and formats in Asia/Shanghai: 0 becomes
     * 1970-01-01 08:00:00.
     */
    fun toTimeStr(time: Long): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        sdf.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        val date = Date(time * 1000)
        return sdf.format(date)
    }

    @JavascriptInterface
    fun sendMemoryData(data: String) {
        // While one call runs, mFlag is false and another call is only logged, its data dropped.
        if (mFlag.get()) {
            mFlag.set(false)
            try {
                this.mData.set(data)
                // Throws on malformed JSON or non-array values; finally still restores mFlag, but
                // loadFlag and memoryFlag stay unchanged.
                val jsonObject = JSONObject(
                    mData.get()
                )
                var count = 0L

                for (key in jsonObject.keys()) {
                    val existE = jsonObject.getJSONArray(key)
                    if (existE.length() == 0) {
                        continue
                    }
                    // A key is stored on first sight; later it is replaced only by a longer array,
                    // e.g. old 3 and new 3 keeps the old, new 5 replaces it and retags all five.
                    val old = mdatas[key]
                    if (old == null) {
                        val newar = JSONArray()
                        for (i in 0 until existE.length()) {
                            val newd = existE.getJSONObject(i)
                            // Modifies the parsed object in place, adding the value of id.nextId()
                            // under "l".
                            newd.put("l", id.nextId())
                            newar.put(newd)
                        }
                        mdatas[key] = newar
                    } else {
                        if (existE.length() > old.length()) {
                            val newar = JSONArray()
                            for (i in 0 until existE.length()) {
                                val newd = existE.getJSONObject(i)
                                newd.put("l", id.nextId())
                                newar.put(newd)
                            }
                            mdatas[key] = newar
                        }
                    }
                    // Counts every non-empty incoming array, whether or not it replaced the stored
                    // one.
                    count += existE.length()
                }
                val begin = toTimeStr(startTime.get())
                val end = toTimeStr(endTime.get())
                Log.e("initStep-count-memory", "${begin}-${end}:${count}")
                // Trace: memory first gives loadFlag 1 and memoryFlag 0; another memory send adds
                // 0; a char send then adds 1, reaching 2, which resets loadFlag to 0 and both
                // flags to 1.
                loadFlag.set(loadFlag.get() + memoryFlag.get())
                memoryFlag.set(0)
                // 两种数据都已加载，重置标记
                if (loadFlag.get() == 2L) {
                    loadFlag.set(0)
                    charFlag.set(1)
                    memoryFlag.set(1)
                }
            } finally {
                mFlag.set(true)
            }
        } else {
            Log.e("initStep-init-m", "ii")
        }

    }

    @JavascriptInterface
    fun sendCharData(data: String) {
        // Same flow as sendMemoryData, with cFlag, cData and cdatas in place of the memory fields.
        if (cFlag.get()) {
            cFlag.set(false)
            try {
                this.cData.set(data)
                val jsonObject = JSONObject(
                    cData.get()
                )
                var count = 0L

                for (key in jsonObject.keys()) {
                    val existE = jsonObject.getJSONArray(key)
                    if (existE.length() == 0) {
                        continue
                    }
                    val old = cdatas[key]
                    if (old == null) {
                        val newar = JSONArray()
                        for (i in 0 until existE.length()) {
                            val newd = existE.getJSONObject(i)
                            newd.put("l", id.nextId())
                            newar.put(newd)
                        }
                        cdatas[key] = newar
                    } else {
                        if (existE.length() > old.length()) {
                            val newar = JSONArray()
                            for (i in 0 until existE.length()) {
                                val newd = existE.getJSONObject(i)
                                newd.put("l", id.nextId())
                                newar.put(newd)
                            }
                            cdatas[key] = newar
                        }
                    }
                    count += existE.length()
                }
                val begin = toTimeStr(startTime.get())
                val end = toTimeStr(endTime.get())
                Log.e("initStep-count-char", "${begin}-${end}:${count}")
                loadFlag.set(loadFlag.get() + charFlag.get())
                charFlag.set(0)
                // 两种数据都已加载，重置标记
                if (loadFlag.get() == 2L) {
                    loadFlag.set(0)
                    memoryFlag.set(1)
                    charFlag.set(1)
                }
            } finally {
                cFlag.set(true)
            }
        } else {
            Log.e("initStep-init-c", "ii")
        }
    }

    @JavascriptInterface
    fun uuid(data: String) {
        userUid = data
        Log.e("initStep-first-login", userUid)
        // The toast and stored uid change only when the uid differs from what MainActivity.getData
        // returns, so repeated logins with the same uid stay quiet.
        if (userUid != MainActivity.getData("uid")) {
            Toast.makeText(
                MainActivity.instance,
                "登录成功",
                Toast.LENGTH_SHORT
            ).show()
            MainActivity.setData("uid", userUid)

        }
    }

    @JavascriptInterface
    fun initOpenId(data: String) {

        // Skips empty input and the JavaScript strings "undefined" and "null"; any other text must
        // be a JSON object with openid, avatarUrl and nickName, or getString throws.
        if (data.isNotEmpty() && data != "undefined" && data != "null") {
            val userInfo = JSONObject(data)
            userOpenId = userInfo.getString("openid")
            // Copies avatarUrl and nickName under avatar and nickname, keeping the original keys
            // too.
            userInfo.put("avatar", userInfo.getString("avatarUrl"))
            userInfo.put("nickname", userInfo.getString("nickName"))
            Log.e("initStep-count-userInfo", "${userInfo}")
            // Compared before setData overwrites the stored openid, so the toast shows only on a
            // changed openid while userinfo is rewritten on every call.
            val changed = userOpenId != MainActivity.getData("userOpenId")
            MainActivity.setData("userOpenId", userOpenId)
            MainActivity.setData("userinfo", userInfo.toString())
            if (changed) {
                Toast.makeText(
                    MainActivity.instance,
                    "官网登录成功，数据已获取",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
