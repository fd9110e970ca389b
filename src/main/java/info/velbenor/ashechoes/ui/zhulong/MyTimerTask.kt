/*
 * Fetches records through a WebView one time window at a time, each window being 30 × daySecond
 * long, and then uploads them all as one JSON array. Each run posts a block to the main Looper,
 * which waits for recorder.firstFlag and an open id, syncs user info once, and then either asks
 * the page for the current window or, once startTime reaches todaySecond, flattens recorder.cdatas
 * and recorder.mdatas and posts them. Progress lives in shared atomics (startTime, endTime,
 * firstContinue, initFailCount, dataFinish) and in flags on recorder, changed under lock, so tasks
 * on timer and on ftimer step through the same window. The page's replies move recorder.cData and
 * recorder.mData off "init", and only that lets the window advance.
 */
package info.velbenor.ashechoes.ui.zhulong

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import info.velbenor.ashechoes.MainActivity
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.TimerTask
import kotlin.concurrent.withLock
import org.json.JSONObject

// 定义一个类MyTimerTask，继承自TimerTask
class MyTimerTask(private val fragment: ZhuLongFragment, private val textView: TextView) :
    TimerTask() {
    // 重写run方法
    override fun run() {
        // The body goes to the main thread because it touches the WebView, the TextView and
        // Toasts, while TimerTask.run is called on the Timer's own background thread.
        Handler(Looper.getMainLooper()).post {
            // 在这里执行需要定时执行的代码
            if (!recorder.firstFlag.get()) {
                Log.e(
                    "initStep-waitDataRfresh", "fff${recorder.firstFlag.get()}"
                )
                return@post
            }
            Log.e(
                "initStep-dataFinish", "fff${dataFinish}"
            )
            // The open id is looked for in turn in stored app data, again after asking the page's
            // recorder.initOpenId, and then in recorder.userOpenId; if none is found, the tick
            // does nothing more.
            var userOpenId=MainActivity.getData("userOpenId").toString()
            if (userOpenId.isEmpty()){
                fragment.webview.loadUrl("javascript:recorder.initOpenId(JSON.stringify(sashData.userInfo))")
                userOpenId=MainActivity.getData("userOpenId").toString()
            }
            if (userOpenId.isEmpty()){
                userOpenId=recorder.userOpenId
            }

            if (userOpenId.isNotEmpty()) {
                // modifyAvatarFlag makes the user-info upload happen once: it is set after any
                // completed attempt, even when the result is "error", but an exception leaves it
                // false so a later tick tries again.
                if (!modifyAvatarFlag) {
                    try {
                        fragment.webview.loadUrl("javascript:recorder.initOpenId(JSON.stringify(sashData.userInfo))")
                        var c = MainActivity.getData("userinfo")
                        // Missing or empty stored user info is sent as the empty JSON object "{}"
                        // rather than skipped.
                        if (c == null || c == "") {
                            c = "{}"
                        }
                        Log.e("initStep-modify-success", "结果${c}")
                        val result = sendPostRequest(
                            modifyUserInfoUrl + recorder.userUid, c
                        )
                        Log.e("initStep-modify-success", "结果$result")
                        if ("error" != result) {
                            Toast.makeText(
                                MainActivity.instance,
                                "用户基础数据同步完成~",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        modifyAvatarFlag=true
                    }catch (e:Exception){
                        Toast.makeText(
                            MainActivity.instance,
                            "用户基础数据同步失败~可以无视~",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                // Alpha 0 hides the WebView from view while it keeps loading pages and running
                // script.
                _webv.alpha=0F
                // The text shows the window before the clamp below, so on the last window it can
                // show an end later than todaySecond.
                textView.text =
                    "正在抓取数据：\n开始时间：${recorder.toTimeStr(startTime.get())}\n结束时间${
                        recorder.toTimeStr(
                            endTime.get()
                        )
                    }"
                showLoadingDialog()
                //结束时间超过当前时间，则截断到当前时间
                if (endTime.get() >= todaySecond) {
                    // For example, with the window [T - 10×daySecond, T + 20×daySecond] and
                    // todaySecond T, the end becomes T, so no request reaches past today.
                    endTime.set(todaySecond)
                }
                // Once the window start reaches todaySecond, every window has been fetched. Both
                // timers are cancelled (timer still runs when no window was swapped out), but this
                // already-posted block still runs to completion.
                if (startTime.get() >= todaySecond) {
                    timer.cancel()
                    ftimer.cancel()

                    val cda = recorder.cdatas

                    val mda = recorder.mdatas
                    // bigArr holds both kinds of record in one flat list: e is 0 for
                    // recorder.cdatas and 1 for recorder.mdatas, with pool name p, name t, rarity
                    // r, l copied as a long, and time i.
                    val bigArr = org.json.JSONArray()

                    // Keys are visited in the map's own order, and return@forEach acts like
                    // continue, skipping only that key's empty array.
                    cda.keys.forEach {
                        cda[it]?.let { arr ->
                            if (arr.length() == 0) {
                                return@forEach
                            }
                            for (i in 0 until arr.length()) {
                                val item = arr.getJSONObject(i)
                                val cc = JSONObject()
                                cc.put("e", 0)
                                // Names and rarities are looked up by id in poolData and charData,
                                // and an id with no entry gives "无" instead of failing.
                                cc.put("p", poolData[item.getLong("poolId")]?.getString("name") ?: "无")
                                cc.put("t", charData[item.getLong("tid")]?.getString("name") ?: "无")
                                cc.put("l", item.getLong("l"))
                                cc.put("r", charData[item.getLong("tid")]?.getString("rarity") ?: "无")
                                // 创建一个SimpleDateFormat对象，指定格式为yyyy-MM-dd HH:mm:ss
                                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                                // A fresh formatter is set to beijingZone for each item, so a
                                // wall-clock string gives the same instant whatever the device's
                                // zone, and "time" must match yyyy-MM-dd HH:mm:ss.
                                sdf.timeZone = TimeZone.getTimeZone(beijingZone)
                                // 尝试将字符串解析为Date对象
                                val date: Date? =
                                    sdf.parse(item.getString("time"))
                                // 如果date不为null，则获取其时间戳
                                val timestamp = date?.let { it.time / 1000 }
                                    ?: throw IllegalArgumentException("Invalid date format")
                                // "time" is Beijing time, like the windows, and "i" holds
                                // epoch seconds as a string (milliseconds / 1000).
                                cc.put("i", timestamp.toString())

                                bigArr.put(cc)
                            }
                        }
                    }
                    mda.keys.forEach {
                        mda[it]?.let { arr ->
                            if (arr.length() == 0) {
                                return@forEach
                            }
                            for (i in 0 until arr.length()) {
                                val item = arr.getJSONObject(i)
                                val cc = JSONObject()
                                cc.put("e", 1)
                                cc.put("p", poolData[item.getLong("poolId")]?.getString("name") ?: "无")
                                // Memory entries take both name and rarity from memoryData, and
                                // put r before l, which changes only the key order in the JSON
                                // text.
                                cc.put("t", memoryData[item.getLong("tid")]?.getString("name") ?: "无")
                                cc.put("r", memoryData[item.getLong("tid")]?.getString("rarity") ?: "无")
                                cc.put("l", item.getLong("l"))
                                // 创建一个SimpleDateFormat对象，指定格式为yyyy-MM-dd HH:mm:ss
                                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                                sdf.timeZone = TimeZone.getTimeZone(beijingZone)
                                // 尝试将字符串解析为Date对象
                                val date: Date? =
                                    sdf.parse(item.getString("time"))
                                // 如果date不为null，则获取其时间戳
                                val timestamp = date?.let {  it.time / 1000  } ?: throw IllegalArgumentException("Invalid date format")
                                cc.put("i", timestamp.toString())

                                bigArr.put(cc)
                            }
                        }
                    }

                    // The lock together with dataFinish makes the upload and the day stamp happen
                    // once, even if a task from the other timer also reaches this branch.
                    lock.withLock {
                        if (!dataFinish.get()) {
                            dataFinish.set(true)
                            Log.e(
                                "initStep-dataFinish", "fff进来了"
                            )
                            // uid falls back to recorder.userUid when stored data gives nothing,
                            // "0", or an empty string.
                            var uid = MainActivity.getData("uid") ?: "0"
                            if (uid == "0" || uid.isEmpty()) {
                                uid = recorder.userUid
                            }

                            // A failed upload is swallowed while dataFinish stays true, so there
                            // is no retry, and the day stamp below is still written.
                            try {
                                val result = sendPostRequest(
                                    postUrl + uid, bigArr.toString()
                                )
                                Log.e(
                                    "initStep-dataFinish", "fff进来了$result"
                                )
                                if ("error" != result) {
                                    Toast.makeText(
                                        MainActivity.instance,
                                        "数据同步完成,请稍等片刻再前往首页-我的-记录查看~",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            } catch (e: Exception) {

                            }
                            // 创建一个格式化器
                            val formatter = DateTimeFormatter.ofPattern("yyyyMMdd")
                            // 使用formatter格式化当前时间并输出
                            val formattedDate = LocalDate.now(beijingZone).format(formatter)


                            // The day is stored per uid as yyyyMMdd in Beijing time, as ZhuLongFragment compares it.
                            MainActivity.setData("$uid-iniday", formattedDate)
                        }
                    }

                    // The dialog is hidden on every tick that reaches this branch, including ticks
                    // that find dataFinish already set.
                    hideLoadingDialog()
                } else {
                    lock.withLock {
                        // The first tick that takes this branch only sets firstContinue to 1, and
                        // requests start from the next tick on.
                        if (firstContinue.get() == 0L) {
                            firstContinue.set(1L)
                        } else {
                            // A loadFlag of 0 lets a request go out, and the window is copied to
                            // recorder before the page is asked.
                            if (recorder.loadFlag.get() == 0L) {
                                recorder.startTime.set(startTime.get())
                                recorder.endTime.set(endTime.get())
                                // Each kind is asked for again on every tick while its marker
                                // still equals "init", so a slow reply can mean repeated
                                // sasheSubmit calls for the same window.
                                if (recorder.cData.get() == "init") {
                                    fragment.webview.loadUrl("javascript:sasheSubmit(sashed.gongmin,{startTime:${startTime.get()},endTime:${endTime.get()}},(r)=>{recorder.sendCharData(JSON.stringify(r.data));})")
                                }
                                if (recorder.mData.get() == "init") {
                                    fragment.webview.loadUrl("javascript:sasheSubmit(sashed.qianhang,{startTime:${startTime.get()},endTime:${endTime.get()}},(r)=>{recorder.sendMemoryData(JSON.stringify(r.data))})")
                                }
                                //如果都跑完了就滚动了
                                initFailCount.set(0)
                                // The window moves only once both markers have left "init": both
                                // are reset, startTime takes the old end and endTime adds 30 ×
                                // daySecond, so [S, S+30×daySecond] becomes [S+30×daySecond,
                                // S+60×daySecond].
                                if (recorder.cData.get() != "init") {
                                    if (recorder.mData.get() != "init") {
                                        recorder.cData.set("init")
                                        recorder.mData.set("init")
                                        startTime.set(endTime.get())
                                        endTime.set(startTime.get() + daySecond * 30)
                                        // On the first advance, timer is cancelled and a new task
                                        // goes on ftimer, starting at once and repeating every
                                        // 2000 ms, and firstRun keeps this from happening twice.
                                        if (firstRun.get()) {
                                            val task = MyTimerTask(
                                                ZhuLongFragment.instance, loadingTextView
                                            )
                                            timer.cancel()
                                            ftimer.schedule(task, 0, 2000)
                                            firstRun.set(false)
                                        }
                                    } else {
                                        Log.e("initStep-init", "init")
                                    }
                                } else {
                                    Log.e("initStep-init", "init")

                                }
                            } else {
                                // While loadFlag stays nonzero, each tick counts a miss, and
                                // initFailCount is reset whenever a tick finds loadFlag at 0.
                                initFailCount.set(initFailCount.get() + 1)
                                // After 30 misses in a row, loadFlag is forced to 0 and the window
                                // moves on without waiting, and a toast reports it.
                                if (initFailCount.get() >= 30) {
                                    recorder.loadFlag.set(0L)
                                    initFailCount.set(0L)
                                    startTime.set(endTime.get())
                                    endTime.set(startTime.get() + daySecond * 30)

                                    Toast.makeText(
                                        MainActivity.instance,
                                        "部分数据异常,请联系开发人员~",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                                Log.e("initStep-loadFlag", "loadFlag")

                            }
                        }

                    }
                }
            }
        }
    }
}
